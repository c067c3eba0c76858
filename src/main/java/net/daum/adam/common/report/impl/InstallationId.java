/*
 * A random id made on the first call and kept in the app's files, so that it stays the same for
 * this installation.
 */
package net.daum.adam.common.report.impl;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

final class InstallationId {
	private static final String FILE_NAME = "INSTALLATION";

	private InstallationId() {
	}

	static synchronized String id(Context context) throws IOException {
		File file = new File(context.getFilesDir(), FILE_NAME);
		if (!file.exists()) {
			try (FileOutputStream out = new FileOutputStream(file)) {
				out.write(UUID.randomUUID().toString().getBytes("UTF-8"));
			}
		}
		try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
			byte[] bytes = new byte[(int) in.length()];
			in.readFully(bytes);
			return new String(bytes, "UTF-8");
		}
	}
}
