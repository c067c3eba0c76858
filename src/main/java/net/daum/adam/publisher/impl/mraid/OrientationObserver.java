/*
 * The one observer of the device's rotation, shared by every MraidWebView. While any view is
 * registered it listens to the sensor, and on each change it tells every registered view's
 * controller the view's new orientation, once for each orientation that view has not been told.
 */
package net.daum.adam.publisher.impl.mraid;

import android.content.Context;
import android.view.OrientationEventListener;

import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

final class OrientationObserver extends OrientationEventListener {
	private static OrientationObserver instance;

	// each view with the last orientation it was told; views that are gone drop out
	private final Map<MraidWebView, Integer> views = new WeakHashMap<>();

	private OrientationObserver(Context context) {
		super(context);
	}

	static synchronized OrientationObserver getInstance(Context context) {
		if (instance == null) {
			instance = new OrientationObserver(context.getApplicationContext());
		}
		return instance;
	}

	void register(MraidWebView view) {
		views.put(view, view.getOrientation());
		enable();
	}

	void unregister(MraidWebView view) {
		views.remove(view);
		if (views.isEmpty()) {
			disable();
		}
	}

	@Override
	public void onOrientationChanged(int degrees) {
		for (MraidWebView view : new ArrayList<>(views.keySet())) {
			int orientation = view.getOrientation();
			Integer told = views.get(view);
			if (told != null && told != orientation) {
				views.put(view, orientation);
				view.getViewController().updateOrientation(orientation);
			}
		}
	}
}
