/*
 * Shows the page in a Crosswalk view and gives its script four Java bridges: Ajax, LoginInfo,
 * ScanBarcode and System. Screens started by the bridges report back through onActivityResult,
 * which sends login results to the LoginInfo bridge and scanner results to the ScanBarcode one.
 * Bridges answer the page through execJavascript. PAGE_URL is reset from resources on every
 * create, and the other screens read it from here.
 */
package eu.dranovia.Operator;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import eu.dranovia.Operator.javascript.AjaxInterface;
import eu.dranovia.Operator.javascript.LoginInfoInterface;
import eu.dranovia.Operator.javascript.ScanBarcodeInterface;
import eu.dranovia.Operator.javascript.SystemInterface;

import org.xwalk.core.XWalkView;

public class OperatorActivity extends Activity {

	public static String					PAGE_URL							= null;
	public static final String		PREF_NAME							= "Operator";

	public LoginInfoInterface			loginInfoInterface		= null;
	private ScanBarcodeInterface	scanBarcodeInterface	= null;
	private XWalkView							xWalkView							= null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		PAGE_URL = getString(R.string.page_url);

		loginInfoInterface = new LoginInfoInterface(this);
		scanBarcodeInterface = new ScanBarcodeInterface(this);

		xWalkView = new XWalkView(this);
		xWalkView.addJavascriptInterface(new AjaxInterface(this), "Ajax");
		xWalkView.addJavascriptInterface(loginInfoInterface, "LoginInfo");
		xWalkView.addJavascriptInterface(scanBarcodeInterface, "ScanBarcode");
		// Only one of the two screens is passed here; OperatorFullActivity passes the reverse
		// pair.
		xWalkView.addJavascriptInterface(new SystemInterface(this, null), "System");
		setContentView(xWalkView);
		xWalkView.load(PAGE_URL, null);
	}

	public void execJavascript(final String script) {
		// evaluateJavascript must run on the UI thread, while bridge calls arrive on background
		// threads.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				xWalkView.evaluateJavascript(script, null);
			}
		});
	}

	public void changeOrientation(int orientation) {
		setRequestedOrientation(orientation);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Login results are handled and returned first. Other codes go to IntentIntegrator, which
		// yields null for codes it did not issue.
		if (requestCode == LoginInfoInterface.INTENT_CODE) {
			if (resultCode == RESULT_OK) {
				loginInfoInterface.loginDone(data.getStringExtra("auth_token"));
			}
			else {
				loginInfoInterface.loginCancelled();
			}
			return;
		}

		IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
		// A cancelled scan has null contents and gets no page callback.
		if (scanResult != null && scanResult.getContents() != null) {
			scanBarcodeInterface.scanDone(scanResult.getContents());
		}
	}
}
