/*
 * Lets JavaScript start a one-dimensional barcode scan through ZXing's IntentIntegrator, using
 * BarCodeScan as the capture screen, and returns the scanned text to a named JavaScript callback.
 * scan stores the callback name, and scanDone, which is not exposed to JavaScript, delivers the
 * result to it.
 */
package eu.dranovia.Operator.javascript;

import android.util.Log;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;

import eu.dranovia.Operator.OperatorActivity;
import eu.dranovia.Operator.activities.BarCodeScan;

import org.json.JSONObject;
import org.xwalk.core.JavascriptInterface;

public class ScanBarcodeInterface {

	private OperatorActivity operatorActivity = null;

	private String callbackFunction = null;

	public ScanBarcodeInterface(OperatorActivity activity) {
		this.operatorActivity = activity;
	}

	@JavascriptInterface
	public void scan(String callbackFunction) {
		IntentIntegrator integrator = new IntentIntegrator(operatorActivity);
		integrator.setCaptureActivity(BarCodeScan.class);
		// Limits recognition to the library's linear barcode formats.
		integrator.setDesiredBarcodeFormats(IntentIntegrator.ONE_D_CODE_TYPES);
		integrator.setBeepEnabled(false);
		integrator.initiateScan();

		this.callbackFunction = callbackFunction;
	}

	public void scanDone(String result) {
		// The stored name is not cleared, so a later scanDone without a new scan call reuses it.
		if (callbackFunction != null) {
			// scanned contents are passed as an escaped string literal
			operatorActivity.execJavascript(callbackFunction + "(" + JSONObject.quote(result) + ");");
		}
		else {
			Log.e("ScanBarcodeInterface", "No callback function defined!");
			Toast.makeText(operatorActivity, "No callback function defined!", Toast.LENGTH_SHORT).show();
		}
	}
}
