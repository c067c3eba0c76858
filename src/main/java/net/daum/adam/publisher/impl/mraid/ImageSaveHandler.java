/*
 * Drives an image-save dialog. The constructor shows an AlertDialog holding an empty ImageView
 * with its save button disabled. handleMessage then takes download results on this Handler: what 1
 * means failure, and what 2 carries a Bitmap in obj. A failure offers a retry that starts a new
 * ImageDownloader reporting back to this same handler, up to MAX_RETRY times. A bitmap enables the
 * save button, which inserts the image into MediaStore. Cancelling the dialog calls the web view's
 * close listener.
 */
package net.daum.adam.publisher.impl.mraid;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import java.lang.ref.WeakReference;

import net.daum.adam.common.ImageDownloader;

final class ImageSaveHandler extends Handler {
	/**
	 * retryCount starts at 0 and grows only on retry clicks. Failures seen at counts 0 to 4 offer
	 * a retry, and the failure after the fifth retry shows the cancelled state, so there are at
	 * most six downloads.
	 */
	private static final int MAX_RETRY = 5;

	// mraidViewController and context go with the same context.
	// leaving them both for easier readability.
	private final AlertDialog dialog;
	private final Context context;
	private final Button positiveButton;
	/**
	 * Held weakly, and handleMessage drops results once the controller is collected.
	 */
	private final WeakReference<MraidController> controllerRef;
	private final ImageView imageView;
	private FrameLayout dialogFrame;

	/**
	 * Defaults, each replaced by the bundle value of the same key when present.
	 */
	private String completeMessage = "저장이 완료되었습니다.";
	private String failureMessage = "이미지 로드에 실패했습니다.\n다시 시도하시겠습니까?";
	private String progressMessage = "이미지를 내려받는 중입니다.\n잠시만 기다려주세요.";
	private String cancelMessage = "이미지를 내려받을 수 없습니다.";
	private String dialogTitle = "이미지 저장하기";
	private String saveButtonLabel = "저장하기";
	private String cancelButtonLabel = "취소";
	private String retryButtonLabel = "다시받기";

	/**
	 * Values passed to updateDialogState.
	 */
	private static final int STATE_CANCELLED = -2;
	private static final int STATE_FAILED = -1;
	private static final int STATE_PROGRESS = 0;
	private static final int STATE_COMPLETE = 1;

	private int retryCount = 0;

