/*
 * Checks how CrashReportBuilder turns an error into report fields, under Robolectric. thrownIn
 * gives each error a stack trace of a single frame, so the class in that frame decides whether the
 * error counts as the library's and which key it gets. setUp makes a new builder for each test,
 * with the current time as the app's start time. setReferer, setService and setDebugEnabled change
 * the reports that builder makes afterwards.
 */
package net.daum.adam.common.report.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.text.format.Time;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CrashReportBuilderTest {
	private CrashReportBuilder builder;

	@Before
	public void setUp() {
		Time start = new Time();
		start.setToNow();
		builder = new CrashReportBuilder(RuntimeEnvironment.getApplication(), start);
	}

	/** An error thrown inside the library, at the given class. */
	private static <T extends Throwable> T thrownIn(T error, String className) {
		// The real trace would point into this test; the single frame puts the error in the given
		// class.
		error.setStackTrace(new StackTraceElement[] { new StackTraceElement(className, "run", "Source.java", 1) });
		return error;
	}

	private static final String CONTROLLER = "net.daum.adam.publisher.impl.mraid.MraidController";

	@Test
	public void errorsGetTheirKeys() {
		ReportParams report = builder.buildReport(thrownIn(new NullPointerException(), CONTROLLER));
		// A NullPointerException in a library class maps to this key, and the report also carries
		// the stack trace, a memory dump and the package name.
		assertEquals("AND_JAVA_NULL_POINTER_ACCESS", report.get(ReportKeys.KEY));
		assertTrue(report.get(ReportKeys.MA_STACK_TRACE).contains(CONTROLLER));
		assertNotNull(report.get(ReportKeys.MA_DUMPSYS_MEMINFO));
		assertFalse(report.containsKey(ReportKeys.HOST));
		assertEquals(RuntimeEnvironment.getApplication().getPackageName(), report.get(ReportKeys.ADAM_PACKAGE_NAME));

		report = builder.buildReport(thrownIn(new OutOfMemoryError(), CONTROLLER));
		assertEquals("AND_JAVA_OUT_OF_MEMORY", report.get(ReportKeys.KEY));
		assertFalse(report.containsKey(ReportKeys.MA_DUMPSYS_MEMINFO));

		report = builder.buildReport(thrownIn(new IllegalStateException(), CONTROLLER));
		assertEquals("AND_JAVA_GENERAL_ERROR", report.get(ReportKeys.KEY));
	}

	@Test
	public void webviewErrorsNeedAReferer() {
		// The same NullPointerException in MraidWebView keeps the plain key until a referer is
		// set, and only then counts as a web view error.
		NullPointerException error = thrownIn(new NullPointerException(), "net.daum.adam.publisher.impl.mraid.MraidWebView");
		assertEquals("AND_JAVA_NULL_POINTER_ACCESS", builder.buildReport(error).get(ReportKeys.KEY));

		builder.setReferer("http://ad.example.com/page.html");
		ReportParams report = builder.buildReport(error);
		assertEquals("AND_JAVA_WEBVIEW_ERROR", report.get(ReportKeys.KEY));
		assertEquals("ad.example.com", report.get(ReportKeys.HOST));
		assertEquals("http://ad.example.com/page.html", report.get(ReportKeys.REFERER));
		// with a referer, other frames keep their type's key
		assertEquals("AND_JAVA_NULL_POINTER_ACCESS", builder.buildReport(thrownIn(new NullPointerException(), CONTROLLER)).get(ReportKeys.KEY));
	}

	@Test
	public void errorsOutsideTheLibraryAreNotReported() {
		// A trace whose only frame is in the host app's class gives no report at all, not an empty
		// one.
		assertNull(builder.buildReport(thrownIn(new NullPointerException(), "com.example.host.MainActivity")));
		// a cause inside the library is enough
		Throwable wrapped = thrownIn(new RuntimeException(thrownIn(new NullPointerException(), CONTROLLER)), "com.example.host.MainActivity");
		assertNotNull(builder.buildReport(wrapped));
	}

	@Test
	public void withoutAnErrorOnlyTheDeviceAndAppAreReported() {
		builder.setService("adfit");
		builder.setDebugEnabled(true);
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Makes a connected Wi-Fi network the active one, so the report's network field has a
		// network to name.
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		// Robolectric leaves the type's name unset, which a device never does
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf(connectivity).setActiveNetworkInfo(wifi);
		// null means there is no error, so the report holds only device and app fields.
		ReportParams report = builder.buildReport(null);
		assertFalse(report.containsKey(ReportKeys.KEY));
		assertFalse(report.containsKey(ReportKeys.MA_STACK_TRACE));
		assertEquals("adfit", report.get(ReportKeys.SERVICE));
		assertEquals("yes", report.get(ReportKeys.MA_DEBUG_ENABLED));
		assertEquals("android", report.get(ReportKeys.MA_PLATFORM));
		// EnvironmentInfo writes Environment's getters as name=value lines, so the line for
		// getDataDirectory ends in a newline.
		assertTrue(report.get(ReportKeys.MA_ENVIRONMENT).contains("getDataDirectory=" + Environment.getDataDirectory() + "\n"));
		// The field is the network's type name in lower case, so WIFI gives wifi.
		assertEquals("wifi", report.get(ReportKeys.MA_NETWORK));
		// the installation keeps its id
		assertEquals(36, report.get(ReportKeys.MA_INSTALLATION_ID).length());
		// The second report reads the same file, so no new id is made.
		assertEquals(report.get(ReportKeys.MA_INSTALLATION_ID), builder.buildReport(null).get(ReportKeys.MA_INSTALLATION_ID));
	}

	@Test
	public void joinLinesSkipsEmptyLines() {
		// Empty and null entries are dropped, and every kept line ends in a newline, the last one
		// included.
		assertEquals("a\nb\n", builder.joinLines(new String[] { "a", "", null, "b" }));
	}
}
