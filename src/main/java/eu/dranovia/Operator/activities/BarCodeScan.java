/*
 * Reuses the zxing capture screen unchanged under this app's own activity class.
 */
package eu.dranovia.Operator.activities;

import com.journeyapps.barcodescanner.CaptureActivity;

public class BarCodeScan extends CaptureActivity {
}
