/*
 * Runs the activities under Robolectric against a local HTTP server and drives the page bridges
 * directly, checking what each one sends and which script it evaluates back. setUp starts the
 * server, creates OperatorActivity, and only afterwards points PAGE_URL at the server, because
 * onCreate resets it. The server keeps the last request and its body and always answers ANSWER
 * with whatever status the test has set.
 */
package eu.dranovia.Operator;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import eu.dranovia.Operator.activities.*;
import eu.dranovia.Operator.javascript.*;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class OperatorActivityTest {

	private static final String ANSWER = "{\"auth_token\":\"t1\"}";

	private HttpServer server;
	/**
	 * These are volatile because the server handler writes them on its own thread while the test
	 * thread reads them.
	 */
	private volatile int status = 200;
	private volatile HttpExchange request;
	private volatile String body;
	private OperatorActivity activity;
	private ShadowWebView page;
	private LoginInfoInterface loginInfo;

	@Before
	public void setUp() throws IOException {
		// Port 0 lets the system choose a free port, which is read back through getAddress.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				body = new String(exchange.getRequestBody().readAllBytes());
				request = exchange;
				// A length of 0 selects chunked encoding, so the body may be any size.
				exchange.sendResponseHeaders(status, 0);
				exchange.getResponseBody().write(ANSWER.getBytes());
				exchange.close();
			}
		});
		server.start();
		activity = Robolectric.setupActivity(OperatorActivity.class);
		OperatorActivity.PAGE_URL = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		page = page(activity);
		loginInfo = (LoginInfoInterface) page.getJavascriptInterface("LoginInfo");
	}

	private static ShadowWebView page(Activity screen) {
		// The Crosswalk view is the only child set by setContentView, so child 0 of the content
		// frame is that view.
		return shadowOf((WebView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0));
	}

	private AjaxInterface ajax() {
		return (AjaxInterface) page.getJavascriptInterface("Ajax");
	}

	private String header(String name) {
		return request.getRequestHeaders().getFirst(name);
	}

	@Test
	public void startLoadsPageWithFourBridges() {
		assertEquals(activity.getString(R.string.page_url), page.getLastLoadedUrl());
		assertTrue(ajax() != null && loginInfo != null);
		assertTrue(page.getJavascriptInterface("ScanBarcode") instanceof ScanBarcodeInterface);
		assertTrue(page.getJavascriptInterface("System") instanceof SystemInterface);
	}

	@Test
	public void postSendsTokensOnlyToPageAndFalseOnError() {
		loginInfo.setSession("s1");
		ajax().post(OperatorActivity.PAGE_URL + "save", "a=1", "done");
		assertEquals("done(" + ANSWER + ");", page.getLastEvaluatedJavascript());
		assertEquals("POST a=1 s1", request.getRequestMethod() + " " + body + " " + header("Sessionid"));
		assertEquals(loginInfo.getAppToken(), header("App-Token"));

		// PAGE_URL becomes .../page and the post goes to .../pages, to check that a URL merely
		// starting with the page URL text gets no App-Token.
		String server = OperatorActivity.PAGE_URL;
		OperatorActivity.PAGE_URL = server + "page";
		ajax().post(server + "pages", "a=1", "done");
		assertNull(header("App-Token"));
		// A 5xx and a 3xx status both make the callback receive false instead of the body.
		status = 500;
		ajax().post(server, "a=1", "failed");
		assertEquals("failed(false);", page.getLastEvaluatedJavascript());
		status = 302;
		ajax().post(server, "a=1", "moved");
		assertEquals("moved(false);", page.getLastEvaluatedJavascript());
	}

	@Test
	public void getSendsTokensAndAnswersCallback() {
		ajax().get(OperatorActivity.PAGE_URL + "list?x=1", "done");
		assertEquals("done(" + ANSWER + ");", page.getLastEvaluatedJavascript());
		assertEquals("GET /list?x=1", request.getRequestMethod() + " " + request.getRequestURI());
		assertEquals(loginInfo.getAppToken(), header("App-Token"));
	}

	private static LoginInfoInterface restart() {
		return (LoginInfoInterface) page(Robolectric.setupActivity(OperatorActivity.class)).getJavascriptInterface("LoginInfo");
	}

	@Test
	public void tokensSurviveRestartUntilLogout() {
		String appToken = loginInfo.getAppToken();
		loginInfo.loginDone("t1");
		// Each restart() builds a fresh OperatorActivity, so matching values show that both tokens
		// were persisted, not held in memory.
		assertEquals(appToken + " t1", restart().getAppToken() + " " + restart().getAuthToken());
		loginInfo.setSession("s1");
		assertEquals("s1", loginInfo.getSession());
		// Logout clears the session and the stored auth token, as the restart after it shows.
		loginInfo.logout();
		assertNull(loginInfo.getSession());
		assertNull(restart().getAuthToken());
	}

	private LoginActivity openLogin() {
		// The arguments are the callback names the page receives on success and on cancel.
		loginInfo.login("loggedIn", "cancelled");
		// peek leaves the intent queued, so returnResult can take it later with
		// getNextStartedActivity.
		Intent intent = shadowOf(activity).peekNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
	}

	private static void submit(LoginActivity login, String password) throws InterruptedException {
		((EditText) login.findViewById(R.id.username)).setText("jan");
		((EditText) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.login).performClick();
		// The click starts a real thread. While the main looper stays idle, the loop waits up to
		// 200 × 25 ms = 5 s for that thread's post, then idle() runs it. With an empty field
		// nothing is posted, so the loop runs its full 5 s.
		for (int i = 0; i < 200 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
			Thread.sleep(25);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void returnResult(LoginActivity login) {
		// Delivers the login screen's result code and intent to OperatorActivity.onActivityResult
		// as if that screen had returned.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
	}

	@Test
	public void loginStoresTokenAndCallsBack() throws InterruptedException {
		LoginActivity login = openLogin();
		submit(login, "p&ss");
		// The & in the password arrives as %26, which shows the body was form-encoded.
		assertEquals("/login username=jan&password=p%26ss", request.getRequestURI() + " " + body);
		assertEquals(loginInfo.getAppToken(), header("App-Token"));
		returnResult(login);
		assertEquals("t1", loginInfo.getAuthToken());
		assertEquals("loggedIn();", page.getLastEvaluatedJavascript());
	}

	@Test
	public void emptyOrRefusedLoginStaysUntilBack() throws InterruptedException {
		LoginActivity login = openLogin();
		submit(login, "");
		assertEquals(activity.getString(R.string.login_empty), ShadowToast.getTextOfLatestToast());
		// request is still null because JUnit made a fresh test instance and the empty submit sent
		// nothing.
		assertNull(request);
		status = 403;
		submit(login, "wrong");
		assertEquals(activity.getString(R.string.login_failed), ShadowToast.getTextOfLatestToast());
		// A refused login keeps the screen open; only back produces the non-OK result that is
		// reported as cancelled.
		assertFalse(login.isFinishing());
		login.onBackPressed();
		returnResult(login);
		assertEquals("cancelled();", page.getLastEvaluatedJavascript());
	}

	@Test
	public void scanOpensScannerAndPassesContentsEscaped() {
		((ScanBarcodeInterface) page.getJavascriptInterface("ScanBarcode")).scan("scanned");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(BarCodeScan.class.getName(), intent.getComponent().getClassName());
		String formats = intent.getStringExtra("SCAN_FORMATS");
		// The formats must include EAN_13 and exclude QR_CODE. The default of true makes the check
		// fail if the beep extra is missing.
		assertTrue(formats.contains("EAN_13") && !formats.contains("QR_CODE") && !intent.getBooleanExtra("BEEP_ENABLED", true));
		BarCodeScan scanner = Robolectric.buildActivity(BarCodeScan.class, intent).setup().get();
		// Creating the scanner screen requests the camera permission.
		assertEquals(Manifest.permission.CAMERA, shadowOf(scanner).getLastRequestedPermission().requestedPermissions[0]);

		shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "say \"hi\""));
		// The quotes in the scanned text come back escaped inside a JavaScript string literal, so
		// the evaluated call stays valid.
		assertEquals("scanned(\"say \\\"hi\\\"\");", page.getLastEvaluatedJavascript());
	}

	private static SystemInterface system(Activity screen) {
		return (SystemInterface) page(screen).getJavascriptInterface("System");
	}

	private OperatorFullActivity openFull() {
		system(activity).switchToOperator();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(OperatorFullActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(OperatorFullActivity.class, intent).setup().get();
	}

	@Test
	public void exitClosesThePageScreen() {
		OperatorFullActivity full = openFull();
		system(full).exit();
		// exit on the full screen finishes only that screen; the page screen keeps running.
		assertTrue(full.isFinishing() && !activity.isFinishing());
		system(activity).exit();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void changeOrientationFlipsOnBothScreens() {
		// Each screen starts in portrait, so two calls go to landscape and back again.
		for (Activity screen : new Activity[] { activity, openFull() }) {
			system(screen).changeOrientation();
			assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, screen.getRequestedOrientation());
			system(screen).changeOrientation();
			assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, screen.getRequestedOrientation());
		}
	}

	@Test
	public void switchToOperatorOpensTheOtherScreen() {
		OperatorFullActivity full = openFull();
		assertEquals(OperatorActivity.PAGE_URL, page(full).getLastLoadedUrl());
		assertTrue((full.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		// From the full screen, switchToOperator starts OperatorActivity, so switching works in
		// both directions.
		system(full).switchToOperator();
		assertEquals(OperatorActivity.class.getName(), shadowOf(full).getNextStartedActivity().getComponent().getClassName());
	}
}
