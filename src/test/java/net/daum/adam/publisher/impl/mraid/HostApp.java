/*
 * Builds, before each MRAID test, an Activity whose vertical layout holds a 100-pixel text row
 * above a 50-pixel MraidWebView in mraid mode, and starts a local HTTP server on a free port. The
 * view's five listeners append their event names to events, so a test can check which host
 * callbacks fired and in what order. send and loadPage call the view's WebViewClient directly,
 * acting as the page, and waitFor drives the main looper for work that finishes on other threads.
 */
package net.daum.adam.publisher.impl.mraid;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** An activity that holds an ad in mraid mode between two rows, as a host app lays it out. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostApp {
	protected Activity activity;
	protected LinearLayout slot;
	protected MraidWebView webView;
	protected final List<String> events = new ArrayList<>();
	/** The test's own server on 127.0.0.1. */
	protected HttpServer server;

	@Before
	public void setUpHostApp() throws IOException {
		// setup takes the activity through create, start and resume, so it has a window before any
		// views are added.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		slot = new LinearLayout(activity);
		slot.setOrientation(LinearLayout.VERTICAL);
		slot.addView(new TextView(activity), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
		webView = new MraidWebView(activity);
		webView.setMraidMode(true);
		webView.setOnOpenListener(() -> events.add("open"));
		webView.setOnCloseListener(() -> events.add("close"));
		webView.setOnExpandListener(() -> events.add("expand"));
		webView.setOnResizeListener(() -> events.add("resize"));
		webView.setOnCloseButtonStateChangeListener(visible -> events.add("closeButton:" + visible));
		slot.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 50));
		activity.setContentView(slot);
		// Idling the main looper runs the work that the layout and attach posted, before any test
		// starts.
		shadowOf(Looper.getMainLooper()).idle();
		// Port 0 lets the system choose a free port; serverUrl reads it back from the server's
		// address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	protected String serverUrl(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** What the page does when the ad opens an mraid: address. */
	protected static void send(MraidWebView view, String uri) {
		// Goes through the client the constructor installed, so an mraid: URI reaches handleUri
		// just as a navigation from the page would.
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, uri);
	}

	protected static void loadPage(MraidWebView view) {
		shadowOf(view).getWebViewClient().onPageFinished(view, "http://ad.example/ad.html");
	}

	protected List<String> scripts() {
		return ScriptRecordingWebView.scriptsOf(webView);
	}

	protected static boolean ran(List<String> scripts, String script) {
		// Scripts are matched whole, so the argument must name the call exactly: ran(s,
		// "fireReady()") looks for window.mraidbridge.fireReady();
		return scripts.contains("window.mraidbridge." + script + ";");
	}

	protected static String read(InputStream in) throws IOException {
		try (InputStream body = in) {
			return new String(body.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Runs the main looper until the condition holds, for work done on other threads. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		// Fails the assertion after 1000 tries with 10 ms sleeps, about ten seconds plus the time
		// the looper spends.
		for (int tries = 0; !condition.call(); tries++) {
			assertTrue("timed out", tries < 1000);
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
