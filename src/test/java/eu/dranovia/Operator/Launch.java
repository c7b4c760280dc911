/*
 * Builds whatever activity the package's launch intent names and treats the first child of its
 * content frame as the WebView. It asserts nothing; a missing launch intent, or a first child that
 * is not a WebView, makes it throw.
 */
package eu.dranovia.Operator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

// The start: prints the page and bridges of the launcher activity.
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void run() throws ClassNotFoundException {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("eu.dranovia.Operator");
		Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
		// This works because the stub XWalkView is a platform WebView, so the Robolectric shadow
		// applies to it.
		ShadowWebView page = shadowOf((WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
		System.out.println("Page: " + page.getLastLoadedUrl());
		for (String name : new String[] { "Ajax", "LoginInfo", "ScanBarcode", "System" }) {
			System.out.println("Bridge " + name + ": " + page.getJavascriptInterface(name));
		}
	}
}
