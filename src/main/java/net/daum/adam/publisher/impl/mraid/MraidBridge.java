/*
 * The MRAID 2.0 calls that an ad may make on its host, with the ad's states, placements and the
 * features it can ask about. The names that toString gives are the ones the ad's script reads.
 */
package net.daum.adam.publisher.impl.mraid;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

interface MraidBridge {

	enum State {
		LOADING, DEFAULT, EXPANDED, RESIZED, HIDDEN;

		public boolean isDefault() {
			return this == DEFAULT;
		}

		public boolean isExpanded() {
			return this == EXPANDED;
		}

		public boolean isResized() {
			return this == RESIZED;
		}

		// the ad is on screen
		public boolean isActive() {
			return isDefault() || isExpanded() || isResized();
		}

		@Override
		public String toString() {
			return name().toLowerCase(Locale.US);
		}
	}

	enum PlacementType {
		INLINE, INTERSTITIAL;

		public boolean isInterstitial() {
			return this == INTERSTITIAL;
		}

		@Override
		public String toString() {
			return name().toLowerCase(Locale.US);
		}
	}

	enum Feature {
		SMS("sms"), TEL("tel"), CALENDAR("calendar"), STORE_PICTURE("storePicture"), INLINE_VIDEO("inlineVideo");

		private final String name;

		Feature(String name) {
			this.name = name;
		}

		@Override
		public String toString() {
			return name;
		}

		// null for a name that is no MRAID feature
		public static Feature fromString(String name) {
			for (Feature feature : values()) {
				if (feature.name.equals(name)) {
					return feature;
				}
			}
			return null;
		}
	}

	String getVersion();

	State getState();

	void fireReady();

	void fireError(String action, String message);

	void changeState(State newState);

	void setViewable(boolean viewable);

	void setCurrentPosition(int width, int height);

	PlacementType getPlacementType();

	boolean isVisible();

	void loadUrl(String url);

	void close();

	void setOrientationProperties(JSONObject properties);

	JSONObject getExpandProperties();

	void setExpandProperties(JSONObject properties);

	void setUseCustomClose(boolean useCustomClose);

	void expand() throws JSONException;

	JSONObject getResizeProperties();

	void setResizeProperties(JSONObject properties);

	void resize();

	JSONObject getCurrentPosition();

	JSONObject getMaxSize();

	JSONObject getDefaultPosition();

	JSONObject getScreenSize();

	boolean supports(String feature);

	void open(String url);

	void createCalendarEvent(JSONObject parameters);

	void playVideo(String url);
}
