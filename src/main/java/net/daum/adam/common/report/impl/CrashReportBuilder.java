/*
 * Builds crash report parameters. The builder is created with a context and the app start time,
 * and callers then set the service, referer and debug flag. buildReport combines an error key, the
 * stack trace, device and build fields, memory, environment, installation and network details into
 * one ReportParams. classifyError and getHost both read referer, so it must be set before
 * buildReport for webview errors to get their own key and host. Errors whose stack trace never
 * mentions the library's own package produce no report.
 */
package net.daum.adam.common.report.impl;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.Time;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;

import net.daum.adam.common.report.ReportConfig;
import net.daum.adam.common.util.AppInfo;

public class CrashReportBuilder {
	private static final String VALUE_NO = "no";
	private static final String VALUE_YES = "yes";

	/**
	 * Used for the installation id, device features, package and version name and the network
	 * lookup. getNetworkType allows it to be null.
	 */
	private final Context context;
	private final Time startTime;
	private String referer = null;
	private String service = null;
	/**
	 * Kept as the "yes"/"no" string that goes straight into the report, so buildReport needs no
	 * conversion.
	 */
	private String debugEnabled = VALUE_NO;

	public CrashReportBuilder(Context context, Time startTime) {
		this.context = context;
		this.startTime = startTime;
	}

	/**
	 * Prints the throwable with its cause chain, from the outermost to the root, into one string;
	 * printStackTrace itself adds each cause.
	 */
	private static String stackTraceToString(Throwable e) {
		StringWriter errors = new StringWriter();
		PrintWriter pw = new PrintWriter(errors);
		if (e != null) {
			e.printStackTrace(pw);
		}
		String errorString = errors.toString();
		pw.close();
		return errorString;
	}

	public String getService() {
		return service;
	}

	public void setService(String service) {
		this.service = service;
	}

	public String getReferer() {
		return referer;
	}

	public void setReferer(String referer) {
		this.referer = referer;
	}
	
	/**
	 * Stores the flag in the string form the report uses.
	 */
	public void setDebugEnabled(boolean value) {
		if (value) {
			debugEnabled = VALUE_YES;
		} else {
			debugEnabled = VALUE_NO;
		}
	}