	/**
	 * Creating a Handler with no Looper argument binds it to the current thread's Looper, so this
	 * must run on a Looper thread. The dialog also needs the UI thread. It throws
	 * NullPointerException for a null controller or context.
	 */
	public ImageSaveHandler(MraidController ad, Bundle bundle) throws NullPointerException {
		if (ad == null) {
			throw new NullPointerException("MraidViewController cannot be null");
		}
		this.controllerRef = new WeakReference<MraidController>(ad);
		this.context = this.controllerRef.get().getContext();

		if (this.context == null) {
			throw new NullPointerException("Context cannot be null");
		}

		// Only non-null values override, so a bundle may change any subset of the texts.
		if (bundle != null) {
			if (bundle.getString("completeMessage") != null) {
				this.completeMessage = bundle.getString("completeMessage");
			}

			if (bundle.getString("failureMessage") != null) {
				this.failureMessage = bundle.getString("failureMessage");
			}

			if (bundle.getString("progressMessage") != null) {
				this.progressMessage = bundle.getString("progressMessage");
			}

			if (bundle.getString("cancelMessage") != null) {
				this.cancelMessage = bundle.getString("cancelMessage");
			}

			if (bundle.getString("dialogTitle") != null) {
				this.dialogTitle = bundle.getString("dialogTitle");
			}

			if (bundle.getString("saveButtonLabel") != null) {
				this.saveButtonLabel = bundle.getString("saveButtonLabel");
			}

			if (bundle.getString("cancelButtonLabel") != null) {
				this.cancelButtonLabel = bundle.getString("cancelButtonLabel");
			}

			if (bundle.getString("retryButtonLabel") != null) {
				this.retryButtonLabel = bundle.getString("retryButtonLabel");
			}
		}

		imageView = new ImageView(this.context);
		// The positive button gets no listener here. Later listeners are set on the Button itself,
		// which replaces AlertDialog's dismissing handler, so the dialog stays open after a retry
		// click.
		this.dialog = new AlertDialog.Builder(this.context).setIcon(android.R.drawable.stat_sys_download).setTitle(dialogTitle).setMessage(progressMessage)
				.setView(imageView).setCancelable(true).setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						MraidController controller = ImageSaveHandler.this.controllerRef.get();

						// The close listener is called only while the controller is still alive
						// and its state is active.
						if (controller != null && controller.getState().isActive() && controller.getWebView().getOnCloseListener() != null) {
							controller.getWebView().getOnCloseListener().onClose();
						}
					}
				}).setPositiveButton(saveButtonLabel, null).setNegativeButton(cancelButtonLabel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				}).show();
		// The ImageView has a parent only after show() builds the dialog. The frame is kept so
		// handleMessage can climb to the content panel.
		dialogFrame = (FrameLayout) imageView.getParent();
		positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		// Stays disabled until a download result arrives.
		positiveButton.setEnabled(false);
	}

	/**
	 * updates UI to reflect current state of the download process
	 * 
	 * @param uiState
	 *        current state
	 */
	private void updateDialogState(int uiState) {
		// Updates are ignored after the dialog is gone. Each state starts from a disabled button,
		// and only the failed and complete states enable it.
		if (dialog == null || !dialog.isShowing()) {
			return;
		}
		positiveButton.setEnabled(false);
		switch (uiState) {
		case STATE_CANCELLED:
			dialog.setIcon(android.R.drawable.ic_dialog_alert);
			dialog.setMessage(cancelMessage);
			break;

		case STATE_FAILED:
			dialog.setIcon(android.R.drawable.ic_dialog_alert);
			dialog.setMessage(failureMessage);
			positiveButton.setEnabled(true);
			positiveButton.setText(retryButtonLabel);
			break;

		case STATE_PROGRESS:
			dialog.setIcon(android.R.drawable.stat_sys_download);
			dialog.setMessage(progressMessage);
			positiveButton.setText(saveButtonLabel);
			break;

		case STATE_COMPLETE:
			dialog.setIcon(android.R.drawable.ic_menu_gallery);
			dialog.setMessage(null);
			positiveButton.setEnabled(true);
			break;
		}
	}

	/**
	 * called when image download is finished,
	 * either with a failure or with the bitmap in msg.obj
	 */
	@Override
	public void handleMessage(Message msg) {

		final MraidController controller = this.controllerRef.get();
		
		// Messages without data, or arriving after the controller is collected, change nothing.
		if (msg.getData() == null || controller == null || this.context == null) {
			return;
		}
		// The address comes from the message so that a retry can download the same image again.
		final String uri = msg.getData().getString("uri");
		
		if (!dialog.isShowing()) {
			return;
		}

		// now, check result of the image download and update UI accordingly
		switch (msg.what) {
		case 1: // download failed
			if (!dialog.isShowing()) {
				break;
			}
			// Each failure installs a new retry listener on the button.
			if (retryCount < MAX_RETRY) {
				updateDialogState(STATE_FAILED);
				positiveButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						retryCount++;
						updateDialogState(STATE_PROGRESS);
						ImageDownloader downloader = new ImageDownloader(ImageSaveHandler.this);
						downloader.download(uri);
					}
				});
			} else {
				updateDialogState(STATE_CANCELLED);
			}
			break;

		case 2: // image ready
			// A non-Bitmap object is ignored, and the dialog stays in its progress state.
			if (msg.obj instanceof Bitmap) {
				updateDialogState(STATE_COMPLETE);
				final Bitmap bitmap = (Bitmap) msg.obj;
				imageView.setImageBitmap(bitmap);
				imageView.setAdjustViewBounds(true);

				// hide the second child of the dialog panel to remove empty space
				try {
					// Climbs two levels above the frame, which depends on AlertDialog's layout. If
					// a parent or child is missing, the NullPointerException leaves the panel as
					// it is.
					ViewGroup contentPanel = (ViewGroup) ((ViewGroup) dialogFrame.getParent()).getParent();
					if (contentPanel.getChildAt(1) != null) {
						contentPanel.getChildAt(1).setVisibility(View.GONE);
					}
				} catch (NullPointerException e) {
					// the dialog layout may differ; nothing to hide then
				}
				imageView.postInvalidate();

				positiveButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// insertImage returns null when saving fails, and then no toast is shown.
						// The dialog is cancelled either way, which also runs the cancel listener
						// and its close call.
						if (MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, null, null) != null) {
							Toast.makeText(context, completeMessage, Toast.LENGTH_SHORT).show();
						}
						dialog.cancel();
					}
				});
			}
			break;

		default:
			break;
		}
	}
}
