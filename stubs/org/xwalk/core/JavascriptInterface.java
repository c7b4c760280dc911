// Stand-in for Crosswalk (not served): marks the methods that the page may call.
package org.xwalk.core;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface JavascriptInterface {
}
