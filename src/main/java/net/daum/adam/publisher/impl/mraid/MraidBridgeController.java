/*
 * Carries out MRAID host actions for MraidWebView. It pushes SDK properties into the page on
 * initialize, opens the dialer or the SMS app on the ad's request, and creates new web views with
 * mraid mode already on. getWebView and getMraidWebView both return the parent's web view.
 */
package net.daum.adam.publisher.impl.mraid;

import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import net.daum.adam.common.util.PackageUtils;
import net.daum.adam.publisher.impl.AdCommon;

import org.json.JSONObject;

class MraidBridgeController extends MraidController implements MraidHost {
	private static final String TAG = MraidBridgeController.class.getSimpleName();

	@Override
	public MraidWebView getWebView() {
		return getMraidWebView();
	}

	public MraidBridgeController(MraidWebView initialView) {
		super(initialView);
	}

	public MraidBridgeController(MraidWebView initialView, MraidBridge.State initialState) {
		super(initialView, initialState);
	}

	public MraidBridgeController(MraidWebView initialView, MraidBridge.PlacementType initialPlacement) {
		super(initialView, initialPlacement);
	}

	public MraidWebView getMraidWebView() {
		return super.getWebView();
	}

	@Override
	public void setAdamProperties() {
		// Has effect only when the view is in mraid mode, since MraidWebView.evaluateScript drops
		// scripts otherwise.
		getMraidWebView().evaluateScript("window.mraidbridge.setAdamProperties({'isApp':true, 'sdkType':'AA','sdkVersion':'2.3.3'});");
	}

	@Override
	public void initialize() {
		// The properties script is evaluated before the parent's initialize runs.
		setAdamProperties();
		super.initialize();
	}

	/**
	 * makeCall on mraid controller.
	 * 
	 * @param phoneNumber
	 *            uri of the number to dial
	 */
	@Override
	public void makeCall(String phoneNumber) {
		// A null number launches nothing and reports the error to the ad through fireError.
		if (phoneNumber == null) {
			fireError("올바른 전화번호가 아닙니다.", "mraid.makeCall()");
		} else {
			// The open listener is told before the dial attempt, even if that attempt then fails.
			if (getMraidWebView().getOnOpenListener() != null) {
				getMraidWebView().getOnOpenListener().onOpen();
			}

			try {
				// ACTION_DIAL opens the dialer with the number filled in and does not place the
				// call. FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a context that
				// is not an Activity.
				Intent myIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(phoneNumber));
				myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// The intent is sent through a PendingIntent. A cancelled send is only logged,
				// while a missing dialer or any other failure is reported through fireError.
				PendingIntent sender = PendingIntent.getActivity(getContext(), 0, myIntent, 0);
				try {
					sender.send();
				} catch (PendingIntent.CanceledException e) {
					AdCommon.debug(TAG, e.toString());
				}
			} catch (ActivityNotFoundException e) {
				// no activity
				fireError("전화 기능이 지원되지 않습니다.", "mraid.makeCall()");
			} catch (Throwable e) {
				// any other failure
				fireError("전화 기능을 사용할 수 없습니다.", "mraid.makeCall()");
			}
		}
	}

	/**
	 * sendSms on mraid controller
	 * 
	 * @param parameters
	 *            (key: body, recipient)
	 */
	@Override
	public void sendSms(JSONObject parameters) {
		// First checks that some app handles an smsto URI, then needs at least one of body and
		// recipient. Both failures show a toast rather than calling fireError.
		if (!PackageUtils.canHandle(getContext(), "smsto:+82xxxxxxxx")) {
			Toast.makeText(getContext(), "This device cannot handle SMS data.", Toast.LENGTH_SHORT).show();
		} else if (!parameters.has("body") && !parameters.has("recipient")) {
			Toast.makeText(getContext(), "Need more information to launch SMS application.", Toast.LENGTH_SHORT).show();
		} else {
			if (getMraidWebView().getOnOpenListener() != null) {
				getMraidWebView().getOnOpenListener().onOpen();
			}

			try {
				// Failures here are swallowed, so the ad gets no error.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.putExtra("address", parameters.optString("recipient"));
				intent.putExtra("sms_body", parameters.optString("body"));
				intent.setType("vnd.android-dir/mms-sms");
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getContext().startActivity(intent);
			} catch (Exception e) {
			}
		}
	}

	@Override
	protected MraidWebView createWebView(Context context) {
		// New views start in mraid mode so that their scripts run.
		MraidWebView webview = new MraidWebView(context);
		webview.setMraidMode(true);
		return webview;
	}

}
