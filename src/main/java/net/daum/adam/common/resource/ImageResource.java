/*
 * Images that ship with the library, as files beside this class.
 */
package net.daum.adam.common.resource;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

public enum ImageResource {
	/**
	 * getResourceAsStream gets a path without a leading slash, so the file is looked up in this
	 * class's own package.
	 */
	CLOSE_BUTTON("close_button.png");

	private final String fileName;

	ImageResource(String fileName) {
		this.fileName = fileName;
	}

	public Bitmap getBitmap(Context context) {
		try (InputStream in = ImageResource.class.getResourceAsStream(fileName)) {
			return BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			// decodeStream throws no IOException, so only closing the stream lands here, and the
			// caller gets no bitmap.
			return null;
		}
	}
}
