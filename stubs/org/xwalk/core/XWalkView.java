// Stand-in for Crosswalk's web view (not served): the platform WebView with Crosswalk's load().
package org.xwalk.core;

import android.content.Context;
import android.webkit.WebView;

public class XWalkView extends WebView {

	public XWalkView(Context context) {
		super(context);
	}

	/**
	 * This stub ignores content and always loads the URL, whereas Crosswalk loads content when it
	 * is not null.
	 */
	public void load(String url, String content) {
		loadUrl(url);
	}
}
