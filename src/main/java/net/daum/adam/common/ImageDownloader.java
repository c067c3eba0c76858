/*
 * Fetches an image off the main thread and reports to the given handler: what 2 with the Bitmap in
 * obj, or what 1 when the fetch or the decode fails. The message's data holds the address as "uri"
 * so that the handler can retry it.
 */
package net.daum.adam.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import net.daum.adam.publisher.impl.AdCommon;

public class ImageDownloader {
	private static final String TAG = ImageDownloader.class.getSimpleName();
	private final Handler handler;

	public ImageDownloader(Handler handler) {
		this.handler = handler;
	}

	public void download(final String uri) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message message = handler.obtainMessage(1);
				Bundle data = new Bundle();
				data.putString("uri", uri);
				message.setData(data);
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
					try (InputStream in = connection.getInputStream()) {
						Bitmap bitmap = BitmapFactory.decodeStream(in);
						if (bitmap != null) {
							message.what = 2;
							message.obj = bitmap;
						}
					} finally {
						connection.disconnect();
					}
				} catch (IOException e) {
					AdCommon.debug(TAG, "Image download failed: " + uri, e);
				}
				handler.sendMessage(message);
			}
		}).start();
	}
}
