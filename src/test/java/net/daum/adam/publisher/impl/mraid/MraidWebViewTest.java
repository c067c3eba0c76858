package net.daum.adam.publisher.impl.mraid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;

import java.net.URLDecoder;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.daum.adam.common.report.ReportConfig;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class MraidWebViewTest extends HostApp {

	private static Bitmap closeImage(ViewGroup wrapper) {
		// The controller uses the close drawable's resource id as the close button's view id. The
		// result is null when the ad asked for its own close control.
		ImageButton closeButton = (ImageButton) wrapper.findViewById(android.R.drawable.ic_menu_close_clear_cancel);
		return ((BitmapDrawable) closeButton.getDrawable()).getBitmap();
	}

	private void installAppFor(Intent intent) {
		// An empty ResolveInfo is enough for the package manager to report that some app handles
		// the intent.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, new ResolveInfo());
	}

	private View byId(int id) {
		return activity.findViewById(id);
	}

	/** What the framework does with a back press while the ad has focus. */
	private boolean pressBack() {
		// Reads the key listener that MraidWebView set on itself from View's private listener
		// holder, then passes it a back key-down. true means the ad consumed the press, and false
		// leaves it to the activity.
		View.OnKeyListener listener = ReflectionHelpers.getField(ReflectionHelpers.getField(webView, "mListenerInfo"), "mOnKeyListener");
		return listener.onKey(webView, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void pageLoadPushesPropertiesAndReadyOnlyInMraidMode() {
		webView.setMraidMode(false);
		loadPage(webView);
		// With MRAID mode off, a page load must push no script at all.
		assertTrue(scripts().isEmpty());

		webView.setMraidMode(true);
		loadPage(webView);
		// Properties must come first and the ready event last, with the placement, viewability and
		// state change events between them.
		assertTrue(scripts().get(0).startsWith("window.mraidbridge.setAdamProperties("));
		assertTrue(ran(scripts(), "fireChangeEvent({\"placementType\":\"inline\"})"));
		assertTrue(ran(scripts(), "fireChangeEvent({\"viewable\":true})"));
		assertTrue(ran(scripts(), "fireChangeEvent({\"state\":\"default\"})"));
		assertEquals("window.mraidbridge.fireReadyEvent();", scripts().get(scripts().size() - 1));
		assertSame(MraidBridge.State.DEFAULT, webView.getViewController().getState());
		// false means an ordinary link keeps loading inside the ad view.
		assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://ad.example/next.html"));
	}

	@Test
	public void expandMovesTheAdOverTheContentAndCloseRestoresItsSlot() {
		loadPage(webView);
		send(webView, "mraid://expand");

		ViewGroup wrapper = (ViewGroup) byId(MraidController.WRAPPER_LAYOUT_ID);
		assertSame(wrapper, webView.getParent());
		// While expanded, index 1 of the slot holds a placeholder container. The ad itself sits in
		// the wrapper, and an overlay view exists.
		assertEquals(MraidController.CONTAINER_ID, slot.getChildAt(1).getId());
		assertNotNull(byId(MraidController.OVERLAY_VIEW_ID));
		assertSame(MraidBridge.State.EXPANDED, webView.getViewController().getState());
		assertTrue(ran(scripts(), "fireChangeEvent({\"state\":\"expanded\"})"));
		assertTrue(ran(scripts(), "nativeCallComplete(\"expand\")"));
		// A bitmap here means the default close button is shown, which matches the
		// closeButton:true event.
		assertNotNull(closeImage(wrapper));
		// a second expand changes nothing
		send(webView, "mraid://expand");

		wrapper.findViewById(android.R.drawable.ic_menu_close_clear_cancel).performClick();
		// Closing puts the ad back at index 1 in place of the placeholder, so the slot keeps
		// exactly two children and the root layout leaves the activity.
		assertSame(webView, slot.getChildAt(1));
		assertEquals(2, slot.getChildCount());
		assertNull(byId(MraidController.ROOT_LAYOUT_ID));
		assertSame(MraidBridge.State.DEFAULT, webView.getViewController().getState());
		// Only one expand is logged, which shows the second expand changed nothing.
		assertEquals("[closeButton:true, expand, close]", events.toString());
		assertTrue(ran(scripts(), "fireChangeEvent({\"state\":\"default\"})"));
		// back leaves the activity again
		assertFalse(pressBack());
	}

	@Test
	public void expandWithUrlShowsTheUrlInASecondView() {
		loadPage(webView);
		send(webView, "mraid://setExpandProperties?url=http%3A%2F%2Fad.example%2Fbig.html&width=300&height=250&useCustomClose=true");
		send(webView, "mraid://expand");

		ViewGroup wrapper = (ViewGroup) byId(MraidController.WRAPPER_LAYOUT_ID);
		// The url from the expand properties loads into a second MraidWebView inside the wrapper.
		// Its default state is EXPANDED, and the original ad's state also becomes EXPANDED.
		MraidWebView second = (MraidWebView) wrapper.findViewById(MraidController.WEB_VIEW_ID);
		assertNotSame(webView, second);
		assertTrue(second.isMraidMode());
		assertTrue(ScriptRecordingWebView.scriptsOf(second).contains("http://ad.example/big.html"));
		assertSame(MraidBridge.State.EXPANDED, second.getViewController().getDefaultState());
		// in portrait the longer side is the height
		assertEquals(250, wrapper.getLayoutParams().width);
		assertEquals(300, wrapper.getLayoutParams().height);
		assertNull(closeImage(wrapper));
		assertSame(MraidBridge.State.EXPANDED, webView.getViewController().getState());

		send(webView, "mraid://close");
		// Closing destroys the second view and returns the original ad to its slot.
		assertTrue(shadowOf(second).wasDestroyCalled());
		assertSame(webView, slot.getChildAt(1));
		assertEquals("[closeButton:false, expand, close]", events.toString());
	}

	@Test
	public void resizeMovesTheAdAndFiresEachNewSize() {
		loadPage(webView);
		send(webView, "mraid://setResizeProperties?width=300&height=100&customClosePosition=bottom-left");
		send(webView, "mraid://resize");

		ViewGroup wrapper = (ViewGroup) byId(MraidController.WRAPPER_LAYOUT_ID);
		assertSame(wrapper, webView.getParent());
		// Resize keeps the requested 300 by 100 exactly and, unlike expand, adds no overlay view.
		assertEquals(300, wrapper.getLayoutParams().width);
		assertEquals(100, wrapper.getLayoutParams().height);
		assertNull(byId(MraidController.OVERLAY_VIEW_ID));
		assertSame(MraidBridge.State.RESIZED, webView.getViewController().getState());
		assertTrue(ran(scripts(), "fireChangeEvent({\"state\":\"resized\"})"));

		// one side changing is a new size too
		scripts().clear();
		send(webView, "mraid://setResizeProperties?width=300&height=200&customClosePosition=bottom-center");
		send(webView, "mraid://resize");
		// Only the height changes, from 100 to 200, yet a full resize runs again: a new
		// currentPosition, the resized state and a second resize event.
		assertEquals(200, wrapper.getLayoutParams().height);
		// the close button sits at the bottom centre of the new size, laid out or not
		ViewGroup.MarginLayoutParams closeAt = (ViewGroup.MarginLayoutParams) wrapper.findViewById(android.R.drawable.ic_menu_close_clear_cancel).getLayoutParams();
		// 125 and 139 follow from the 300 by 200 box and the close button's own size, so a change
		// to either one moves these numbers.
		assertEquals(125, closeAt.leftMargin);
		assertEquals(139, closeAt.topMargin);
		assertTrue(ran(scripts(), "fireChangeEvent({\"currentPosition\":{\"x\":0,\"y\":0,\"width\":300,\"height\":200}})"));
		assertTrue(ran(scripts(), "fireChangeEvent({\"state\":\"resized\"})"));
		assertEquals("[resize, resize]", events.toString());

		// A resized ad consumes back and returns to its slot in DEFAULT state.
		assertTrue(pressBack());
		assertSame(webView, slot.getChildAt(1));
		assertSame(MraidBridge.State.DEFAULT, webView.getViewController().getState());
	}

	@Test
	public void closeInDefaultStateHidesTheAd() {
		loadPage(webView);
		send(webView, "mraid://close");
		// close in DEFAULT state hides the view rather than removing it.
		assertEquals(View.INVISIBLE, webView.getVisibility());
		assertSame(MraidBridge.State.HIDDEN, webView.getViewController().getState());
		assertEquals("[close]", events.toString());
		// a hidden ad can't be resized
		send(webView, "mraid://setResizeProperties?width=300&height=100");
		send(webView, "mraid://resize");
		assertSame(webView, slot.getChildAt(1));
	}

	@Test
	public void commandsReachTheirActions() {
		loadPage(webView);
		send(webView, "mraid://loadUrl?url=http%3A%2F%2Fad.example%2Flanding");
		// loadUrl, playVideo and makeCall start their intents from the application context, so
		// they are read from the application's shadow. The calendar and SMS intents are started
		// from the activity.
		Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("http://ad.example/landing", started.getDataString());

		send(webView, "mraid://playVideo?url=http%3A%2F%2Fad.example%2Fclip.mp4");
		started = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals("video/*", started.getType());

		send(webView, "mraid://makeCall?number=tel%3A0212345678");
		started = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, started.getAction());
		assertEquals("tel:0212345678", started.getDataString());

		send(webView, "mraid://createCalendarEvent?description=Sale&start=2026-12-24T10%3A00%2B0900&end=2026-12-24T11%3A00%2B0900");
		started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT, started.getAction());
		assertEquals("Sale", started.getStringExtra("title"));
		// The start value carries its own +0900 offset, so the expected epoch milliseconds do not
		// depend on the machine's zone.
		assertEquals(1798074000000L, started.getLongExtra("beginTime", 0));

		// sendSms only goes ahead when some app resolves an smsto: view intent.
		installAppFor(new Intent(Intent.ACTION_VIEW, Uri.parse("smsto:+82xxxxxxxx")));
		send(webView, "mraid://sendSms?body=hello");
		started = shadowOf(activity).getNextStartedActivity();
		assertEquals("vnd.android-dir/mms-sms", started.getType());
		assertEquals("hello", started.getStringExtra("sms_body"));

		send(webView, "mraid://useCustomClose?useCustomClose=true");
		// Each of the five launched actions logs open, and useCustomClose=true logs
		// closeButton:false.
		assertEquals("[open, open, open, open, open, closeButton:false]", events.toString());
		assertTrue(ran(scripts(), "nativeCallComplete(\"sendSms\")"));
	}

	@Test
	public void orientationPropertiesDecideTheExpandedOrientation() {
		loadPage(webView);
		send(webView, "mraid://setOrientationProperties?allowOrientationChange=false&forceOrientation=landscape");
		send(webView, "mraid://expand");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		send(webView, "mraid://close");
		// The forced landscape request is cleared back to unspecified when the ad closes.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
	}

	@Test
	public void failedActionsReachTheAdAsErrors() {
		loadPage(webView);
		send(webView, "mraid://makeCall");
		// makeCall without a number fails, and the failure reaches the ad through fireErrorEvent
		// together with the call's name.
		assertTrue(ran(scripts(), "fireErrorEvent(\"올바른 전화번호가 아닙니다.\", \"mraid.makeCall()\")"));

		send(webView, "mraid://resize");
		// Resize with no resize properties set fails with a NullPointerException whose text is
		// passed to the ad. A width without a height gets its own message.
		assertTrue(scripts().stream().anyMatch(s -> s.contains("NullPointerException") && s.contains("mraid.resize()")));
		send(webView, "mraid://setResizeProperties?width=300");
		send(webView, "mraid://resize");
		assertTrue(ran(scripts(), "fireErrorEvent(\"width and height must be needed\", \"mraid.resize()\")"));

		// checkActivities(true) makes startActivity throw ActivityNotFoundException when nothing
		// resolves, and the controller forwards that exception to the ad.
		shadowOf(activity.getApplication()).checkActivities(true);
		send(webView, "mraid://loadUrl?url=http%3A%2F%2Fad.example%2Flanding");
		assertTrue(scripts().stream().anyMatch(s -> s.contains("ActivityNotFoundException") && s.contains("mraid.loadUrl()")));

		send(webView, "mraid://sendSms?body=hello");
		// SMS failures show as toasts rather than error events: the first toast is for no handler,
		// the second for a handler with no body.
		assertEquals("This device cannot handle SMS data.", ShadowToast.getTextOfLatestToast());
		installAppFor(new Intent(Intent.ACTION_VIEW, Uri.parse("smsto:+82xxxxxxxx")));
		send(webView, "mraid://sendSms");
		assertEquals("Need more information to launch SMS application.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rotationReachesTheAdOnce() {
		loadPage(webView);
		scripts().clear();
		shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_270);
		OrientationObserver.getInstance(activity).onOrientationChanged(270);
		// With the display set to ROTATION_270, the ad receives -90.
		assertTrue(ran(scripts(), "fireChangeEvent({\"orientation\":-90})"));

		scripts().clear();
		OrientationObserver.getInstance(activity).onOrientationChanged(271);
		// A second callback while the display is still at 270 must send nothing.
		assertTrue(scripts().isEmpty());
	}

	@Test
	public void pausingTheHostClosesTheAdAndStopsRotationEvents() {
		loadPage(webView);
		send(webView, "mraid://expand");
		// Pausing returns the expanded ad to its slot and, as the check below shows, stops
		// rotation events from reaching it.
		webView.onPause();
		assertSame(webView, slot.getChildAt(1));
		assertSame(MraidBridge.State.DEFAULT, webView.getViewController().getState());

		scripts().clear();
		shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		OrientationObserver.getInstance(activity).onOrientationChanged(90);
		assertTrue(scripts().isEmpty());
	}

	@Test
	public void featureChecksAnswerFromTheDevice() {
		MraidController controller = webView.getViewController();
		activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		for (MraidBridge.Feature feature : MraidBridge.Feature.values()) {
			// With hardware acceleration off, no handlers and no storage permission, every feature
			// must be reported unsupported. The feature's name labels any failure.
			assertFalse(feature.toString(), controller.supports(feature.toString()));
		}
		installAppFor(new Intent(Intent.ACTION_VIEW, Uri.parse("sms:")));
		installAppFor(new Intent(Intent.ACTION_VIEW, Uri.parse("tel:")));
		installAppFor(new Intent(Intent.ACTION_EDIT).setType("vnd.android.cursor.item/event"));
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		for (MraidBridge.Feature feature : MraidBridge.Feature.values()) {
			assertTrue(feature.toString(), controller.supports(feature.toString()));
		}
		// A name outside the Feature enum is reported unsupported.
		assertFalse(controller.supports("vibrate"));
	}

	@Test
	public void exceptionCaughtByTheControllerReachesTheReportAddress() throws Exception {
		BlockingQueue<String> reports = new LinkedBlockingQueue<>();
		server.createContext("/report", exchange -> {
			// Records the method and the decoded body of each report. The handler runs on the
			// server's thread, so a blocking queue passes the reports to the test.
			reports.add(exchange.getRequestMethod() + " " + URLDecoder.decode(read(exchange.getRequestBody()), "UTF-8"));
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		ReportConfig.getInstance().init(activity, serverUrl("/report"));
		// an ad outside any window has no content view to expand over
		MraidWebView detached = new MraidWebView(activity);
		detached.setMraidMode(true);
		// Expand on a view outside any window throws inside the controller. The controller both
		// posts a report and passes the exception to the ad as an error event.
		send(detached, "mraid://expand");

		// Waits up to ten seconds for the report to reach the handler; null means none arrived.
		String report = reports.poll(10, TimeUnit.SECONDS);
		assertNotNull(report);
		assertTrue(report.startsWith("POST service=&ma_report_lib_version="));
		assertTrue(report.contains("key=AND_JAVA_GENERAL_ERROR&"));
		assertTrue(report.contains("Cannot initialize mraid content view"));
		assertTrue(report.contains("adam_package_name=" + RuntimeEnvironment.getApplication().getPackageName()));
		assertTrue(ran(ScriptRecordingWebView.scriptsOf(detached), "fireErrorEvent(\"java.lang.Exception: Cannot initialize mraid content view\", \"mraid.expand()\")"));
	}
}
