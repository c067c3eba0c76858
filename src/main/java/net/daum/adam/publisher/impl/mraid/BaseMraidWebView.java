/*
 * The base of MraidWebView: a WebView with JavaScript on whose client hands mraid: URIs to
 * handleUri and initializes the controller once a page has loaded. It keeps the listeners that
 * tell the host app of the ad's open, close, expand, resize and close-button events.
 */
package net.daum.adam.publisher.impl.mraid;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Surface;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Subclasses supply the controller through createController; onPageFinished and onPause go through
 * getViewController, so it must be ready before a page loads or the view pauses.
 */
public abstract class BaseMraidWebView extends WebView {

	public interface OnOpenListener {
		void onOpen();
	}

	public interface OnCloseListener {
		void onClose();
	}

	public interface OnExpandListener {
		void onExpand();
	}

	public interface OnResizeListener {
		void onResize();
	}

	public interface OnCloseButtonStateChangeListener {
		void onCloseButtonStateChanged(boolean visible);
	}

	protected MraidController controller;
	private OnOpenListener onOpenListener;
	private OnCloseListener onCloseListener;
	private OnExpandListener onExpandListener;
	private OnResizeListener onResizeListener;
	private OnCloseButtonStateChangeListener onCloseButtonStateChangeListener;

	@SuppressLint("SetJavaScriptEnabled")
	public BaseMraidWebView(Context context, boolean isInterstitial) {
		super(context);
		getSettings().setJavaScriptEnabled(true);
		// Returning true keeps the WebView from navigating to an mraid: URI. Any other address,
		// including one that URI cannot parse, returns false and loads as usual.
		setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				try {
					URI uri = new URI(url);
					if ("mraid".equals(uri.getScheme())) {
						handleUri(uri);
						return true;
					}
				} catch (URISyntaxException e) {
					// not an mraid command; the page loads it
				}
				return false;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// This runs after every page that finishes, so initialize is called again on each
				// load, not only the first.
				getViewController().initialize();
			}
		});
		// This runs inside the superclass constructor, before the subclass's own field
		// initializers and constructor body, so an override must not rely on them.
		createController(isInterstitial);
	}

	protected MraidController getViewController() {
		return controller;
	}

	protected abstract void createController(boolean isInterstitial);

	protected abstract void handleUri(URI uri);

	public void evaluateScript(String script) {
		// Loading a javascript: URL runs the script in the current page without leaving it.
		loadUrl("javascript:" + script);
	}

	/**
	 * The display's rotation in MRAID degrees: 0, 90, 180 or -90.
	 */
	public int getOrientation() {
		// For example, ROTATION_270 maps to -90. ROTATION_0, and any value not listed, falls
		// through to 0.
		switch (((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation()) {
		case Surface.ROTATION_90:
			return 90;
		case Surface.ROTATION_180:
			return 180;
		case Surface.ROTATION_270:
			return -90;
		default:
			return 0;
		}
	}

	// opens the address outside the ad
	public void openUrl(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// NEW_TASK lets the view's context start the activity even when that context is not an
		// Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		getContext().startActivity(intent);
	}

	public void loadAdUrl(String url) {
		loadUrl(url);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The WebView is paused first and the controller is told after.
		getViewController().onPause();
	}

	/**
	 * The controller fires the host's listeners through these getters, and each returns null until
	 * its setter is called.
	 */
	public OnOpenListener getOnOpenListener() {
		return onOpenListener;
	}

	public void setOnOpenListener(OnOpenListener listener) {
		onOpenListener = listener;
	}

	public OnCloseListener getOnCloseListener() {
		return onCloseListener;
	}

	public void setOnCloseListener(OnCloseListener listener) {
		onCloseListener = listener;
	}

	public OnExpandListener getOnExpandListener() {
		return onExpandListener;
	}

	public void setOnExpandListener(OnExpandListener listener) {
		onExpandListener = listener;
	}

	public OnResizeListener getOnResizeListener() {
		return onResizeListener;
	}

	public void setOnResizeListener(OnResizeListener listener) {
		onResizeListener = listener;
	}

	public OnCloseButtonStateChangeListener getOnCloseButtonStateChangeListener() {
		return onCloseButtonStateChangeListener;
	}

	public void setOnCloseButtonStateChangeListener(OnCloseButtonStateChangeListener listener) {
		onCloseButtonStateChangeListener = listener;
	}
}
