/*
 * Runs GETclient and POSTclient against a local HttpServer whose handlers echo the request, return
 * non-JSON text, close silently, redirect endlessly or send no content. Each test gets a fresh
 * server, and base is set only after start, so URLs use the real port. Asynchronous tests call
 * execute, check the ProgressDialog, then idle the main looper until the Recorder fires. The
 * static connect, addParamsToUrl and convertStreamToString helpers are called directly.
 */
package obvibex.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class JSONClientsTest {
	private HttpServer server;
	private String base;
	/**
	 * JUnit builds a new instance for each test, so this final list starts empty every time.
	 */
	private final ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

	@Before
	public void startServer() throws IOException {
		// Port 0 takes any free port, so runs do not clash.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Echoes what it received as JSON.
		server.createContext("/echo", ex -> {
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			send(ex, 200, "{\"method\":" + JSONObject.quote(ex.getRequestMethod())
					+ ",\"query\":" + JSONObject.quote(ex.getRequestURI().getRawQuery())
					+ ",\"body\":" + JSONObject.quote(body) + "}");
		});
		server.createContext("/text", ex -> send(ex, 200, "not json"));
		// Closes the exchange without sending headers, so the client gets no HTTP response at all.
		server.createContext("/silent", HttpExchange::close);
		server.createContext("/loop", ex -> {
			// Points back at itself, so a client that follows redirects never reaches a final
			// answer; base is read at request time, after it has been set.
			ex.getResponseHeaders().set("Location", base + "/loop");
			send(ex, 302, "");
		});
		server.createContext("/empty", ex -> send(ex, 204, ""));
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		// The space and the ampersand must be escaped: "a b" becomes a+b and "x&y" becomes x%26y,
		// which together give ENCODED.
		params.add(new BasicNameValuePair("name", "a b"));
		params.add(new BasicNameValuePair("pair", "x&y"));
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private static void send(HttpExchange ex, int status, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		// HttpServer reads a length of -1 as no body and 0 as chunked, so empty text must map to
		// -1, which also keeps the 204 reply legal.
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** Records the object that reaches the listener, and whether it came on the main thread. */
	private static class Recorder implements JSONListener {
		boolean called;
		boolean onMainThread;
		JSONObject json;

		@Override
		public void onRemoteCallComplete(JSONObject jsonFromNet) {
			called = true;
			// Shows whether the listener ran on the main thread rather than on the thread doing
			// the request.
			onMainThread = Looper.myLooper() == Looper.getMainLooper();
			json = jsonFromNet;
		}
	}

	private static void idleUntilCalled(Recorder recorder) throws InterruptedException {
		// Allows up to 500 rounds of 10 ms, about five seconds; each round runs queued main-looper
		// tasks, so a result posted from the worker can reach the listener.
		for (int i = 0; i < 500 && !recorder.called; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		assertTrue("listener was not called", recorder.called);
		assertTrue(recorder.onMainThread);
	}

	private static final String ENCODED = "name=a+b&pair=x%26y";

	@Test
	public void getSendsParamsInQueryBehindDialog() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Recorder recorder = new Recorder();
		new GETclient(activity, recorder, android.R.string.ok).execute(new JSONParams(base + "/echo", params));

		// The dialog must already be showing right after execute, before any looper idling.
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(android.R.string.ok), shadowOf(dialog).getMessage().toString());
		assertFalse(shadowOf(dialog).isCancelable());

		idleUntilCalled(recorder);
		assertEquals("GET", recorder.json.getString("method"));
		assertEquals(ENCODED, recorder.json.getString("query"));
		assertFalse(dialog.isShowing());
	}

	@Test
	public void postSendsParamsInFormBodyBehindDialog() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Recorder recorder = new Recorder();
		new POSTclient(activity, recorder).execute(new JSONParams(base + "/echo", params));

		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());

		idleUntilCalled(recorder);
		assertEquals("POST", recorder.json.getString("method"));
		assertEquals(ENCODED, recorder.json.getString("body"));
		assertFalse(dialog.isShowing());

		ArrayList<NameValuePair> euro = new ArrayList<NameValuePair>();
		euro.add(new BasicNameValuePair("price", "5\u20ac"));
		// The euro sign must be percent-encoded as its three UTF-8 bytes, E2 82 AC.
		assertEquals("price=5%E2%82%AC", POSTclient.connect(base + "/echo", euro).getString("body"));
	}

	private static void assertCode(String code, JSONObject json) throws Exception {
		assertFalse(json.getBoolean("success"));
		assertEquals(code, json.getString("code"));
	}

	@Test
	public void connectTurnsFailuresIntoErrorCodes() throws Exception {
		String closed;
		// Binding a socket and then closing it leaves a local port that most likely has nothing
		// listening, so the connection is refused.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			closed = "http://127.0.0.1:" + socket.getLocalPort() + "/";
		}
		assertCode("json_error_code_004", GETclient.connect(closed, params));
		assertCode("json_error_code_004", POSTclient.connect(closed, params));
		assertCode("json_error_code_007", GETclient.connect(base + "/text", params));
		assertCode("json_error_code_007", POSTclient.connect(base + "/text", params));
		assertCode("json_error_code_008", GETclient.connect(base + "/silent", params));
		assertCode("json_error_code_008", POSTclient.connect(base + "/silent", params));
		assertCode("json_error_code_005", GETclient.connect(base + "/loop", params));
		// A 204 with no body gives null rather than an error object.
		assertNull(GETclient.connect(base + "/empty", params));
		assertNull(POSTclient.connect(base + "/empty", params));
	}

	@Test
	public void addParamsToUrlKeepsOneQuestionMark() {
		// The URL already ends in a question mark, and the result must not add a second one.
		assertEquals("http://h/p?" + ENCODED, GETclient.addParamsToUrl("http://h/p?", params));
	}

	@Test
	public void convertStreamToStringEndsEachLineAndCloses() {
		boolean[] closed = {false};
		// The close override records whether convertStreamToString closes its input.
		ByteArrayInputStream in = new ByteArrayInputStream("a\r\nb".getBytes(StandardCharsets.UTF_8)) {
			@Override
			public void close() {
				closed[0] = true;
			}
		};
		// The CRLF becomes a plain newline, and the last line also gets one even though it had no
		// terminator.
		assertEquals("a\nb\n", POSTclient.convertStreamToString(in));
		assertTrue(closed[0]);
	}
}
