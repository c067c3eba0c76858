/*
 * Connects an ad web view's MRAID JavaScript to native Android views. It pushes state, size,
 * position, network and feature values into the page by evaluating window.mraidbridge calls, and
 * it carries out the page's requests to expand, resize, close, open a URL, add a calendar event or
 * play a video. For non-interstitial placements, expand and resize both go through placeView,
 * which moves the ad out of its parent into a root and wrapper layout stack in the activity's
 * content frame; restoreLayout, reached through close, undoes this. Sizes and positions cross the
 * bridge in dips and are converted with the density captured at construction. The state field
 * decides which operations run, and initialize sends the initial values and ends with the ready
 * event.
 */
package net.daum.adam.publisher.impl.mraid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import net.daum.adam.common.ImageDownloader;
import net.daum.adam.common.report.ReportConfig;
import net.daum.adam.common.resource.ImageResource;
import net.daum.adam.publisher.impl.AdCommon;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * mraid Bridge(AdView)
 */
class MraidController implements MraidBridge {
	/**
	 * Side of the square close button in dips. It is converted with dipToPx wherever the button is
	 * laid out, and it stays the tap area when the button's image is cleared for custom close.
	 */
	public static final int CLOSE_BUTTON_SIZE = 50;
	public static final int LEGACY_FLAG = 6;
 
	/**
	 * Fixed view ids let placeView, restoreLayout, addCloseButton and removeCloseButton find the
	 * placeholder, root, wrapper, overlay and moved ad again through findViewById on the content
	 * frame, so references to those views are not kept across calls.
	 */
	public static final int CONTAINER_ID = 11340304;
	public static final int ROOT_LAYOUT_ID = 11340561;
	public static final int WRAPPER_LAYOUT_ID = 11340818;
	public static final int OVERLAY_VIEW_ID = 11341075;
	public static final int WEB_VIEW_ID = 11341332;
	
	/**
	 * These constants alias ActivityInfo values so that applyOrientation can turn the web view's
	 * angle into a requested activity orientation.
	 */
	public static final int ORIENTATION_PORTRAIT = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	public static final int ORIENTATION_LANDSCAPE = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
	public static final int ORIENTATION_SENSOR_LANDSCAPE = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
	public static final int ORIENTATION_SENSOR_PORTRAIT = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
	public static final int ORIENTATION_REVERSE_LANDSCAPE = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
	public static final int ORIENTATION_REVERSE_PORTRAIT = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
	
    static final String LOG_TAG = MraidController.class.getSimpleName();

	/**
	 * Held weakly, so getWebView returns null once the view has been collected.
	 */
	private final WeakReference<MraidWebView> webViewRef;
    /**
     * Set from the page in setOrientationProperties and read only by applyOrientation.
     * forceOrientation is compared case-insensitively with "portrait", "landscape" and "none".
     */
    protected boolean allowOrientationChange = true;
    protected String forceOrientation = "none";
    /**
     * The host activity's requested orientation at construction, or -1 when the context is not an
     * Activity. applyOrientation(false) puts it back when an expanded or resized ad closes.
     */
    private final int originalOrientation;
    private final FeatureChecker supportChecker; // mraid 지원 기능 체크
    private OrientationObserver orientationListener;
    /**
     * Stays LOADING until initialize announces defaultState. Only changeState tells the page;
     * setState changes the value silently.
     */
    private MraidBridge.State state = MraidBridge.State.LOADING;
    /**
     * The state that initialize announces. expand sets it to EXPANDED on a web view it creates for
     * a URL.
     */
    private MraidBridge.State defaultState = MraidBridge.State.DEFAULT;
    private MraidBridge.PlacementType placementType;
    /**
     * Written by replaceWithPlaceholder: the ad's child index in its parent and the parent's
     * height. restoreLayout uses both to put the ad back in the same slot at the same height.
     */
    private int placeholderIndex;
    private int placeholderHeight;
    private ConnectivityManager connectivityManager;
    /**
     * density scales dips to pixels. pxToDip uses densityDpi against a 160 baseline. Both are read
     * once, in the constructor.
     */
    private float density;
    private float densityDpi;
    private JSONObject expandProperties;
    private JSONObject resizeProperties;    
    /**
     * The activity's content frame, found lazily by placeView for non-interstitial placements.
     * Null means no view has been moved there; restoreLayout sets it back to null so the next
     * placement looks the frame up again.
     */
    private FrameLayout expandContainer;
    
    /**
     * One button instance is reused; each addCloseButton call detaches it from the wrapper and
     * adds it again.
     */
    private ImageButton closeButton;
    
    /**
     * Throws an Error when there is no view or context, because every helper reaches the context
     * through the web view. It then registers the view with the shared orientation observer, which
     * onPause unregisters, and captures the screen density.
     */
    public MraidController(MraidWebView webView, MraidBridge.PlacementType placement) {
        super();
        
        if(webView == null || webView.getContext() == null){
        	throw new Error("Cannot Initializd MraidController");
        }
        
        webViewRef = new WeakReference<>(webView);
        setPlacementType(placement);
        // The requested orientation is read here, before any expand can change it, so that
        // applyOrientation(false) can restore the host's own setting.
        originalOrientation = (getContext() instanceof Activity) ? ((Activity)getContext()).getRequestedOrientation() : -1;
        
        orientationListener = OrientationObserver.getInstance(getContext());
        orientationListener.register(getWebView());
        
        connectivityManager = (ConnectivityManager)getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        supportChecker = new FeatureChecker(getContext());
        initScreenMetrics(getWebView().getContext());
    }
    
    /**
     * Uses the INLINE placement.
     */
    public MraidController(MraidWebView webView) {
        this(webView, MraidBridge.PlacementType.INLINE);
    }

    /**
     * Sets the state that initialize will later announce in place of DEFAULT.
     */
    public MraidController(MraidWebView webView, MraidBridge.State defaultState) {
        this(webView);
        setDefaultState(defaultState);
    }    

    /**
     * Always the web view's context. The call throws NullPointerException once the weak reference
     * has been cleared.
     */
    protected Context getContext() {
        return getWebView().getContext();
    }

    public MraidWebView getWebView() {
        return webViewRef.get();
    }
    
    private Display getDisplay() {
        return ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    }
    
    /**
     * onPause 다시 정의
     */
    public void onPause() {
        // Collapses an expanded or resized ad through close, which restores the layout and the
        // orientation and reports DEFAULT, before the view stops receiving orientation updates.
        if (getState().isResized() || getState().isExpanded()) {
            close();
        }
        orientationListener.unregister(getWebView());
    }


    // A `dip` is a 'device-independent-pixel`, which can be different than a CSS pixel.
    private void initScreenMetrics(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        getDisplay().getMetrics(metrics); // 화면의 너비 및 높이
        density = metrics.density;
        densityDpi = metrics.densityDpi;
    }

