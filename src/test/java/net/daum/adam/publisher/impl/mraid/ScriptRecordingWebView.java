package net.daum.adam.publisher.impl.mraid;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/** Keeps every URL and script a web view loads, where Robolectric's own shadow keeps only the last. */
@Implements(WebView.class)
public class ScriptRecordingWebView extends ShadowWebView {
	final List<String> scripts = new ArrayList<>();

	@Implementation
	@Override
	protected void loadUrl(String url) {
		super.loadUrl(url);
		scripts.add(url.startsWith("javascript:") ? url.substring("javascript:".length()) : url);
	}

	static List<String> scriptsOf(WebView view) {
		return ((ScriptRecordingWebView) Shadow.extract(view)).scripts;
	}
}
