/*
 * Shows the same page in a second screen that has only the System bridge, so the page here cannot
 * make requests, log in or scan. It loads PAGE_URL as OperatorActivity last set it, so that
 * activity must have been created first.
 */
package eu.dranovia.Operator.activities;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import eu.dranovia.Operator.OperatorActivity;
import eu.dranovia.Operator.javascript.SystemInterface;

import org.xwalk.core.XWalkView;

public class OperatorFullActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		XWalkView xWalkView = new XWalkView(this);
		xWalkView.addJavascriptInterface(new SystemInterface(null, this), "System");
		setContentView(xWalkView);
		xWalkView.load(OperatorActivity.PAGE_URL, null);
	}

	public void changeOrientation(int orientation) {
		setRequestedOrientation(orientation);
	}
}