	/**
	 * Takes the top edge of the window's content view as the height of everything above the
	 * content, such as the status bar. It returns 0 for a non-Activity context, before layout, or
	 * when an error occurs; an error is also reported. Every caller here passes getContext().
	 */
	private int getStatusBarHeight(Context context){
		try{
			if (context instanceof Activity) {
				Window window = ((Activity)getContext()).getWindow();
				if(window != null){
					View content = window.findViewById(Window.ID_ANDROID_CONTENT);
					if(content != null){
						return content.getTop();
					}
				}
			} 
		}catch(Exception e){
			ReportConfig.getInstance().report(e);
		}
		return 0;
	}
    
    /**
     * Truncates toward zero. At density 1.5, 50 dips give 75 px and 11 dips give 16 px (16.5
     * truncated).
     */
    protected int dipToPx(int dip) {
        return (int) (dip * density);
    }

    
    /**
     * Truncates as well, so a round trip can lose a pixel. At densityDpi 240, 101 px give 67 dips,
     * and dipToPx at density 1.5 turns that back into 100 px.
     */
    protected int pxToDip(int px) {
        return (int)(px * (160.0 / densityDpi));
    }    
    
    // 동작 상태 변경 설정
    protected MraidBridge.State getDefaultState() {
        return defaultState;
    }
    
    protected void setDefaultState(MraidBridge.State state) {
        this.defaultState = state;
    }
    
    /**
     * mraid 버전 반환
     */    
    @Override
    public String getVersion() {
        return "2.0";
    }
    
    @Override
    public MraidBridge.State getState() {
        return state;
    }
    
    public void setState(MraidBridge.State state) {
        this.state = state;
    }    
    
    @Override
    public void fireReady() {
        // Evaluation errors, including those from a collected web view, are swallowed, so this
        // call never throws.
        try {
            getWebView().evaluateScript("window.mraidbridge.fireReadyEvent();");
        }catch(Exception e){}
    }

    @Override
    public void fireError(String action, String message) {
        try {
            // JSONObject.quote turns both strings into JavaScript string literals, so quotes
            // inside an exception message cannot break the evaluated script.
            getWebView().evaluateScript("window.mraidbridge.fireErrorEvent("+JSONObject.quote(action)+", "+JSONObject.quote(message)+");");
        }catch(Exception e){}
    }

    // 상태 변경 (default, closed, expanded, resized)
    @Override
    public void changeState(MraidBridge.State newState) {
        // The event is sent before the field changes, and both steps happen even when the state is
        // unchanged, so repeated calls send repeated events.
        fireChange("state", newState.toString());
        this.state = newState;
    }

    // 광고 보여주기 설정
    @Override
    public void setViewable(boolean viewable) {
    	try {
    		// INVISIBLE, unlike GONE, keeps the view's space in the layout.
    		getWebView().setVisibility((viewable) ? View.VISIBLE : View.INVISIBLE);
    		fireChange("viewable", viewable);
    	}catch(Exception e){}
	}
    
    // 광고 위치 및 높이 설정
    @Override
    public void setCurrentPosition(int originalWidth, int originalHeight) {
        // x and y come from the view's window location, but width and height come from the given
        // pixel sizes. resize and expand use this to report the size they have just applied rather
        // than the size last measured.
        JSONObject position = getCurrentPosition();
        try {
        	position.put("width", pxToDip(originalWidth));
        	position.put("height", pxToDip(originalHeight));
        } catch(Exception e) {}
        fireChange("currentPosition", position);
    }

    // 변경 이벤트 호출
    private void fireChange(String key, Object data) {
        // Wraps the value in a one-key object: ("network", "wifi") evaluates
        // fireChangeEvent({"network":"wifi"}), and a JSONObject value is nested as JSON. A null
        // value drops the key, so the page then receives {}.
        JSONObject changeData = new JSONObject();
        try {
            changeData.put(key, data);
            getWebView().evaluateScript("window.mraidbridge.fireChangeEvent("+changeData.toString()+");");
        } catch (JSONException e) {}
    }    
    
    // 네트워크 상태 변경 (offline, cell, wifi, unknown)
    public void setNetworkType(String networkType) {
    	fireChange("network", networkType);
    }    
    
    // 방향 전환 이벤트
    public void updateOrientation(int orientation) {
    	// The page receives the new orientation and sizes before any relayout. After that, a
    	// resized ad is laid out again, an expanded or interstitial ad is re-sized from its expand
    	// properties, and an ad in the default state only republishes its positions.
    	fireChange("orientation", orientation);
    	updateSizes();
        
        if (state.isResized()) {
            resize();
        }
        if (state.isExpanded() || getPlacementType().isInterstitial()) {
            updateExpandedSize();
        }
        if (state.isDefault()) {
            fireChange("defaultPosition", getDefaultPosition());
            fireChange("currentPosition", getCurrentPosition());
        }        
    }
    
    public void updateSizes() {
    	fireChange("maxSize", getMaxSize());
        fireChange("screenSize", getScreenSize());
    }

    // 초기화 부분
    public void initialize() {
        updateSizes();
        // The state is still LOADING at this point, so updateOrientation skips its resize and
        // default-position branches; only an interstitial re-sizes here. The next two lines send
        // both positions explicitly.
        updateOrientation(getWebView().getOrientation());
        fireChange("defaultPosition", getDefaultPosition());
        fireChange("currentPosition", getCurrentPosition());
        updateSupports();
        setNetworkType(getNetworkType());
        fireChange("placementType", placementType.toString());
        setViewable(true);
        // The state change and the ready event come last, so handlers that run on ready already
        // see every property above.
        changeState(defaultState);      
        fireReady();
    }

    /**
     * 네트워크 상태값 반환
     */
    public String getNetworkType() {
    	// No active network and DISCONNECTED map to "offline", and UNKNOWN maps to "unknown". Any
    	// other state, such as CONNECTING or CONNECTED, maps by connection type. Any exception,
    	// such as a SecurityException when the network-state permission is missing, leaves
    	// "unknown".
    	String result = "unknown";
    	try {
            // ConnectivityManager
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            
            if(info == null) {
                // 인터넷 연결 안됨
            	result = "offline";
            } else {
            	NetworkInfo.State state = info.getState();
            	switch (state) {
                // 알수 없는 상태
                case UNKNOWN:
                	result="unknown";
                    break;
                // 네트워크 연결 끊어짐
                case DISCONNECTED:
                    result = "offline";
                	break;
                // 그 외 상태는 연결 종류로 판단
                default:
                	// Every connected type other than wifi is reported as cell.
                	result = (info.getType() == ConnectivityManager.TYPE_WIFI) ? "wifi" : "cell";
                    break;
                }
            }
        } catch (Exception e) {}   
    	
    	return result;
    }
    
    // 지원하는 mraid 기능 체크
    protected void updateSupports() {
        // Builds one boolean per Feature value, keyed by its string form. Each value is checked
        // through supports(), which turns the string back into a Feature, and all of them go to
        // the page as one "supports" change event.
        JSONObject supports = new JSONObject();
        try {
            for(MraidBridge.Feature s : MraidBridge.Feature.values()) {
                supports.put(s.toString(), supports(s.toString()));
            }    
        } catch(JSONException e) {
        	e.printStackTrace();
        }
        fireChange("supports", supports);
    }
    
