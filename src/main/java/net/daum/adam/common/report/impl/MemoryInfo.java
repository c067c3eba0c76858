/*
 * The size of the internal storage, in bytes.
 */
package net.daum.adam.common.report.impl;

import android.os.Environment;
import android.os.StatFs;

final class MemoryInfo {

	private MemoryInfo() {
	}

	static long getTotalMemorySize() {
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		// Block count times block size gives bytes, and the Long getters keep the product in a
		// long.
		return stat.getBlockCountLong() * stat.getBlockSizeLong();
	}

	static long getAvailableMemorySize() {
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		// Counts only the blocks that apps may use, on the same volume as the total.
		return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
	}
}
