/*
 * Holds the login state the page works with: an app token, an auth token and a session id, read by
 * JavaScript and by AjaxInterface when it builds request headers. The app token is generated once
 * and kept in shared preferences. loginDone saves the auth token and logout removes it, while the
 * session id lives only in memory. login launches LoginActivity for a result and stores two
 * callback names. loginDone and loginCancelled, which are not exposed to JavaScript, later run
 * those callbacks.
 */
package eu.dranovia.Operator.javascript;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import eu.dranovia.Operator.OperatorActivity;
import eu.dranovia.Operator.activities.LoginActivity;
import eu.dranovia.Operator.commons.Utils;

import org.xwalk.core.JavascriptInterface;

public class LoginInfoInterface {

	private OperatorActivity		operatorActivity		= null;

	/**
	 * Request code passed to startActivityForResult by login.
	 */
	public static final int				INTENT_CODE				= 2;

	private String										callbackFunction		= null;
	private String										errorCallbackFunction	= null;
			
	private String										auth_token						= null;
	private String										app_token							= null;
	private String										sessionid							= null;

	private SharedPreferences	sharedPreferences				= null;

	public LoginInfoInterface(OperatorActivity activity) {
		this.operatorActivity = activity;

		sharedPreferences = operatorActivity.getSharedPreferences(OperatorActivity.PREF_NAME, Context.MODE_PRIVATE);
		// With no saved value, auth_token stays null until loginDone runs.
		if (sharedPreferences.contains("auth_token")) {
			auth_token = sharedPreferences.getString("auth_token", null);
		}
		
		
		// The token is generated only on first use and committed synchronously, so later instances
		// read the same value.
		if (!sharedPreferences.contains("app_token")) {
			app_token = Utils.randomToken();
			
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString("app_token", app_token);			
			editor.commit();
		}
		else {
			app_token = sharedPreferences.getString("app_token", null);
		}
	}

	@JavascriptInterface
	public String getAuthToken() {
		return auth_token;
	}
	
	@JavascriptInterface
	public String getAppToken() {
		return app_token;
	}
	
	@JavascriptInterface
	public String getSession() {
		return sessionid;
	}
	
	@JavascriptInterface
	public void setSession(String sessionid) {
		this.sessionid = sessionid;
	}

	@JavascriptInterface
	public void logout() {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.remove("auth_token");
		editor.commit();

		auth_token = null;
		// The session is cleared along with the auth token, while the app token is kept.
		sessionid = null;
	}

	@JavascriptInterface
	public void login(String callbackFunction, String errorCallbackFunction) {
		// Stored before launching, so the result can find them; a second login call replaces both
		// names.
		this.callbackFunction = callbackFunction;
		this.errorCallbackFunction = errorCallbackFunction;

		Intent i = new Intent(operatorActivity, LoginActivity.class);
		operatorActivity.startActivityForResult(i, INTENT_CODE);
	}

	public void loginDone(String token) {
		this.auth_token = token;

		// The token is saved even when no callback name was stored.
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("auth_token", token);
		editor.commit();

		if (callbackFunction != null) {
			operatorActivity.execJavascript(callbackFunction + "();");
		}
		else {
			Log.e("ScanBarcodeInterface", "No callback function defined!");
			Toast.makeText(operatorActivity, "No callback function defined!", Toast.LENGTH_SHORT).show();
		}
	}

	public void loginCancelled() {
		if (errorCallbackFunction != null) {
			operatorActivity.execJavascript(errorCallbackFunction + "();");
		}
		else {
			Log.e("ScanBarcodeInterface", "No callback function defined!");
			Toast.makeText(operatorActivity, "No callback function defined!", Toast.LENGTH_SHORT).show();
		}
	}

}
