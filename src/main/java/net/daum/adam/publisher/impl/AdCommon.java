/*
 * The library's debug log.
 */
package net.daum.adam.publisher.impl;

import android.util.Log;

public final class AdCommon {

	private AdCommon() {
	}

	/**
	 * Both overloads log at debug level under the caller's tag, and the second adds the
	 * throwable's stack trace.
	 */
	public static void debug(String tag, String message) {
		Log.d(tag, message);
	}

	public static void debug(String tag, String message, Throwable t) {
		Log.d(tag, message, t);
	}
}
