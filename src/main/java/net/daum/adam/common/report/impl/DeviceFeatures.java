/*
 * The features that the device's system offers, one a line.
 */
package net.daum.adam.common.report.impl;

import android.content.Context;
import android.content.pm.FeatureInfo;

final class DeviceFeatures {

	private DeviceFeatures() {
	}

	static String getFeatures(Context context) {
		StringBuilder names = new StringBuilder();
		// null where the system lists no features
		FeatureInfo[] features = context.getPackageManager().getSystemAvailableFeatures();
		if (features != null) {
			for (FeatureInfo feature : features) {
				// the entry without a name stands for the OpenGL ES version
				names.append(feature.name != null ? feature.name : "glEsVersion=" + feature.getGlEsVersion()).append('\n');
			}
		}
		return names.toString();
	}
}
