/*
 * Where crash reports go. The host app calls init once with its context and the report address;
 * from then on report builds a report of the given error and posts its fields to that address as
 * an HTTP form, off the main thread. Before init, report sends nothing.
 */
package net.daum.adam.common.report;

import android.content.Context;
import android.text.format.Time;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import net.daum.adam.common.report.impl.CrashReportBuilder;
import net.daum.adam.common.report.impl.ReportParams;
import net.daum.adam.publisher.impl.AdCommon;

public final class ReportConfig {
	private static final String TAG = ReportConfig.class.getSimpleName();
	private static final String LIB_VERSION = "2.3.3";
	private static final ReportConfig instance = new ReportConfig();

	private Context context;
	private String reportUrl;
	private Time startTime;

	private ReportConfig() {
	}

	public static ReportConfig getInstance() {
		return instance;
	}

	public String getLibVersion() {
		return LIB_VERSION;
	}

	/**
	 * Called once by the host app; the time of this call counts as the app's start time.
	 */
	public synchronized void init(Context context, String reportUrl) {
		this.context = context.getApplicationContext();
		this.reportUrl = reportUrl;
		this.startTime = new Time();
		this.startTime.setToNow();
	}

	public synchronized void report(Throwable e) {
		if (context == null) {
			return;
		}
		final ReportParams params = new CrashReportBuilder(context, startTime).buildReport(e);
		final String address = reportUrl;
		if (params != null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					send(address, params);
				}
			}).start();
		}
	}

	private static void send(String address, ReportParams params) {
		try {
			StringBuilder form = new StringBuilder();
			for (Map.Entry<String, String> field : params.entrySet()) {
				if (form.length() > 0) {
					form.append('&');
				}
				form.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=');
				form.append(field.getValue() == null ? "" : URLEncoder.encode(field.getValue(), "UTF-8"));
			}
			HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
			try {
				connection.setDoOutput(true);
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				try (OutputStream out = connection.getOutputStream()) {
					out.write(form.toString().getBytes("UTF-8"));
				}
				connection.getResponseCode();
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			AdCommon.debug(TAG, "Crash report not sent", e);
		}
	}
}
