/*
 * The host actions that MraidBridgeController adds to the MRAID calls: the dialer, the SMS app and
 * the SDK's own properties pushed into the page.
 */
package net.daum.adam.publisher.impl.mraid;

import org.json.JSONObject;

interface MraidHost {

	void makeCall(String phoneNumber);

	void sendSms(JSONObject parameters);

	void setAdamProperties();
}