    // js 호출 종료
    protected void notifyNativeCallComplete(String functionName) {
        try {
            // Tells the page that native handling of the named call has finished. The name is
            // quoted as a JavaScript string literal.
            getWebView().evaluateScript("window.mraidbridge.nativeCallComplete("+JSONObject.quote(functionName)+");");
        }catch(Exception e){}
    }

    @Override
    public MraidBridge.PlacementType getPlacementType() {
    	return placementType;
    }
    
    public void setPlacementType(MraidBridge.PlacementType placement) {
    	this.placementType = placement;
    }
    
    @Override
    public boolean isVisible() {
    	return (getWebView().getVisibility() == View.VISIBLE);
    }
    
    // 광고 띄우기
    @Override
    public void loadUrl(String url) {
    	// Does nothing once the view has been collected. Otherwise the open listener is told
    	// first, then the view opens the URL.
    	if(getWebView() != null){
    		if(getWebView().getOnOpenListener() != null){
    			getWebView().getOnOpenListener().onOpen();
    		}
    		getWebView().openUrl(url);
    	}
    }
    
    /**
     * 광고 종료
     */
    @Override
    public void close() {
        try {
	        // The two checks run one after the other on the current state. From DEFAULT the ad is
	        // hidden and becomes HIDDEN, which the second check then skips. From RESIZED or
	        // EXPANDED the layout and orientation are restored and the state returns to DEFAULT.
	        // Other states change nothing.
	        if (state.isDefault()) {
	            getWebView().setVisibility(View.INVISIBLE);
	            changeState(MraidBridge.State.HIDDEN);
	        }
	        
	        if ((state.isResized() || state.isExpanded())) { // resized or expanded
	            restoreLayout();
	            applyOrientation(false);
	            changeState(MraidBridge.State.DEFAULT);
	        }
        } catch(Exception e){}
        
        // Sits outside the try, so the close listener is called on every close, whatever the state
        // and even if the restore failed.
        if(getWebView().getOnCloseListener() != null)
        {
        	getWebView().getOnCloseListener().onClose();
        }
    }
    
    /**
     * 방향설정 이벤트 발생
     */
    @Override
    public void setOrientationProperties(JSONObject properties) {
        try {
            // Keys that are absent keep their earlier values. A value of the wrong type throws and
            // ends the reads, so a bad allowOrientationChange also leaves forceOrientation unread.
            if (properties.has("allowOrientationChange")) {
                this.allowOrientationChange = properties.getBoolean("allowOrientationChange");
            }
            if (properties.has("forceOrientation")) {
                this.forceOrientation = properties.getString("forceOrientation");
            }
        } catch(Exception e) {}
    }    

    @Override
    public JSONObject getExpandProperties() {
        return this.expandProperties;
    }
    
    // Expand properties
    // { url, width, height, useCustomClose }    
    @Override
    public void setExpandProperties(JSONObject properties) {
        // Stored by reference, and expand later writes maxSize values into it for zero width or
        // height. An interstitial applies the new size at once through updateExpandedSize; other
        // placements use it on their next expand.
        this.expandProperties = properties;
        if (getPlacementType().isInterstitial()) {
            updateExpandedSize();
        }
    }    
    
    /**
     * 광고 보여주기 버튼
     */
    @Override
    public void setUseCustomClose(boolean useCustomClose) {
        // With custom close the button is still added, but with no image, so a transparent tap
        // area at the top right still closes the ad. addCloseButton needs the wrapper that
        // placeView creates; before the first placement only the listener is told, with whether
        // the native button shows.
        addCloseButton(!useCustomClose, Gravity.TOP | Gravity.RIGHT, false);
        if(getWebView() != null && getWebView().getOnCloseButtonStateChangeListener() != null) {
        	getWebView().getOnCloseButtonStateChangeListener().onCloseButtonStateChanged(!useCustomClose);
        }
    }

    /**
     * Expand 동작을 위한 부분 (L)
     */
    @Override
    public void expand() throws JSONException {
        // Returns quietly when the ad is already expanded; the page gets no error.
        if (getState().isExpanded()) {
            return;
        }
        
        JSONObject maxSize = getMaxSize();
        
        String url = null;
        // Size starts as the full maxSize. An expand property of 0 is replaced with the max value
        // and written back into the properties. For example, maxSize 360x592 dips at density 2
        // gives 720x1184 px, and {width:320, height:0} gives 640x1184 px.
        int width = dipToPx(maxSize.getInt("width"));
        int height = dipToPx(maxSize.getInt("height"));
        boolean useCustomClose = false;
        
        JSONObject properties = getExpandProperties();
        if (properties != null) {
            try {
            	if (properties.has("url")) url = properties.getString("url");
                if (properties.has("width")) {            	
                	if(properties.getInt("width") == 0)
						properties.put("width", maxSize.getInt("width"));
                	width = dipToPx(properties.getInt("width"));
                }
	                
                if (properties.has("height")) {
	                if(properties.getInt("height") == 0)
						properties.put("height", maxSize.getInt("height"));
                	height = dipToPx(properties.getInt("height"));                	
                }
                if (properties.has("useCustomClose")) {
                	useCustomClose = properties.getBoolean("useCustomClose");
                }
            } catch(JSONException e) {}
        }
        // The orientation is requested before the view is placed, and it stays requested even if
        // the steps below fail.
        applyOrientation(true);
        
        
        MraidWebView expandWebView = getWebView();
        
        // With a url, a new web view loads it and its controller is told to announce EXPANDED.
        // Without one, this controller's own web view is moved.
        if(url != null) {
            expandWebView = createWebView(getContext());

            // 기존 상태값을 만들어 줌
            expandWebView.getViewController().setDefaultState(MraidBridge.State.EXPANDED);
            expandWebView.loadAdUrl(url);
        }
        
        // Null only when no url was given and the web view has been collected.
        if(expandWebView == null) {
			fireError("Cannot controlled ad area", "mraid.expand()");            
        } else {
            // createCenteredLayoutParams may swap width and height to match the current
            // orientation.
            RelativeLayout.LayoutParams layoutParams = createCenteredLayoutParams(width, height);
            try {
            	
	            placeView(expandWebView, true, layoutParams);
            	
	                // Runs after placeView because the wrapper that the close button joins exists
	                // only from then on.
	                setUseCustomClose(useCustomClose);
	                // The size is reported through the expanded view's own controller, which for a
	                // url-loaded view is a different controller from this one.
	                expandWebView.getViewController().setCurrentPosition(layoutParams.width, layoutParams.height);
	                if(getWebView().getOnExpandListener() != null) {
	                	getWebView().getOnExpandListener().onExpand();
	                }
                
                // An interstitial keeps its current state; other placements become EXPANDED.
                if (!getPlacementType().isInterstitial()) {
                    changeState(MraidBridge.State.EXPANDED);
                }
	        } catch(Exception e) {
				ReportConfig.getInstance().report(e);
				fireError(e.toString(), "mraid.expand()");
	        }            
         }    
    }
    
