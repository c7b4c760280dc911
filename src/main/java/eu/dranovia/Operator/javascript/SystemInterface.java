/*
 * Gives JavaScript control over whichever activity hosts the page: closing it, flipping its
 * orientation, and opening the other activity type. Every method treats a null operatorActivity as
 * meaning the page runs in OperatorFullActivity and acts on that activity instead.
 */
package eu.dranovia.Operator.javascript;

import android.content.Intent;
import android.content.pm.ActivityInfo;

import eu.dranovia.Operator.OperatorActivity;
import eu.dranovia.Operator.activities.OperatorFullActivity;

import org.xwalk.core.JavascriptInterface;

public class SystemInterface {

	private OperatorActivity			operatorActivity					= null;
	private OperatorFullActivity	operatorFullActivity			= null;

	public SystemInterface(OperatorActivity activity, OperatorFullActivity activityFull) {
		this.operatorActivity = activity;
		this.operatorFullActivity = activityFull;
	}

	@JavascriptInterface
	public void exit() {
		if (operatorActivity == null) {
			operatorFullActivity.finish();
		}
		else {
			operatorActivity.finish();
		}
	}

	/**
	 * Swaps landscape and portrait. Any other requested orientation, such as unspecified, matches
	 * neither branch and is left as it is.
	 */
	@JavascriptInterface
	public void changeOrientation() {
		if (operatorActivity == null) {
			if (operatorFullActivity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
				operatorFullActivity.changeOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
			else if (operatorFullActivity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
				operatorFullActivity.changeOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
		}
		else {
			if (operatorActivity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
				operatorActivity.changeOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
			else if (operatorActivity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
				operatorActivity.changeOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
		}
	}
	
	/**
	 * Opens the other activity type: OperatorActivity from the full activity, and
	 * OperatorFullActivity from OperatorActivity. The current activity is not finished.
	 */
	@JavascriptInterface
	public void switchToOperator() {
		if (operatorActivity == null) {
			Intent myIntent = new Intent(operatorFullActivity, OperatorActivity.class);
			operatorFullActivity.startActivity(myIntent);
		}
		else {
			Intent myIntent = new Intent(operatorActivity, OperatorFullActivity.class);
			operatorActivity.startActivity(myIntent);
		}
	}
}
