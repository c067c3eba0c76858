/*
 * Looks up what the installed apps can handle.
 */
package net.daum.adam.common.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class PackageUtils {

	private PackageUtils() {
	}

	// whether some activity views this URI
	public static boolean canHandle(Context context, String uri) {
		return canHandle(context, new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
	}

	// whether some activity takes this intent
	public static boolean canHandle(Context context, Intent intent) {
		return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
	}
}