    /**
     * The longer side follows the screen. At 90 or -90 degrees the width becomes the larger value,
     * and at any other angle, 180 included, the height does. For example, 1184x720 requested at
     * angle 0 becomes 720 wide and 1184 high.
     */
    private RelativeLayout.LayoutParams createCenteredLayoutParams(int width, int height) {
    	RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
    	
    	layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
    	
        if (Math.abs(getWebView().getOrientation()) == 90) {
            if (width < height) {
            	layoutParams.width = height;
            	layoutParams.height = width;
            }
        } else {
            if (width > height) { // swap dimensions if needed
            	layoutParams.width = height;
            	layoutParams.height = width;
            }
        }
    	return layoutParams;
    }

    /**
     * Reapplies the expand properties to the view that is already expanded. That is the web view
     * itself for interstitials, and otherwise the view under WEB_VIEW_ID in the content frame. A
     * dimension missing from the properties falls back to the measured size. Nothing happens
     * without properties or without an expanded view.
     */
    protected void updateExpandedSize() {
        JSONObject properties = getExpandProperties();
        getMaxSize();

        MraidWebView expandedWebView = null;
        
        if (getPlacementType().isInterstitial()) {
            expandedWebView = getWebView();
        } else {
            if (expandContainer == null) {
                return;
            }
            expandedWebView = (MraidWebView) expandContainer.findViewById(WEB_VIEW_ID);
        }

        if (properties != null && expandedWebView != null) {
            try {
                int width = expandedWebView.getMeasuredWidth();
                int height = expandedWebView.getMeasuredHeight();
                
                int newWidth  = (properties.has("width"))  ? dipToPx(properties.getInt("width")) : width;
                int newHeight = (properties.has("height")) ? dipToPx(properties.getInt("height")) : height;
                
                RelativeLayout.LayoutParams layoutParams = createCenteredLayoutParams(newWidth, newHeight);
                
                placeView(expandedWebView, true, layoutParams);
                expandedWebView.getViewController().setCurrentPosition(layoutParams.width, layoutParams.height);

            } catch(Exception e) {
                fireError(e.toString(), "mraid.expand()");
            }
        }
    }
    
    /**
     * WebView 생성 부분
     */    
    protected MraidWebView createWebView(Context context) {
        // The factory expand uses for url-loaded views; overriding it changes the view type that
        // expand creates.
        return new MraidWebView(context);        
    }
    
    @Override
    public JSONObject getResizeProperties() {
        return this.resizeProperties;
    }    
    
    // Resize properties
    // { width, height, offsetX, offsetY, customClosePosition, allowOffscreen }
    @Override
    public void setResizeProperties(JSONObject properties) {
        // Stored by reference. resize reads it, and so does getViewPosition while the state is
        // RESIZED.
        this.resizeProperties = properties;
    }

    /**
     * resize 부분
     */    
    @Override
    public void resize() {
        // Runs only from DEFAULT or RESIZED. Width and height are required, and negative values
        // clamp to 0. The position is the default position plus the offsets. A null properties
        // object fails here and is reported through the catch.
        if (!state.isDefault() && !state.isResized()) {
            return;
        }
        
        int width;
        int height;
        
        int closePositionRules = 0;
        
        // size 값들
        JSONObject resizeProperties = getResizeProperties();
        JSONObject defaultPosition = getDefaultPosition();
        JSONObject maxSize = getMaxSize();
        
        try {
        	if(!resizeProperties.has("width") || !resizeProperties.has("height")){
        		fireError("width and height must be needed", "mraid.resize()");
        		return;
        	}
        	
            width = dipToPx(resizeProperties.getInt("width"));
            height = dipToPx(resizeProperties.getInt("height"));

            if (width < 0) width = 0;
            if (height < 0) height = 0;

            // The close position defaults to "top-right". "bottom-center" becomes
            // BOTTOM|CENTER_HORIZONTAL, and "center" has no dash, so it stays CENTER. A pair with
            // an unmatched word gives a gravity that addCloseButton's switch does not list, which
            // leaves the button at the wrapper's top-left.
            String closePosition = (resizeProperties.has("customClosePosition"))? 
            		resizeProperties.getString("customClosePosition") : "top-right";
            
            String[] pairs = closePosition.split("-");

            int gravity = Gravity.CENTER;
            if (pairs.length == 2) {
            	int vert = Gravity.CENTER_HORIZONTAL;
                if (pairs[0].equalsIgnoreCase("top")) {
                    vert = Gravity.TOP;
                } else if (pairs[0].equalsIgnoreCase("bottom")) {
                    vert = Gravity.BOTTOM;
                } 
                gravity = vert;
                
                int horz = 0;
                if (pairs[1].equalsIgnoreCase("left")) {
                    horz = Gravity.LEFT;
                } else if (pairs[1].equalsIgnoreCase("right")) {
                    horz = Gravity.RIGHT;
                } else if (pairs[1].equalsIgnoreCase("center")) {
                    horz = Gravity.CENTER_HORIZONTAL;
                }
                gravity |= horz;
            }
            

            int offsetX = (resizeProperties.has("offsetX"))? dipToPx(resizeProperties.getInt("offsetX")) : 0;
            int offsetY = (resizeProperties.has("offsetY"))? dipToPx(resizeProperties.getInt("offsetY")) : 0;
            // allowOffscreen defaults to true, so without the key the resized view may extend past
            // the screen.
            boolean allowOffscreen = (resizeProperties.has("allowOffscreen")) ? resizeProperties.getBoolean("allowOffscreen") : true;

            int leftMargin = offsetX + dipToPx(defaultPosition.getInt("x"));
            int topMargin = offsetY + dipToPx(defaultPosition.getInt("y"));

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
            
            layoutParams.leftMargin = leftMargin;
            layoutParams.topMargin = topMargin;

            // Shifts the view back onto the screen. At density 2, maxSize width 360 dips is 720
            // px; a default x of 20 dips (40 px) plus offsetX 60 dips (120 px) gives a left of
            // 160, and a width of 320 dips (640 px) overflows by 80, so left becomes 80.
            if (!allowOffscreen) {
            	int rightMargin = layoutParams.leftMargin + width - dipToPx(maxSize.getInt("width"));
                if (rightMargin > 0) layoutParams.leftMargin -= rightMargin;
                if (layoutParams.leftMargin < 0) layoutParams.leftMargin = 0;
                
                int bottomMargin = layoutParams.topMargin + height - dipToPx(maxSize.getInt("height"));
                if (bottomMargin > 0) layoutParams.topMargin -= bottomMargin;
                if (layoutParams.topMargin < 0) layoutParams.topMargin = 0;   
            
                // When the view is taller than the max height, the close position decides which
                // edge stays on screen. "top-" pins the top, "bottom-" aligns the bottom edge with
                // a negative top margin, and "center" centers the view in the parent through a
                // layout rule.
                if(height > dipToPx(maxSize.getInt("height"))){
                	if(closePosition.contains("top-"))
                	{
                		layoutParams.topMargin = 0;
                		closePositionRules = 0;
                	} else if (closePosition.contains("bottom-")) {
                		layoutParams.topMargin = dipToPx(maxSize.getInt("height")) - height;
                		closePositionRules = 0;
                	} else if (closePosition.compareTo("center") == 0) {
                		closePositionRules = RelativeLayout.CENTER_IN_PARENT;
                	}
                }
                
                // The same rule is applied horizontally. "-left" pins the left edge, "-right"
                // aligns the right edge, and "-center" centers the view horizontally through a
                // rule.
                if(width > dipToPx(maxSize.getInt("width"))){
                	if(closePosition.contains("-left")){
                		layoutParams.leftMargin = 0;
                	}else if(closePosition.contains("-right")){
                		layoutParams.leftMargin = dipToPx(maxSize.getInt("width")) - width;
                	}else if(closePosition.contains("-center")){
                		closePositionRules = RelativeLayout.CENTER_HORIZONTAL;
                	}
                }
                
                if(closePositionRules != 0){
                	layoutParams.addRule(closePositionRules);
                } 
            }

            // modal 광고 리스너 호출
            boolean isModal = resizeProperties.has("isModal") ? resizeProperties.getBoolean("isModal") : false;
            
            // placeView returns true only on first placement, when another view replaces the
            // content, or when the wrapper's size changes. A repeated resize to the same size
            // therefore re-adds no button, reports nothing and keeps the state as it is. An
            // interstitial always gets false, so its resize never reaches RESIZED.
            if (placeView(getWebView(), isModal, layoutParams)) {
                addCloseButton(false, gravity, true);
                
                setCurrentPosition(width, height);
                if(getWebView().getOnResizeListener() != null) {
                	getWebView().getOnResizeListener().onResize();
                }
                changeState(MraidBridge.State.RESIZED);
            }
        } catch(Exception e) {
			fireError(e.toString(), "mraid.resize()");
        }
    }
    
