/*
 * Robolectric tests for the MRAID open command pointed at an image. The ad's dialog must download
 * the picture before its positive button turns on, save it through a media content provider, retry
 * a failed download a fixed number of times, and close the ad when dismissed. serveImages
 * registers two handlers on the inherited test server and loads the ad page. Each test then calls
 * open and checks the dialog, the events log and the server's request count.
 */
package net.daum.adam.publisher.impl.mraid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.concurrent.atomic.AtomicInteger;

import net.daum.adam.common.resource.ImageResource;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ImageSaveTest extends HostApp {
	/**
	 * Counts hits on /missing.png. The handler runs on the server's thread, so an atomic counter
	 * makes the updates visible to the test thread.
	 */
	private final AtomicInteger missingRequests = new AtomicInteger();

	/** The system's media provider, which Robolectric lacks: it keeps the one saved picture. */
	public static class MediaProvider extends ContentProvider {
		/**
		 * Static so the test can read back the file that openFile chose. The test sets it to null
		 * before clicking save, so a value left from an earlier test cannot pass the check.
		 */
		static File saved;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Returns the given URI with "/1" appended, so every insert yields the same row URI.
			return Uri.withAppendedPath(uri, "1");
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// Every open goes to the same saved.jpg in the cache directory, whatever the URI, so
			// each save replaces the previous file.
			saved = new File(getContext().getCacheDir(), "saved.jpg");
			return ParcelFileDescriptor.open(saved, ParcelFileDescriptor.parseMode(mode));
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 1;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}
	}

	@Before
	public void serveImages() {
		// Sends the bundled close_button.png with its exact length, so the download succeeds with
		// a real PNG.
		server.createContext("/ad.png", exchange -> {
			try (InputStream png = ImageResource.class.getResourceAsStream("close_button.png"); OutputStream out = exchange.getResponseBody()) {
				byte[] image = png.readAllBytes();
				exchange.sendResponseHeaders(200, image.length);
				out.write(image);
			}
		});
		server.createContext("/missing.png", exchange -> {
			missingRequests.incrementAndGet();
			// A length of -1 sends the 404 with no body, so the handler closes the exchange
			// itself.
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		loadPage(webView);
	}

	private AlertDialog open(String path) throws Exception {
		// The image URL is form-encoded because it travels as the url query parameter inside the
		// mraid URL. The dialog must already exist when send returns.
		send(webView, "mraid://open?url=" + URLEncoder.encode(serverUrl(path), "UTF-8"));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static CharSequence message(AlertDialog dialog) {
		return ((TextView) dialog.findViewById(android.R.id.message)).getText();
	}

	@Test
	public void openedImageArrivesAndIsSaved() throws Exception {
		AlertDialog dialog = open("/ad.png");
		Button save = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals("[open]", events.toString());
		assertFalse(save.isEnabled());
		// The save button stays disabled until the download completes, and waitFor polls until it
		// turns on.
		waitFor(save::isEnabled);
		assertEquals("저장하기", save.getText().toString());

		MediaProvider.saved = null;
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		save.performClick();
		assertNotNull(MediaProvider.saved);
		assertTrue(MediaProvider.saved.length() > 0);
		assertEquals("저장이 완료되었습니다.", ShadowToast.getTextOfLatestToast());
		// Dismissal and the close event only show up after the pending main-looper tasks run.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertEquals("[open, close]", events.toString());
	}

	@Test
	public void failedDownloadIsRetriedFiveTimesThenGivenUp() throws Exception {
		AlertDialog dialog = open("/missing.png");
		Button retry = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		for (int i = 0; i < 5; i++) {
			waitFor(retry::isEnabled);
			assertEquals("다시받기", retry.getText().toString());
			assertEquals("이미지 로드에 실패했습니다.\n다시 시도하시겠습니까?", message(dialog).toString());
			retry.performClick();
			assertFalse(retry.isEnabled());
		}
		waitFor(() -> "이미지를 내려받을 수 없습니다.".equals(message(dialog).toString()));
		assertFalse(retry.isEnabled());
		// One first request plus five retries gives six hits. After the fifth retry fails, the
		// dialog shows its final message and the button stays disabled.
		assertEquals(6, missingRequests.get());
	}

	@Test
	public void cancellingTheDialogClosesTheAd() throws Exception {
		AlertDialog dialog = open("/ad.png");
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertEquals("[open, close]", events.toString());
	}
}
