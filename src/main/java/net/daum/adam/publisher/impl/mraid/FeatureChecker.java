/*
 * Answers which MRAID features this device offers: an app for sms: and tel: URIs and for the
 * calendar intent that createCalendarEvent sends, the permission to store a picture, and a
 * hardware-accelerated window for inline video.
 */
package net.daum.adam.publisher.impl.mraid;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.WindowManager;

import net.daum.adam.common.util.PackageUtils;

final class FeatureChecker {
	private final Context context;

	FeatureChecker(Context context) {
		this.context = context;
	}

	boolean isSupported(MraidBridge.Feature feature) {
		if (feature == null) {
			return false;
		}
		switch (feature) {
		case SMS:
			return PackageUtils.canHandle(context, "sms:");
		case TEL:
			return PackageUtils.canHandle(context, "tel:");
		case CALENDAR:
			return PackageUtils.canHandle(context, new Intent(Intent.ACTION_EDIT).setType("vnd.android.cursor.item/event"));
		case STORE_PICTURE:
			return context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
		case INLINE_VIDEO:
			return context instanceof Activity
					&& (((Activity) context).getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED) != 0;
		default:
			return false;
		}
	}
}