    /**
     * 현재 view 위치 반환
     */    
    public JSONObject getViewPosition(View triggeredView) {
        // x and y come from the window location in dips, with y measured from below the status
        // bar. For example, y 150 px with a 50 px bar at densityDpi 320 gives 50. While RESIZED or
        // EXPANDED, the stored properties replace the measured size. If those properties lack a
        // width or height, the catch returns an object with no keys. A null view returns null.
        JSONObject positionInfo = null;
        int width;
        int height;
        if (triggeredView == null) {
            return positionInfo;
        } else {        
            int[] positions = new int[2];
            triggeredView.getLocationInWindow(positions);
            positionInfo = new JSONObject();
            width = triggeredView.getMeasuredWidth();
            height = triggeredView.getMeasuredHeight();

            try {
            	if (getResizeProperties() != null && getState().isResized()) {
            		width = dipToPx(getResizeProperties().getInt("width"));
            		height = dipToPx(getResizeProperties().getInt("height"));            		
            	}
            	if (getExpandProperties() != null && getState().isExpanded()) {
            		width = dipToPx(getExpandProperties().getInt("width"));
            		height = dipToPx(getExpandProperties().getInt("height"));
            	}
            	
            	positionInfo.put("x", pxToDip(positions[0]));
            	positionInfo.put("y", pxToDip(positions[1] - getStatusBarHeight(getContext())));                
            	positionInfo.put("width", pxToDip(width));
            	positionInfo.put("height", pxToDip(height));
            	
	        } catch(Exception e) {}
        }
        return positionInfo;
    }  
    
    // 현재 광고 뷰 위치 반환
    @Override
    public JSONObject getCurrentPosition() {
    	// Null once the web view has been collected.
    	return getViewPosition(getWebView());
    }
    
    // 최대 사이즈 반환 
    @Override
    public JSONObject getMaxSize() {
        // The display size minus the content's top offset, in dips. For example, 1080x1920 px with
        // a 75 px offset at densityDpi 480 gives 360x615.
        DisplayMetrics metrics = new DisplayMetrics();
        getDisplay().getMetrics(metrics);        
        
        int width = metrics.widthPixels;
        int height = metrics.heightPixels - getStatusBarHeight(getContext());
        
        JSONObject maxSize = new JSONObject();
        try {
            maxSize.put("width", pxToDip(width));
            maxSize.put("height", pxToDip(height));
        } catch (JSONException e) {}
        
        return maxSize;
    }
    
    // 기본 사이즈 반환
    @Override
    public JSONObject getDefaultPosition() {

        MraidWebView webView = getWebView();
        ViewGroup container;
        // While the ad is moved out, the placeholder left in its slot is measured, so the default
        // position stays the ad's original place. In DEFAULT, or when no placeholder is found, the
        // web view itself is measured.
        if (expandContainer == null || getState().isDefault()) {
            container = webView;
        } else {
            container = (FrameLayout) expandContainer.findViewById(CONTAINER_ID);
            if (container == null) {
                container = webView;
            }
        }
        
        JSONObject defaultInfo = null;
        if (container != null) {
            defaultInfo = getViewPosition(container);
        }
        
        return defaultInfo;
    }
    
    // 해당 디바이스 화면의 높이와 너비값
    @Override
    public JSONObject getScreenSize() {
        // Unlike getMaxSize, this covers the whole display, status bar included.
        DisplayMetrics metrics = new DisplayMetrics();
        getDisplay().getMetrics(metrics);
        
        JSONObject screenSize = new JSONObject();
        try {
            screenSize.put("width", pxToDip(metrics.widthPixels));
            screenSize.put("height", pxToDip(metrics.heightPixels));
        } catch (JSONException e) {}
        
        return screenSize;
    }    

    // mraid 지원 기능 체크 
    @Override
    public boolean supports(String feature) {
    	// The string is turned into a Feature and passed to the checker built in the constructor.
    	return supportChecker.isSupported(MraidBridge.Feature.fromString(feature));
    }
    
    // 광고 사용 작용 이벤트 핸들링
    /**
     * mraid.open
     */    
    @Override
    public void open(String url) {
    	// An invalid URL is ignored silently.
    	if(URLUtil.isValidUrl(url)) {
    		openInBrowser(url, null);
    	}
    }  
    
    /**
     * Tells the open listener, then hands the URL to ImageDownloader with an ImageSaveHandler that
     * holds this controller and the bundle; what happens to the URL next is decided there.
     */
    public void openInBrowser(String url, Bundle dataBundle) {
    	if(URLUtil.isValidUrl(url)) {
    		if(getWebView().getOnOpenListener() != null){
				getWebView().getOnOpenListener().onOpen();
			}
    		new ImageDownloader(new ImageSaveHandler(this, dataBundle)).download(url);
    	}
    }    
    
