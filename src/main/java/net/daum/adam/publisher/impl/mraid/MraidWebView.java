/*
 * A web view that runs scripts only while mraid mode is on and turns URIs given to handleUri into
 * commands for its MraidBridgeController. createController picks the inline or interstitial
 * placement from the constructor flag. handleUri copies the URI's query parameters into a JSON
 * object, and MraidDispatcher then routes the host as the command name.
 */
package net.daum.adam.publisher.impl.mraid;

import android.content.Context;

import java.net.URI;
import java.util.List;

import net.daum.adam.publisher.impl.AdCommon;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MraidWebView extends BaseMraidWebView {

	static final String TAG = MraidWebView.class.getSimpleName();
	/**
	 * False by default, so views built with these constructors ignore evaluateScript until
	 * setMraidMode(true). MraidBridgeController.createWebView sets it.
	 */
	private boolean mraidMode = false;

	public MraidWebView(Context context) {
		this(context, false);
	}
	/**
	 * Constructor for inline/interstitial mode
	 * 
	 * @param context
	 * @param isInterstitial
	 */
	public MraidWebView(Context context, boolean isInterstitial) {
		super(context, isInterstitial);
	}

	// scripts are only evaluated in mraid mode
	@Override
	public void evaluateScript(String script) {
		// Failures while evaluating are only logged, never rethrown to the caller.
		try {
			if (isMraidMode()) {
				super.evaluateScript(script);
			}
		} catch (Exception e) {
			AdCommon.debug(TAG, e.toString());
		}
	}

	@Override
	protected MraidBridgeController getViewController() {
		// The cast holds because createController always stores a MraidBridgeController.
		return (MraidBridgeController) controller;
	}

	@Override
	protected void createController(boolean isInterstitial) {
		this.controller = new MraidBridgeController(this, isInterstitial ? MraidBridge.PlacementType.INTERSTITIAL : MraidBridge.PlacementType.INLINE);
	}

	@Override
	public void destroy() {
		super.destroy();
	}

	// the uri host is the command, the query parameters are its arguments
	@Override
	protected void handleUri(URI uri) {
		String command = uri.getHost();
		List<NameValuePair> queryParams = URLEncodedUtils.parse(uri, "UTF-8");
		JSONObject parameters = new JSONObject();
		try {
			for (NameValuePair param : queryParams) {
				parameters.put(param.getName(), param.getValue());
			}
		} catch (JSONException e) {

		}

		// call handlers
		if (command != null) {
			MraidDispatcher.dispatch(command, parameters, getViewController());
		}
	}

	public boolean isMraidMode() {
		return mraidMode;
	}
	public void setMraidMode(boolean value) {
		mraidMode = value;
	}
}