	/**
	 * build error report data
	 * 
	 * @param e
	 *            error object, optional
	 * @return report data, or null if the error did not come from the publisher library
	 */
	public ReportParams buildReport(Throwable e) {
		// One catch-all wraps every step, so if any collector throws, the parameters filled so far
		// are still returned as a partial report.
		ReportParams params = new ReportParams();
		try {
			params.put(ReportKeys.SERVICE, this.service);
			params.put(ReportKeys.MA_REPORT_LIB_VERSION, ReportConfig.getInstance().getLibVersion());
			params.put(ReportKeys.MA_PLATFORM, "android");
			// With a null error only the device and app fields are filled: there is no key, no
			// stack trace and no library filter.
			if (e != null) {
				String key = classifyError(e);
				params.put(ReportKeys.KEY, key);
				// Host and referer are sent only with the webview key, which classifyError gives
				// only when a referer was set.
				if (key.equals("AND_JAVA_WEBVIEW_ERROR")) {
					params.put(ReportKeys.HOST, getHost());
					params.put(ReportKeys.REFERER, referer);
				}
				// The only null return: the printed chain must contain the library package name
				// somewhere, or the caller gets no report.
				if (stackTraceToString(e).indexOf("net.daum.adam.publisher") == -1) {
					return null;
				}

				params.put(ReportKeys.MA_STACK_TRACE, stackTraceToString(e));
				// When the error is an OutOfMemoryError, the memory dump is not collected.
				if (!(e instanceof OutOfMemoryError)) {
					params.put(ReportKeys.MA_DUMPSYS_MEMINFO, DumpSysCollector.collectMemInfo());
				}
			}
			params.put(ReportKeys.MA_DEBUG_ENABLED, this.debugEnabled);
			params.put(ReportKeys.MA_PACKAGE_NAME, "net.daum.adam.publisher");
			params.put(ReportKeys.MA_APP_VERSION_NAME, "2.3.3");
			params.put(ReportKeys.MA_USER_APP_START_DATE, this.startTime.format3339(false));
			params.put(ReportKeys.MA_PHONE_MODEL, Build.MODEL);
			params.put(ReportKeys.MA_BRAND, Build.BRAND);
			params.put(ReportKeys.MA_SDK_VERSION, Build.VERSION.RELEASE);
			params.put(ReportKeys.MA_CPU_ABI, Build.CPU_ABI);
			// Build.CPU_ABI2 exists only from API level 8, so it is read only on those runtimes.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
				params.put(ReportKeys.MA_CPU_ABI2, Build.CPU_ABI2);
			}
			params.put(ReportKeys.MA_DISPLAY, Build.DISPLAY);
			params.put(ReportKeys.MA_TOTAL_MEM_SIZE, Long.toString(MemoryInfo.getTotalMemorySize()));
			params.put(ReportKeys.MA_AVAILABLE_MEM_SIZE, Long.toString(MemoryInfo.getAvailableMemorySize()));

			// The crash date is the time the report is built, not the time the throwable was
			// created.
			Time now = new Time();
			now.setToNow();
			params.put(ReportKeys.MA_USER_CRASH_DATE, now.format3339(false));
			params.put(ReportKeys.MA_INSTALLATION_ID, InstallationId.id(this.context));
			params.put(ReportKeys.MA_DEVICE_FEATURES, DeviceFeatures.getFeatures(this.context));
			params.put(ReportKeys.MA_ENVIRONMENT, EnvironmentInfo.collect(Environment.class));
			String appVersion = AppInfo.getVersionName(context);
			params.put(ReportKeys.ADAM_PACKAGE_NAME, context.getPackageName());
			// Falls back to "not set" when AppInfo returns no version name.
			params.put(ReportKeys.ADAM_APP_VERSION_NAME, appVersion == null ? "not set" : appVersion);

			params.put(ReportKeys.MA_NETWORK, getNetworkType());
		} catch (Throwable t) {
			// no need to handle
		}
		return params;
	}

	/**
	 * get the current network type
	 * 
	 * @return network type description
	 */
	private String getNetworkType() {
		// Each failure case gives a descriptive string rather than null. Any connected type other
		// than "MOBILE" is reported as "wifi".
		String connectionString = "";
		if (this.context == null) {
			connectionString = "Context was not given";
		} else {
			ConnectivityManager conManager;
			conManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (conManager == null) {
				connectionString = "Couldn't get the connection manager";
			} else {
				NetworkInfo networkInfo = conManager.getActiveNetworkInfo();
				if (networkInfo == null || !networkInfo.isConnected()) {
					connectionString = "No network activated";
				} else {
					connectionString = networkInfo.getTypeName().equals("MOBILE") ? "mobile" : "wifi";
				}
			}
		}
		return connectionString;
	}
	
	private String getHost() {
		String host;
		if (referer == null) {
			host = "";
		} else {
			host = null;
			try {
				URL location = new URL(referer);
				host = location.getHost();
			} catch (MalformedURLException e) {
				//no handling required
			}
		}
		return host;
	}
	
	

	/**
	 * The webview check wins over type checks but runs only when a referer is set, and it scans
	 * only the outer throwable's own frames, not its causes. For example, a NullPointerException
	 * thrown in a class whose name contains "WebView" gets the webview key. Without a referer, the
	 * same exception gets the null-pointer key. Subclasses match through instanceof.
	 */
	private String classifyError(Throwable e) {
		String key = null;
		//JAVA: webkit.. or webview..
		if (referer != null) {
			for (StackTraceElement elem : e.getStackTrace()) {
				if (elem.getClassName().toLowerCase().contains("webkit") || elem.getClassName().toLowerCase().contains("webview")) {
					key = "AND_JAVA_WEBVIEW_ERROR";
					break;
				}
			}
		}

		//JAVA: classify by exception type
		if (key == null) {
			if (e instanceof NullPointerException) {
				key = "AND_JAVA_NULL_POINTER_ACCESS";
			} else if (e instanceof OutOfMemoryError) {
				key = "AND_JAVA_OUT_OF_MEMORY";
			} else {
				key = "AND_JAVA_GENERAL_ERROR";
			}
		}
		return key;
	}

	/**
	 * join non-empty strings with line separators
	 * @param lines strings
	 * @return joined string
	 */
	public String joinLines(String[] lines) {
		// Skips null and empty entries, and every kept line, including the last, ends with '\n'.
		// For example, {"a", "", null, "b"} gives "a\nb\n".
		StringWriter writer = new StringWriter();
		for (String line : lines) {
			if (!TextUtils.isEmpty(line)) {
				writer.write(line);
				writer.append('\n');
			}
		}
		return writer.toString();
	}
}