    /**
     * mraid.createCalendarEvent
     */    
    @Override
    public void createCalendarEvent(JSONObject parameters) {
        Date startDate;
        Date endDate;
        
        // The pattern needs an RFC 822 offset, such as +0900, after the minutes. The time zone
        // reported to the calendar is the formatter's default zone.
        SimpleDateFormat iso8601 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ", getWebView().getResources().getConfiguration().locale);
        TimeZone tz = iso8601.getTimeZone();
        
        // A missing or unparsable start or end makes both fall back to now and now plus one hour,
        // even when the other value was valid.
        try {
			String startDateStr = parameters.getString("start");
			String endDateStr = parameters.getString("end");
			
			startDate = (startDateStr != null) ? iso8601.parse(startDateStr) : new Date();
			endDate = (endDateStr != null) ? iso8601.parse(endDateStr) : startDate;
		} catch (Exception e) {
			// fall back
			startDate = new Date();
			endDate = new Date(startDate.getTime() + (1000 * 60 * 60)); // +1hr
		}
		
		try {
			// Writes the dates back into the parameters as epoch milliseconds, which are then read
			// back as longs for the intent extras.
			parameters.put("start", startDate.getTime());
			parameters.put("end", endDate.getTime());
			parameters.put("timezone", tz.getDisplayName());
		} catch(JSONException e) {}

        // Opens the calendar editor with description mapped to title, summary to description and
        // location to eventLocation. startActivity is outside any try, so a failure to launch
        // reaches the caller.
        Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.setData(Uri.parse("content://com.android.calendar"));
        intent.setType("vnd.android.cursor.item/event");
        intent.putExtra("hasAlarm", 1);
        
        try {
        	if (parameters.has("description")) {
        		intent.putExtra("title", parameters.getString("description"));
        	}
        	if (parameters.has("summary")) {
        		intent.putExtra("description", parameters.getString("summary"));
        	}
        	if (parameters.has("location")) {
        		intent.putExtra("eventLocation", parameters.getString("location"));
        	}
        	intent.putExtra("beginTime", parameters.getLong("start"));
        	intent.putExtra("endTime", parameters.getLong("end"));
        } catch(JSONException e) {}
        
        if(getWebView().getOnOpenListener() != null){
			getWebView().getOnOpenListener().onOpen();
		}
        
        getContext().startActivity(intent);
    }
    
    /**
     *  mraid.playVideo
     */
    @Override
    public void playVideo(String url) {
    	if(URLUtil.isValidUrl(url)){
    		if(getWebView().getOnOpenListener()!= null){
			getWebView().getOnOpenListener().onOpen();
		}
    		
    	    try {
    	    	Intent i   = new Intent(Intent.ACTION_VIEW);
    	        if (i != null) {
    	            i.setDataAndType(Uri.parse(url),"video/*");
    	            PendingIntent pi   = PendingIntent.getActivity(getContext(), 0, i, 0);
    	            
    	            	try {
    					pi.send();
    				} catch (PendingIntent.CanceledException ce) {
    					return;
    				}
				}
    		 }catch (ActivityNotFoundException ex) {
			 
	             Toast.makeText(this.getContext(), "This device cannot handle video uri.", Toast.LENGTH_SHORT).show();
	          }catch(Throwable ex){
	        	  
	          }
    	}
    }    
    


