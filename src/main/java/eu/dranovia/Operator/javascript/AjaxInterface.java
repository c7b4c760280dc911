/*
 * Carries HTTP requests made by the page's JavaScript over native networking and returns each
 * result by running a named JavaScript callback through the activity. post uses HttpURLConnection
 * and get uses the Apache DefaultHttpClient. Both add the app, auth and session headers from the
 * activity's loginInfoInterface only when isPageUrl accepts the request URL. Every call ends with
 * exactly one callback run: the response body on a 2xx status, otherwise false.
 */
package eu.dranovia.Operator.javascript;

import android.util.Log;

import eu.dranovia.Operator.OperatorActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xwalk.core.JavascriptInterface;

public class AjaxInterface {

	/**
	 * Supplies the login header values through loginInfoInterface and runs the callback script
	 * through execJavascript.
	 */
	private OperatorActivity operatorActivity;

	public AjaxInterface(OperatorActivity activity) {
		this.operatorActivity = activity;
	}

	/**
	 * Accepts a URL only when it starts with PAGE_URL and the match ends at a path boundary. If
	 * the base ends in "app", a request continuing "apple" is rejected, while "app", "app/x",
	 * "app?q=1" and "app#top" are accepted. A base ending in "/" already marks the boundary, so
	 * any longer URL passes.
	 */
	private static boolean isPageUrl(String requestUrl) {
		String base = OperatorActivity.PAGE_URL;
		if (requestUrl == null || base == null || base.isEmpty() || !requestUrl.startsWith(base)) {
			return false;
		}
		if (base.endsWith("/") || requestUrl.length() == base.length()) {
			return true;
		}
		char next = requestUrl.charAt(base.length());
		return next == '/' || next == '?' || next == '#';
	}

	@JavascriptInterface
	public void post(String requestUrl, String data, String callback) {
		try {
			// getBytes uses the platform charset, and Content-Length is taken from the byte count,
			// not the string length, so a two-byte character counts as 2.
			byte[] postData = data.getBytes();
			int postDataLength = postData.length;

			Log.i("AjaxInterface", "Request POST: " + requestUrl + " params: " + data);

			URL url = new URL(requestUrl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(true);
			// Redirects are not followed, so a 3xx status falls to the error branch and the
			// callback receives false.
			conn.setInstanceFollowRedirects(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			conn.setRequestProperty("charset", "utf-8");
			conn.setRequestProperty("Content-Length", Integer.toString(postDataLength));
			conn.setRequestProperty("X-Requested-With", "XMLHttpRequest");
			if (isPageUrl(requestUrl)) {
				conn.setRequestProperty("App-Token", operatorActivity.loginInfoInterface.getAppToken());
				conn.setRequestProperty("Auth-Token", operatorActivity.loginInfoInterface.getAuthToken());
				conn.setRequestProperty("Sessionid", operatorActivity.loginInfoInterface.getSession());
			}
			conn.setUseCaches(false);

			// The body must be written before getResponseCode, which completes the exchange and
			// reads the status.
			OutputStream os = conn.getOutputStream();
			os.write(postData);
			os.close();

			// Integer division maps every status from 200 to 299 onto 2; for example, 204 / 100 =
			// 2 counts as success, and 302 / 100 = 3 does not.
			if (conn.getResponseCode() / 100 == 2) {
				BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				String inputLine;
				String response = "";
				while ((inputLine = in.readLine()) != null) {
					// readLine drops line breaks, so a multi-line body is joined into one line.
					// The body is spliced in as a JavaScript expression, so a body of {"a":1} runs
					// cb({"a":1});.
					response += inputLine;
				}
				in.close();

				operatorActivity.execJavascript(callback + "(" + response + ");");
				return;
			} else if (conn.getErrorStream() != null) {
				BufferedReader in = new BufferedReader(new InputStreamReader(conn.getErrorStream()));

				String inputLine;
				String response = "";
				while ((inputLine = in.readLine()) != null) {
					response += inputLine;
				}
				in.close();

				// The error body is only logged, and control falls through to the false callback
				// below.
				Log.e("AjaxInterface", "Response code: " + conn.getResponseCode() + " got response: " + response);
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (ProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached after a non-2xx status or any caught exception.
		operatorActivity.execJavascript(callback + "(false);");
	}

	@JavascriptInterface
	public void get(String requestUrl, String callback) {
		try {
			Log.i("AjaxInterface", "Request GET: " + requestUrl);

			// A fresh client is built for each call, so no connections are shared between
			// requests.
			DefaultHttpClient httpClient = new DefaultHttpClient();

			httpClient.getConnectionManager().closeExpiredConnections();

			HttpUriRequest httpRequest = new HttpGet(requestUrl);
			httpRequest.addHeader("X-Requested-With", "XMLHttpRequest");
			if (isPageUrl(requestUrl)) {
				httpRequest.addHeader("App-Token", operatorActivity.loginInfoInterface.getAppToken());
				httpRequest.addHeader("Auth-Token", operatorActivity.loginInfoInterface.getAuthToken());
				httpRequest.addHeader("Sessionid", operatorActivity.loginInfoInterface.getSession());
			}

			HttpResponse response = httpClient.execute(httpRequest);

			if (response.getStatusLine() != null) {
				// A response without an entity gets the false callback immediately.
				if (response.getEntity() == null) {
					operatorActivity.execJavascript(callback + "(false);");
					return;
				}

				BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

				String inputLine;
				String responseString = "";
				while ((inputLine = in.readLine()) != null) {
					responseString += inputLine;
				}
				// The connection manager is shut down once the body is read and before the status
				// is checked, so it is released on both the success and error paths below.
				httpClient.getConnectionManager().shutdown();

				if (response.getStatusLine().getStatusCode() / 100 == 2) {
					operatorActivity.execJavascript(callback + "(" + responseString + ");");
					return;
				}

				// After logging, control falls out to the shared false callback.
				Log.e("AjaxInterface", "Response code: " + response.getStatusLine().getStatusCode() + " got response: " + responseString);

			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (ProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		operatorActivity.execJavascript(callback + "(false);");
	}
}
