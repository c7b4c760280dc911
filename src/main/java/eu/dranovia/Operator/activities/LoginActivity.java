/*
 * Collects a username and password, posts them form-encoded to PAGE_URL plus login on a background
 * thread, and returns the auth token from the JSON answer as its result. Empty fields or a failed
 * request only show a toast and keep the screen open. Leaving without success gives a non-OK
 * result, which OperatorActivity reports as a cancel.
 */
package eu.dranovia.Operator.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import eu.dranovia.Operator.OperatorActivity;
import eu.dranovia.Operator.R;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

import org.json.JSONObject;

public class LoginActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		final EditText usernameField = (EditText) findViewById(R.id.username);
		final EditText passwordField = (EditText) findViewById(R.id.password);

		findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String username = usernameField.getText().toString();
				final String password = passwordField.getText().toString();
				// This is checked before any thread starts, so empty input never sends a request.
				if (username.isEmpty() || password.isEmpty()) {
					Toast.makeText(LoginActivity.this, R.string.login_empty, Toast.LENGTH_SHORT).show();
					return;
				}

				// Network I/O must stay off the main thread. The toast and finish must run on it,
				// hence the hand-back through runOnUiThread.
				new Thread(new Runnable() {
					@Override
					public void run() {
						final String token = login(username, password);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (token == null) {
									Toast.makeText(LoginActivity.this, R.string.login_failed, Toast.LENGTH_SHORT).show();
									return;
								}

								setResult(RESULT_OK, new Intent().putExtra("auth_token", token));
								finish();
							}
						});
					}
				}).start();
			}
		});
	}

	private String login(String username, String password) {
		try {
			// Both values are URL-encoded, so a password like p&ss is sent as p%26ss and cannot
			// split the form.
			byte[] postData = ("username=" + URLEncoder.encode(username, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8")).getBytes();

			HttpURLConnection conn = (HttpURLConnection) new URL(OperatorActivity.PAGE_URL + "login").openConnection();
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			conn.setRequestProperty("App-Token", getSharedPreferences(OperatorActivity.PREF_NAME, MODE_PRIVATE).getString("app_token", null));
			conn.getOutputStream().write(postData);

			// Integer division accepts any 2xx status: 200/100 and 299/100 both give 2, while 302
			// or 403 fall through to null.
			if (conn.getResponseCode() / 100 == 2) {
				// The \A delimiter makes next() return the whole body. An empty body becomes "",
				// which JSONObject rejects, so it lands in the catch and returns null.
				Scanner in = new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A");
				return new JSONObject(in.hasNext() ? in.next() : "").getString("auth_token");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