    /**
     * Puts an empty FrameLayout with CONTAINER_ID at the ad's index in its parent, sized to the
     * ad's measured height. It records that index and the parent's height for restoreLayout, then
     * detaches the ad. Errors, such as a null layout on the parent, are swallowed.
     */
    private void replaceWithPlaceholder() {    
        try {
        	ViewGroup parent = (ViewGroup) getWebView().getParent();
        	if (parent != null) {
        		// create placeholder view to take ad's place in ad container
        		ViewGroup.LayoutParams layout = parent.getLayoutParams();
        		FrameLayout container = new FrameLayout(getContext());
        		container.setId(CONTAINER_ID);
        		
        		// replace ad view with placeholder
        		int i = 0, size = parent.getChildCount();
        		for (; i < size; i++) {
        			if (parent.getChildAt(i) == getWebView())
        				break;
        		}
        		
        		placeholderIndex = i;
        		placeholderHeight = parent.getHeight();
        		// Sets the parent's layout height to the ad's height, so the slot keeps its size
        		// while the ad is moved away.
        		layout.height = getWebView().getMeasuredHeight();
        		
        		parent.addView(container, placeholderIndex, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, getWebView().getMeasuredHeight()));
        		parent.removeView(getWebView());
        		
        		if(getWebView().getViewController().getState().isResized()){
        			getWebView().getViewController().clone();
        		}
        	}    	
        }catch(Exception e){}
    }
    
    /**
     * An interstitial is re-sized in place through its own layout params, and the method returns
     * false. Otherwise it builds or reuses the stack content frame, root RelativeLayout, optional
     * overlay, wrapper FrameLayout and view, after first leaving a placeholder when coming from
     * DEFAULT. It throws when either view is null or no content frame exists.
     */
    protected boolean placeView(View view, boolean addOverlay, RelativeLayout.LayoutParams layoutParams)throws Exception {
    	
    	if ((getWebView() == null) || view == null) {
    		throw new Exception("Cannot initialize mraid content view");
    	}    	
    	
    	boolean force = false;
    	if (getPlacementType().isInterstitial()) {
    		// expanded layer는 webView를 이용하므로 LayoutParams을 이용해 조작할 수 없음.
    		if (view.getLayoutParams() == null) {
    			view.setLayoutParams(layoutParams);
    		}
    		
    		view.getLayoutParams().width = layoutParams.width;
    		view.getLayoutParams().height = layoutParams.height;
    		
    		view.requestLayout();
    		
    		// Posted so it runs after layout, when the web view's window location is known.
    		view.post(new Runnable() {
				@Override
				public void run() {
					//닫기 버튼 위치 동적 수정
					View root = getWebView().getRootView();
					if(root != null) {
						// The close button is found through the framework drawable id that
						// addCloseButton gives it as its view id.
						ImageButton closeButton = (ImageButton)root.findViewById(android.R.drawable.ic_menu_close_clear_cancel);
						if(closeButton != null) {
							int leftMargin = 0;
							int topMargin = 0;
							int measuredSize = 0;
							RelativeLayout.LayoutParams layoutParams;
							int[] location = new int[2];
							
							getWebView().getLocationInWindow(location);
							measuredSize = dipToPx(CLOSE_BUTTON_SIZE);
							layoutParams = new RelativeLayout.LayoutParams(measuredSize, measuredSize);
							
							// Places the button at the web view's top-right corner inside it. For
							// example, with x 40, width 640 and a 100 px button, left becomes 580.
							leftMargin = location[0] + getWebView().getLayoutParams().width - measuredSize;
							topMargin = location[1];
							layoutParams.leftMargin = leftMargin;
							layoutParams.topMargin = topMargin;
					        closeButton.setLayoutParams(layoutParams);
					        closeButton.requestLayout();
						}
					}
				}
			});
    		
    		
    	} else {
            try {
            	if (expandContainer == null) {
					// Looked up once, then cached until restoreLayout clears it.
					expandContainer = (FrameLayout)getWebView().getRootView().findViewById(android.R.id.content);
					if (expandContainer == null) {
						throw new Exception("Cannot initialize mraid content view");
					}
            	}
            	// The moved view takes WEB_VIEW_ID so that later calls, updateExpandedSize and
            	// restoreLayout can find it.
            	view.setId(WEB_VIEW_ID);
            }catch(Exception e){
            	throw e;
            }


	        // Only from DEFAULT, so an ad that is already resized or expanded does not get a
	        // second placeholder.
	        if (getState().isDefault()) {
	            replaceWithPlaceholder();
	        }
	        

	        RelativeLayout rootLayout = (RelativeLayout) expandContainer.findViewById(ROOT_LAYOUT_ID);
	        FrameLayout wrapperLayout = (FrameLayout) expandContainer.findViewById(WRAPPER_LAYOUT_ID);    
	        View clicker = expandContainer.findViewById(OVERLAY_VIEW_ID);

	        
	        if (rootLayout == null) {
	            rootLayout = new RelativeLayout(getContext());
	            rootLayout.setId(ROOT_LAYOUT_ID);
	        }
	        
	        // The overlay is added at most once and stays until restoreLayout clears the root,
	        // even if a later call passes false.
	        if (addOverlay && clicker == null) {
	        	rootLayout.addView(createOverlay(getContext()), new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
	        }        
	        
	        if (wrapperLayout == null) {
	            wrapperLayout = new FrameLayout(getContext());
	            wrapperLayout.setId(WRAPPER_LAYOUT_ID);
	        }
	        
	        View contentView = wrapperLayout.findViewById(WEB_VIEW_ID);
	        // A different view already under WEB_VIEW_ID, such as the ad when a url-loaded view
	        // replaces it, is removed, and the result is forced to true.
	        if (contentView != null && !contentView.equals(view)) {
	        	wrapperLayout.removeView(contentView);
	        	contentView = null;
	        	force = true;
	        }
	        
	        if (contentView == null) {
	        	wrapperLayout.addView(view, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
	        }
	        
	        // The wrapper is detached so it can be added again below and brought in front of the
	        // overlay. Adding a view that still has a parent throws IllegalStateException.
	        if (rootLayout.findViewById(WRAPPER_LAYOUT_ID) != null) {
	        	rootLayout.removeView(wrapperLayout);
	        }
	        
	        // These are the params from before this call. On first placement they are null and
	        // force the result to true; a second resize to the same 640x100 returns false.
	        RelativeLayout.LayoutParams currentLayout = (RelativeLayout.LayoutParams) wrapperLayout.getLayoutParams();
	        // A change in either width or height forces a refresh, so the caller relays the new size.
	        if ((currentLayout == null) || ((currentLayout.width != layoutParams.width) || (currentLayout.height != layoutParams.height))) {
	        	force = true;
	        }        
	        
	        wrapperLayout.setLayoutParams(layoutParams);
	        wrapperLayout.measure(layoutParams.width, layoutParams.height);
	        wrapperLayout.requestLayout();
	        wrapperLayout.postInvalidate();
	        
	        if (!getPlacementType().isInterstitial()) {
	            attachBackKeyListener(view);
	        }
	        
	        rootLayout.addView(wrapperLayout);
	        rootLayout.bringChildToFront(wrapperLayout);
	        
	        rootLayout.requestLayout();
	        rootLayout.postInvalidate();
	        
	        // Focus lets the view receive the key events that the back-key listener handles.
	        view.requestFocus();

	        // The root is attached to the content frame only once, with a transparent frame
	        // background.
	        if (expandContainer.findViewById(ROOT_LAYOUT_ID) == null) {
		        expandContainer.addView(rootLayout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		        expandContainer.setBackgroundColor(Color.TRANSPARENT);
	        }	
    	}

        return force;
    }
    
    /**
     * expand layer click 이벤트 처리
     */ 
    @SuppressLint("ClickableViewAccessibility")
	private View createOverlay(Context context) {
        View overlay = new View(context);
        overlay.setId(OVERLAY_VIEW_ID);
        overlay.setBackgroundColor(Color.argb(0xB0, 0x00, 0x00, 0x00));    
        overlay.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
        return overlay;
    }
    
    /**
     * close button renewal
     */    
    private void addCloseButton(boolean isVisible, int gravity, boolean isResize) {
    	// Does nothing until placeView has created the wrapper. Each call removes the current
    	// button, then adds the single reused instance again with a transparent background and a
    	// click that closes through this web view's controller.
    	if(expandContainer != null){
	        FrameLayout wrapperLayout = (FrameLayout)expandContainer.findViewById(WRAPPER_LAYOUT_ID);
	        if(wrapperLayout != null){
	            removeCloseButton();
	            
	            if(closeButton == null) {
	            	closeButton = new ImageButton(getContext());
	            	// The framework drawable id doubles as the view id; placeView and
	            	// removeCloseButton search for this same id.
	            	closeButton.setId(android.R.drawable.ic_menu_close_clear_cancel);
	            	closeButton.setContentDescription("\uad11\uace0 \ub2eb\uae30");
	            }
	            
	            
	            closeButton.setBackgroundDrawable(null);
	            closeButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						getWebView().getViewController().close();
					}
				});
	            
	            // A hidden button gets a null bitmap but stays clickable.
	            if (isVisible) {
	            	closeButton.setImageBitmap(ImageResource.CLOSE_BUTTON.getBitmap(getContext()));
	            } else { 
	            	closeButton.setImageBitmap(null);
	            }
	            
	            int closeButtonSize = dipToPx(CLOSE_BUTTON_SIZE);
	            int padding = dipToPx(11);
	
	            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(closeButtonSize, closeButtonSize);
	            
	            // For resize, margins from the wrapper's top-left place the button inside the
	            // wrapper with an 11 dip inset. At density 2 with a 640 px wrapper, the 100 px
	            // button gets a left margin of 518 for TOP|RIGHT; BOTTOM|RIGHT has no inset. Other
	            // callers rely on FrameLayout gravity instead.
	            if (isResize) {
	            	
	            	RelativeLayout.LayoutParams current = (RelativeLayout.LayoutParams)wrapperLayout.getLayoutParams();
	                switch (gravity) {
	                case Gravity.TOP | Gravity.LEFT:
	                    layoutParams.leftMargin = padding;
	                    layoutParams.topMargin = padding;
	                    break;
	                case Gravity.TOP | Gravity.CENTER_HORIZONTAL:
	                    layoutParams.leftMargin = (current.width - closeButtonSize)/2;
	                    layoutParams.topMargin = padding;
	                    break;
	                case Gravity.TOP | Gravity.RIGHT:
	                    layoutParams.leftMargin = current.width - closeButtonSize - padding;
	                    layoutParams.topMargin = padding;
	                    break;
	                case Gravity.BOTTOM | Gravity.LEFT:
	                    layoutParams.leftMargin = padding;
	                    layoutParams.topMargin = current.height - closeButtonSize - padding;
	                    break;
	                case Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL:
	                    layoutParams.leftMargin = (current.width - closeButtonSize)/2;
	                    layoutParams.topMargin = current.height - closeButtonSize - padding;
	                    break;
	                case Gravity.CENTER:
	                    layoutParams.leftMargin = (current.width - closeButtonSize)/2;
	                    layoutParams.topMargin = (current.height - closeButtonSize)/2;
	                    break;
	                case Gravity.BOTTOM | Gravity.RIGHT:
	                    layoutParams.leftMargin = current.width - closeButtonSize;
	                    layoutParams.topMargin = current.height - closeButtonSize;
	                    break;
	                default:
	                    break;
	                }
	                layoutParams.gravity = Gravity.TOP;
	            } else {
	                layoutParams.gravity = gravity;    
	            }
	            wrapperLayout.addView(closeButton, layoutParams);
	        }    	
    	}
    }
    
    /**
     * close button hide
     */    
    private void removeCloseButton() {
    	// Failures are ignored, so callers can use this whether or not a button exists.
    	if(expandContainer != null){
	    	try{
				FrameLayout wrapperLayout = (FrameLayout)expandContainer.findViewById(WRAPPER_LAYOUT_ID);
				if(wrapperLayout != null){
					View view = wrapperLayout.findViewById(android.R.drawable.ic_menu_close_clear_cancel);
					if (view != null) {
						wrapperLayout.removeView(view);
					}
				}
			}catch(Exception e){}
    	}
    }    
    
    /**
     * layer back key event handler
     */
    private void attachBackKeyListener(View v){
    	// Set on the moved view. The instance field is filled from the view that receives the key,
    	// when that view is an MraidWebView.
    	v.setOnKeyListener(new OnKeyListener() {
    		MraidWebView webView = null;
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean result = false;
            	
            	if(v == null){
            		return true;
            	}
            	
            	if(v instanceof MraidWebView){
            		webView = (MraidWebView)v;
            	}
            	
            	switch (keyCode) {
            	// The back key is consumed only while resized or expanded, where it closes the ad;
            	// otherwise it goes on to the activity.
            	case KeyEvent.KEYCODE_BACK:
            		try{
	            		if(getWebView().getViewController().getState().isExpanded()
	            				|| getWebView().getViewController().getState().isResized()){
	        				// A page still loading, with progress below 100, is stopped before the
	        				// close.
	        				if(webView.getProgress() != 100){
	        					webView.stopLoading();
	        					close();
	        				}else{
	        					close();
	        				}
	        				result = true;
	            		}
            		}catch(Exception e){
            			ReportConfig.getInstance().report(e);
            		}
            		
        			break;
            	}
				return result;
			}
		});
    }

    /**
     * Undoes placeView. It removes the close button, empties the wrapper and root, destroys an
     * expanded view that is not this web view, removes the root and forgets the content frame. It
     * then swaps the placeholder back for the ad at placeholderIndex with MATCH_PARENT params and
     * restores the parent's height. A failure is reported and skips the remaining steps.
     */
    protected void restoreLayout() {
        try {
	    	if(expandContainer != null){
		        FrameLayout wrapperLayout = (FrameLayout) expandContainer.findViewById(WRAPPER_LAYOUT_ID);
		        RelativeLayout rootLayout = (RelativeLayout) expandContainer.findViewById(ROOT_LAYOUT_ID);
		        
		        FrameLayout container  = (FrameLayout) expandContainer.findViewById(CONTAINER_ID);
		        
		        MraidWebView expandWebView = (MraidWebView) expandContainer.findViewById(WEB_VIEW_ID);
		    	
		        // 닫기 버튼 제거	
		        removeCloseButton();
		        
		        if (wrapperLayout != null) {
		            wrapperLayout.removeAllViews();
		        }
		
		        if (rootLayout != null) {
		            rootLayout.removeAllViews();
		            
		            if(!expandWebView.equals(getWebView())){
		            	expandWebView.destroy();
		            }
		            
		            expandContainer.removeView(rootLayout);
		        }
		
		        expandContainer = null;
		
		        if (container != null) {
		            ViewGroup parent = (ViewGroup) container.getParent();
		            ViewGroup.LayoutParams parentLayoutParams = parent.getLayoutParams();
		
		            // container 자리에 webView 복원
		            parent.removeView(container);
		            parent.addView(getWebView(), placeholderIndex, new ViewGroup.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		            
		            // 부모 view의 높이를 원래대로 복원
		            parentLayoutParams.height = placeholderHeight;
		            
		            // 변경된 뷰의 다시 그리기
		            getWebView().requestLayout();
		            getWebView().invalidate();
		                        
		            parent.requestLayout();
		            parent.invalidate();
		        }
	    	}
        } catch(Exception e) {
			ReportConfig.getInstance().report(e);
        }
    }

    /**
     * With honorsRequest, the web view's angle 0, 90, -90 or 180 maps to portrait, landscape,
     * reverse landscape or reverse portrait; any other value is passed on as it is.
     * forceOrientation then switches the axis, so 90 with "portrait" requests PORTRAIT. Without
     * honorsRequest, originalOrientation is restored, and -1 equals
     * SCREEN_ORIENTATION_UNSPECIFIED.
     */
    public void applyOrientation(boolean honorsRequest) {    
        Context context = getContext();

        try {  
            // A non-Activity context fails this cast. The failure is logged, and neither the
            // orientation nor the observer changes.
            Activity activity = (Activity)context;
            
            if (honorsRequest) {
            	
            	int convertOrientation = getWebView().getOrientation();
            	
            	switch(convertOrientation){
            	case 90:
            		convertOrientation = ORIENTATION_LANDSCAPE;
            		break;
            	case -90:
            		convertOrientation = ORIENTATION_REVERSE_LANDSCAPE;
            		break;
            	case 180:
            		convertOrientation = ORIENTATION_REVERSE_PORTRAIT;
            		break;
            	case 0:
            		convertOrientation = ORIENTATION_PORTRAIT;
            		break;
            	}
            	
            	if (forceOrientation.equalsIgnoreCase("portrait")) {
            		if(convertOrientation == ORIENTATION_LANDSCAPE || convertOrientation == ORIENTATION_REVERSE_LANDSCAPE){
            			convertOrientation = ORIENTATION_PORTRAIT;
            		}
                } else if (forceOrientation.equalsIgnoreCase("landscape")) {
                	if(convertOrientation == ORIENTATION_PORTRAIT || convertOrientation == ORIENTATION_REVERSE_PORTRAIT){
                		convertOrientation = ORIENTATION_LANDSCAPE;
                	}
                } 
            	
            	// The orientation is requested first, then unlocked when changes are allowed and no
            	// orientation is forced, so a forced orientation stays.
            	activity.setRequestedOrientation(convertOrientation);
            	if(allowOrientationChange && forceOrientation.equalsIgnoreCase("none")) {
            		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            	}
            } else {
            	activity.setRequestedOrientation(originalOrientation);
            }
            // The observer is given the web view's current angle after the request has been made.
            if (orientationListener != null) {
            	orientationListener.onOrientationChanged(getWebView().getOrientation());
            }
        } catch (ClassCastException e) {
        	// Activity context가 아님
        	AdCommon.debug(LOG_TAG, "Unable to modify device orientation.", e);
        }
    }
    
}
