/*
 * Routes a command that the ad sends as an mraid: URI to its action on the controller, then tells
 * the ad that the native call is complete. An action's exception reaches the ad through fireError.
 */
package net.daum.adam.publisher.impl.mraid;

import org.json.JSONObject;

final class MraidDispatcher {

	private MraidDispatcher() {
	}

	static void dispatch(String command, JSONObject parameters, MraidBridgeController controller) {
		try {
			switch (command) {
			case "open":
				controller.open(parameters.optString("url"));
				break;
			case "loadUrl":
				controller.loadUrl(parameters.optString("url"));
				break;
			case "playVideo":
				controller.playVideo(parameters.optString("url"));
				break;
			case "makeCall":
				controller.makeCall(parameters.optString("number", null));
				break;
			case "close":
				controller.close();
				break;
			case "expand":
				controller.expand();
				break;
			case "resize":
				controller.resize();
				break;
			case "useCustomClose":
				controller.setUseCustomClose(parameters.optBoolean("useCustomClose"));
				break;
			case "setExpandProperties":
				controller.setExpandProperties(parameters);
				break;
			case "setResizeProperties":
				controller.setResizeProperties(parameters);
				break;
			case "setOrientationProperties":
				controller.setOrientationProperties(parameters);
				break;
			case "createCalendarEvent":
				controller.createCalendarEvent(parameters);
				break;
			case "sendSms":
				controller.sendSms(parameters);
				break;
			default:
				break;
			}
		} catch (Exception e) {
			controller.fireError(e.toString(), "mraid." + command + "()");
		}
		controller.notifyNativeCallComplete(command);
	}
}
