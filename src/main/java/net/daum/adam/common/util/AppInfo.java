/*
 * Reads the host app's own package information.
 */
package net.daum.adam.common.util;

import android.content.Context;

public final class AppInfo {

	private AppInfo() {
	}

	// the app's versionName, or null where it can't be read
	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return null;
		}
	}
}
