/*
 * Connects an MRAID 2.0 ad running in a web view to the host app's ad view. Calls from the ad's
 * JavaScript arrive on the nested bridge, which is wrapped in a JsBridgeGuard and injected under a
 * fixed name. Each bridge method finds the controller through a weak reference and checks the
 * current view state and placement type. It then changes state, resizes or expands the ad view, or
 * opens outside content. Results go back to the ad by loading "javascript:" URLs that call
 * mraid.notify*EventListeners, and to the host through weakly held listeners and callbacks posted
 * to the main thread.
 */
package com.garrotor.advert.internal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.FloatRange;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewParent;
import android.webkit.JavascriptInterface;

import com.garrotor.advert.AdView;
import com.garrotor.advert.MRAIDListener;
import com.garrotor.advert.MRAIDState;
import com.garrotor.advert.VerveAdSDK;
import com.garrotor.advert.internal.click.ClickHandler;
import com.garrotor.advert.internal.click.ClickRouter;
import com.garrotor.advert.internal.click.DeepLinkClickHandler;
import com.garrotor.advert.internal.click.EmailClickHandler;
import com.garrotor.advert.internal.click.TelephoneClickHandler;
import com.garrotor.advert.internal.b.ActionSupport;
import com.garrotor.advert.internal.b.DialogHelper;
import com.garrotor.advert.internal.b.DownloadNotifier;
import com.garrotor.advert.internal.model.CalendarEvent;
import com.garrotor.advert.internal.model.ExpandProperties;
import com.garrotor.advert.internal.model.OrientationState;
import com.garrotor.advert.internal.model.ResizeArea;
import com.garrotor.advert.internal.model.ResizeOffset;
import com.garrotor.advert.internal.model.ResizeProperties;
import com.garrotor.advert.internal.model.StateListener;
import com.garrotor.advert.permissions.AndroidPermission;
import com.garrotor.advert.permissions.PermissionHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;

public class MraidController implements JsBridgeGuard.ReadyListener {

  /**
   * Display rectangle in pixels, filled by updateDimensions. Its left and top are subtracted from
   * window coordinates for inline ads that are not expanded, and its size becomes maxSize.
   */
  private Rect rootRect;
  /**
   * Created lazily by getExpandProperties with the screen size in dp. updateDimensions resets it
   * to the current screen size whenever the ad is not in an expanded state.
   */
  private ExpandProperties expandProperties;
  private ResizeProperties resizeProperties;
  /**
   * Set asynchronously on the ad view's UI queue by updateDefaultPosition. It stays null until
   * that post runs, and the bridge reports an error while it is null.
   */
  private ResizeOffset defaultPosition;
  /**
   * maxSize comes from the display rectangle and screenSize from the screen point, both in dp.
   * Both stay null until updateDimensions runs with a live ad view.
   */
  private ResizeArea maxSize;
  private ResizeArea screenSize;
  private OrientationState orientationProperties;
  /**
   * Views and listeners are held weakly so the controller does not keep them alive. Each use calls
   * get() and skips the work when it returns null.
   */
  private WeakReference<AdView> adView = new WeakReference<AdView>(null);
  private WeakReference<StateListener> orientationListener = new WeakReference<StateListener>(null);
  private WeakReference<ViewCallback> viewCallback = new WeakReference<ViewCallback>(null);
  private WeakReference<MRAIDListener> listener = new WeakReference<MRAIDListener>(null);
  private WeakReference<CloseListener> closeListener = new WeakReference<CloseListener>(null);
  /**
   * Written by the bridge's useCustomClose and read through isCustomClose and
   * notifyCustomCloseChanged.
   */
  private boolean customClose = false;
  private final PlacementType placementType;
  private final ActionSupport features;
  /**
   * The guard-wrapped bridge. closeAd and injectBridge both go through this wrapper rather than
   * through the inner bridge.
   */
  private final com.garrotor.advert.MraidBridge bridge;
  /**
   * Starts as LOADING and changes through setState or changeState. The bridge also reads it
   * directly, without the controller's lock.
   */
  private ViewState state;
  private VerveWebView webView;
  private boolean destroyed = false;
  /**
   * Last viewability sent to the ad. setViewable only sends an event when this value flips.
   */
  private boolean viewable;
  /**
   * Keeps each running download's callback referenced until that callback reports success or
   * failure.
   */
  private List<DownloadNotifier.DownloadCallback> listeners;
  /**
   * Non-null only while a storage permission result is awaited, on Android M and later.
   */
  private PermissionReceiver permissionReceiver;
  /**
   * One-shot flag for notifyCloseOnce. Once it is set, this controller never calls the close
   * listener again.
   */
  private boolean closeNotified = false;

  /**
   * Starts in LOADING and not viewable. features is built from the ad view's context, so adView
   * must not be null. The inner bridge gets a weak reference to this controller, the guard wraps
   * it, and this controller becomes the guard's ready listener before the guard is kept as the
   * bridge.
   */
  public MraidController(PlacementType placementType, AdView adView, VerveWebView webView) {
    this.placementType = placementType;
    this.adView = new WeakReference<AdView>(adView);
    this.webView = webView;
    state = ViewState.LOADING;
    viewable = false;
    features = new ActionSupport(adView.getContext(), adView.isHardwareAccelerationEnabled());
    JsBridgeGuard guardBridge = new JsBridgeGuard(new MraidBridge(this));
    guardBridge.setReadyListener(this);
    bridge = guardBridge;
    initOrientation();
  }

  /**
   * Uses the web view's context, so it follows whichever web view setWebView last installed.
   */
  private Context getContext() {
    return webView.getContext();
  }

  public void setWebView(VerveWebView webView) {
    this.webView = webView;
  }

  public VerveWebView getWebView() {
    return this.webView;
  }

  /**
   * Default orientation allows changes and forces none. The ad can replace it through
   * setOrientationProperties.
   */
  private void initOrientation() {
    this.orientationProperties =
        new OrientationState(true, OrientationState.ForcedOrientation.NONE);
  }

  /**
   * Registers at most one receiver at a time. Below Android M this does nothing.
   */
  private void registerPermissionReceiver() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && permissionReceiver == null) {
      permissionReceiver = new PermissionReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          // Missing extras read as code 0 and not granted, so no download starts for them.
          int requestCode =
              intent.getIntExtra("RequestPermissionActivity.BroadCast.RequestCode", 0);
          boolean result =
              intent.getBooleanExtra("RequestPermissionActivity.BroadCast.Result", false);
          // 60002 is the request code of the storage permission request made in storePicture
          if (requestCode == 60002 && result) {
            // pendingUri is the image URI that storePicture placed on the receiver before asking
            // for the permission.
            launchDownload(pendingUri);
          }
          // The receiver is removed after the first broadcast, whatever its code or result. A
          // later permission result needs a new registration.
          unregisterPermissionReceiver();
        }
      };
      // Registered through the application context's LocalBroadcastManager, so only broadcasts
      // sent inside this app process reach it.
      LocalBroadcastManager.getInstance(getContext().getApplicationContext()).registerReceiver(
          permissionReceiver,
          new IntentFilter("RequestPermissionActivity.Broadcast")
      );
    }
  }

  private void unregisterPermissionReceiver() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && permissionReceiver != null) {
      LocalBroadcastManager.getInstance(getContext().getApplicationContext())
          .unregisterReceiver(permissionReceiver);
      permissionReceiver = null;
    }
  }

  @SuppressLint("AddJavascriptInterface")
  public void injectBridge(VerveWebView webView) {
    // Exposes the guard-wrapped bridge to the page's JavaScript as the global object
    // inova_android_mraid. This must happen before the ad's script uses the bridge.
    webView.addJavascriptInterface(bridge, "inova_android_mraid");
  }

  /**
   * Only stores the state and tells LoadBlocker whether it is one of the two expanded states. No
   * event reaches the ad; changeState adds that.
   */
  public synchronized void setState(ViewState state) {
    this.state = state;
    boolean expanded = state == ViewState.EXPANDED;
    LoadBlocker.check(expanded | state == ViewState.EXPANDED_WEBVIEW_LOADING);
  }

  /**
   * Goes through the bridge's close, so the same state and placement checks apply as when the ad
   * closes itself.
   */
  public void closeAd() {
    bridge.close();
  }

  boolean isDestroyed() {
    return destroyed;
  }

  public void markNotViewable() {
    setViewable(false);
  }

  public void markDestroyed() {
    this.destroyed = true;
  }

  /**
   * Posted to the main thread because bridge callbacks, such as the click listener in open, may
   * run on another thread.
   */
  private void notifyLeaveApplication() {
    runOnMainThread(new Runnable() {
      @Override
      public void run() {
        AdView view = adView.get();
        if (view != null) {
          view.onLeaveApplication();
        }
      }
    });
  }

  /**
   * Both expanded states map to EXPANDED for the host. WEBVIEW_DESTROYED falls through to LOADING.
   */
  private MRAIDState toMraidState(ViewState viewState) {
    MRAIDState state;
    switch (viewState) {
      case DEFAULT:
        state = MRAIDState.DEFAULT;
        break;
      case EXPANDED:
      case EXPANDED_WEBVIEW_LOADING:
        state = MRAIDState.EXPANDED;
        break;
      case HIDDEN:
        state = MRAIDState.HIDDEN;
        break;
      case RESIZED:
        state = MRAIDState.RESIZED;
        break;
      default:
        state = MRAIDState.LOADING;
        break;
    }
    return state;
  }

  /**
   * The web view is checked when the post runs, not when it is queued, so a script queued before
   * the view is destroyed is dropped.
   */
  private void runJavascript(final String script) {
    runOnMainThread(new Runnable() {
      @Override
      public void run() {
        if ((webView != null) && !webView.isDestroyed()) {
          webView.loadUrl("javascript:" + script);
        }
      }
    });
  }

  /**
   * Always posts, even when already on the main thread, so the work runs later. All posts share
   * the main looper, so scripts run in the order they were queued.
   */
  private void runOnMainThread(Runnable runnable) {
    Handler handler = new Handler(Looper.getMainLooper());
    handler.post(runnable);
  }

  /**
   * Dimensions are refreshed first so the size getters have data when the ready event fires. The
   * default position is posted to the ad view and may arrive after the ready event.
   */
  void notifyReady() {
    updateDimensions();
    updateDefaultPosition();
    runJavascript("mraid.notifyReadyEventListeners();");
  }

  public void notifyError(String message, String action) {
    // Both arguments are escaped because they can carry exception messages or other text that
    // contains quotes.
    runJavascript(String.format("mraid.notifyErrorEventListeners('%s','%s');",
        escapeJsString(message), escapeJsString(action)));
  }

  // encodes text for use inside a single-quoted JavaScript string literal
  private static String escapeJsString(String value) {
    // A null value becomes the text "null".
    String text = String.valueOf(value);
    StringBuilder builder = new StringBuilder(text.length());
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
          || c == ' ' || c == '.' || c == ',' || c == ':' || c == '_' || c == '-') {
        builder.append(c);
      } else {
        builder.append(String.format(Locale.US, "\\u%04x", (int) c));
      }
    }
    return builder.toString();
  }

  private void notifyStateChange(final ViewState state) {
    // The ad receives stateName, where EXPANDED_WEBVIEW_LOADING is "loading". The host listener
    // receives toMraidState, where the same state is EXPANDED.
    runJavascript(String.format("mraid.notifyStateChangeEventListeners('%s');", stateName(state)));
    final MRAIDListener listener = this.listener.get();
    if (listener != null) {
      runOnMainThread(new Runnable() {
        @Override
        public void run() {
          listener.onStateChange(toMraidState(state));
        }
      });
    }
  }

  private void notifyViewableChange(boolean newViewable) {
    // %b writes true or false, which is a valid JavaScript boolean literal.
    runJavascript(String.format("mraid.notifyViewableChangeEventListeners(%b);", newViewable));
  }

  /**
   * Takes pixels and sends dp to the ad. When no context can be found, the event is skipped.
   */
  public void notifySizeChange(int width, int height) {
    Context context = findContext();
    if (context != null) {
      width = AdUtils.pxToDp(context, width);
      height = AdUtils.pxToDp(context, height);
      // Locale.US keeps the formatted numbers in ASCII digits inside the script.
      runJavascript(String.format(Locale.US, "mraid.notifySizeChangeEventListeners(%d,%d);", width,
          height));
    }
  }

  /**
   * Order matters. The state is stored first so that updateViewableState judges viewability for
   * the new state, and the ad learns of the state change before any viewable change.
   */
  synchronized void changeState(ViewState newState) {
    setState(newState);
    notifyStateChange(newState);
    updateViewableState();
  }

  /**
   * EXPANDED_WEBVIEW_LOADING and WEBVIEW_DESTROYED both fall through to "loading".
   */
  private String stateName(ViewState state) {
    String result;
    switch (state) {
      case DEFAULT:
        result = "default";
        break;
      case EXPANDED:
        result = "expanded";
        break;
      case HIDDEN:
        result = "hidden";
        break;
      case RESIZED:
        result = "resized";
        break;
      default:
        result = "loading";
        break;
    }
    return result;
  }

  WeakReference<AdView> getAdView() {
    return adView;
  }

  public void setViewCallback(ViewCallback viewCallback) {
    this.viewCallback = new WeakReference<ViewCallback>(viewCallback);
  }

  public ViewCallback getViewCallback() {
    return viewCallback == null ? null : viewCallback.get();
  }

  public void setListener(MRAIDListener listener) {
    this.listener = new WeakReference<MRAIDListener>(listener);
  }

  public void setCloseListener(CloseListener closeListener) {
    this.closeListener = new WeakReference<CloseListener>(closeListener);
  }

  /**
   * Both the view callback and the ad view are told, in that order, within one main-thread task.
   */
  private void notifyClose() {
    runOnMainThread(new Runnable() {
      @Override
      public void run() {
        ViewCallback _viewCallback = viewCallback.get();
        if (_viewCallback != null) {
          _viewCallback.onClose();
        }

        AdView _adView = adView.get();
        if (_adView != null) {
          _adView.onMraidClose();
        }
      }
    });
  }

  private void notifyCustomCloseChanged() {
    final ViewCallback callback = viewCallback.get();
    if (callback != null) {
      runOnMainThread(new Runnable() {
        @Override
        public void run() {
          callback.onCustomCloseChanged(customClose);
        }
      });
    }
  }

  /**
   * Any visibility other than VISIBLE makes the ad not viewable at once. Becoming visible
   * recomputes viewability from the state.
   */
  public void onVisibilityChanged(int visibility) {
    if (visibility != View.VISIBLE) {
      setViewable(false);
    } else {
      updateViewableState();
    }
  }

  /**
   * RESIZED and both expanded states count as viewable, and HIDDEN counts as not viewable. In
   * DEFAULT the ad view must show at least half its area. LOADING and WEBVIEW_DESTROYED leave the
   * flag unchanged.
   */
  private void updateViewableState() {
    if (state == ViewState.RESIZED) {
      setViewable(true);
    } else if (state == ViewState.HIDDEN) {
      setViewable(false);
    } else if ((state == ViewState.EXPANDED)
        || (state == ViewState.EXPANDED_WEBVIEW_LOADING)) {
      setViewable(true);
    } else {
      AdView view = adView.get();

      // check for state default, because for example in LOADING state, state detection must not
      // modify the current viewable state
      if ((state == ViewState.DEFAULT) && (view != null)) {
        setViewable(isVisibleEnough(view, 0.5f));
      }
    }
  }

  // true when the visible part of the view covers at least the given ratio of its area
  private boolean isVisibleEnough(AdView view, @FloatRange(from = 0.0, to = 1.0) float ratio) {
    // Example: a 320x50 ad needs 320*50*0.5 = 8000 visible pixels. A visible rect of 320x30 = 9600
    // passes, and 320x20 = 6400 fails. If getLocalVisibleRect reports no visible part, the result
    // is false.
    boolean visible = false;
    Rect rect = new Rect();
    if (view.getLocalVisibleRect(rect)) {
      int width = rect.width();
      if (rect.height() * width >= view.getWidth() * view.getHeight() * ratio) {
        visible = true;
      }
    }
    return visible;
  }

  /**
   * Repeated calls with the same value send nothing to the ad.
   */
  private void setViewable(boolean viewable) {
    if (this.viewable != viewable) {
      this.viewable = viewable;
      notifyViewableChange(this.viewable);
    }
  }

  public synchronized ViewState getState() {
    return state;
  }

  public synchronized boolean isCustomClose() {
    return customClose;
  }

  public ActionSupport getFeatures() {
    return features;
  }

  /**
   * Prefers the view callback's context. Otherwise it uses the context of the ad view's parent,
   * cast to View. An ad view with no parent gives null.
   */
  @Nullable
  private Context findContext() {
    ViewCallback viewCallback = this.viewCallback.get();
    Context result = null;
    if (viewCallback != null) {
      result = viewCallback.getViewContext();
      if (result != null) {
        return result;
      }
    }
    AdView adView = this.adView.get();
    if (adView != null) {
      ViewParent parent = adView.getParent();
      if (parent != null) {
        result = ((View) parent).getContext();
      }
    }
    return result;
  }

  /**
   * Ignored while LOADING. In DEFAULT, and always for interstitial and splash ads, the given size
   * is sent. For an inline ad that is expanded or resized, the web view's own size is sent
   * instead.
   */
  public synchronized void updateSize(int newWidth, int newHeight) {
    if (state != ViewState.LOADING) {
      updateDimensions();
      if (state != ViewState.DEFAULT && placementType != PlacementType.INTERSTITIAL
          && placementType != PlacementType.SPLASH_AD) {
        notifySizeChange(webView.getWidth(), webView.getHeight());
      } else {
        notifySizeChange(newWidth, newHeight);
      }
    }
  }

  /**
   * Without a live ad view nothing changes, and earlier values stay in place.
   */
  private synchronized void updateDimensions() {
    AdView view = adView.get();
    if (view != null) {
      // The expand size follows the screen size while the ad is not expanded, so a later expand
      // uses the current screen.
      if (expandProperties != null && state != ViewState.EXPANDED
          && state != ViewState.EXPANDED_WEBVIEW_LOADING) {
        Point point = AdUtils.getScreenPoint(view.getContext());
        expandProperties.setWidth(AdUtils.pxToDp(view.getContext(), point.x));
        expandProperties.setHeight(AdUtils.pxToDp(view.getContext(), point.y));
        expandProperties.setSizeValid(true);
      }

      Context context = view.getContext();
      rootRect = AdUtils.getDisplayRect(context);
      maxSize = new ResizeArea(AdUtils.pxToDp(context, rootRect.right - rootRect.left),
          AdUtils.pxToDp(context, rootRect.bottom - rootRect.top));
      Point point = AdUtils.getScreenPoint(context);
      screenSize = new ResizeArea(AdUtils.pxToDp(context, point.x), AdUtils.pxToDp(context, point.y));
    }
  }

  /**
   * Does nothing until updateDimensions has set rootRect, because computePosition subtracts it.
   * The measurement runs on the ad view's UI queue.
   */
  synchronized void updateDefaultPosition() {
    if (rootRect != null) {
      final AdView view = adView.get();
      if (view != null) {
        view.post(new Runnable() {
          @Override
          public void run() {
            setDefaultPosition(computePosition(view));
          }
        });
      }
    }
  }

  /**
   * Recomputes the stored default position after a layout pass, so it follows the view when the
   * view moves.
   */
  public synchronized void onLayoutChanged() {
    updateDefaultPosition();
  }

  private synchronized void setDefaultPosition(ResizeOffset position) {
    this.defaultPosition = position;
  }

  @Nullable
  public synchronized Rect getRootRect() {
    return rootRect;
  }

  /**
   * While LOADING this sends an error to the ad and then throws. The bridge callers catch the
   * exception and send an error of their own as well.
   */
  synchronized ExpandProperties getExpandProperties() throws IllegalStateException {
    if (this.state == ViewState.LOADING) {
      notifyError("getExpandProperties called while state is still loading", "getExpandProperties");
      throw new IllegalStateException("Cannot be called while state == loading");
    }

    // The first call creates properties sized to the screen in dp, with null as the third
    // argument.
    if (this.expandProperties == null) {
      Context context = getContext();
      Point point = AdUtils.getScreenPoint(context);
      expandProperties =
          new ExpandProperties(AdUtils.pxToDp(context, point.x), AdUtils.pxToDp(context, point.y),
              null);
    }
    return this.expandProperties;
  }

  synchronized void setOrientationListener(WeakReference<StateListener> orientationListener) {
    this.orientationListener = orientationListener;
  }

  synchronized OrientationState getOrientationProperties() {
    return this.orientationProperties;
  }

  @Nullable
  public synchronized ResizeArea getMaxSize() {
    return maxSize;
  }

  public synchronized ResizeProperties getResizeProperties() {
    return this.resizeProperties;
  }

  /**
   * Measures the web view rather than the ad view, so in expanded or resized states it gives the
   * size actually shown.
   */
  synchronized ResizeOffset getCurrentPosition() {
    return computePosition(webView);
  }

  /**
   * Example: an inline ad in DEFAULT at window (0, 300) px, with rootRect top 75, gets y 225 px
   * before dp conversion. Interstitial, splash and expanded ads keep raw window coordinates. Width
   * and height are the view's own size in dp.
   */
  private ResizeOffset computePosition(View view) {
    int[] points = new int[2];
    view.getLocationInWindow(points);
    if ((placementType != PlacementType.SPLASH_AD)
        && (placementType != PlacementType.INTERSTITIAL)
        && (state != ViewState.EXPANDED)
        && (state != ViewState.EXPANDED_WEBVIEW_LOADING)) {
      points[0] -= rootRect.left;
      points[1] -= rootRect.top;
    }

    Context context = getContext();
    return new ResizeOffset(AdUtils.pxToDp(context, points[0]), AdUtils.pxToDp(context, points[1]),
        AdUtils.pxToDp(context, view.getWidth()), AdUtils.pxToDp(context, view.getHeight()));
  }

  public synchronized ResizeOffset getDefaultPosition() {
    return defaultPosition;
  }

  public synchronized PlacementType getPlacementType() {
    return this.placementType;
  }

  /**
   * The list is created on the first download.
   */
  private void addListener(DownloadNotifier.DownloadCallback listener) {
    if (this.listeners == null) {
      this.listeners = new ArrayList<DownloadNotifier.DownloadCallback>();
    }
    this.listeners.add(listener);
  }

  private void removeListener(DownloadNotifier.DownloadCallback listener) {
    if (this.listeners != null) {
      this.listeners.remove(listener);
    }
  }

  /**
   * The callback removes itself on either outcome, so the list only holds downloads that are still
   * running. DownloadNotifier gets the application context.
   */
  private void launchDownload(String url) {
    DownloadNotifier.DownloadCallback callback = new DownloadNotifier.DownloadCallback() {
      @Override
      public void onSuccess(String path) {
        removeListener(this);
      }

      @Override
      public void onFailure(String error) {
        removeListener(this);
      }
    };
    addListener(callback);
    new DownloadNotifier(callback, getContext().getApplicationContext(), url).start();
  }

  /**
   * Tells the host listener, on the main thread, which state the ad closed into.
   */
  private void notifyCloseListener(ViewState newState) {
    final MRAIDListener listener = this.listener.get();
    if (listener != null) {
      final ViewState finalState = newState;
      runOnMainThread(new Runnable() {
        @Override
        public void run() {
          listener.onClose(toMraidState(finalState));
        }
      });
    }
  }

  @Override
  public void onReady() {
    notifyCloseOnce();
  }

  void requestClose() {
    notifyCloseOnce();
  }

  /**
   * closeNotified makes the close listener run at most once, whichever of onReady and requestClose
   * comes first.
   */
  private void notifyCloseOnce() {
    if (!closeNotified) {
      closeNotified = true;
      CloseListener listener = closeListener.get();
      if (listener != null) {
        listener.onClosed();
      }
    }
  }

  public boolean isCloseNotified() {
    return closeNotified;
  }

  /**
   * EXPANDED_WEBVIEW_LOADING is treated like EXPANDED in every check here except stateName.
   */
  public static enum ViewState {
    LOADING, DEFAULT, EXPANDED, RESIZED, HIDDEN, EXPANDED_WEBVIEW_LOADING, WEBVIEW_DESTROYED
  }

  /**
   * Only INLINE ads can expand or resize. INTERSTITIAL and SPLASH_AD are both reported to the ad
   * as "interstitial".
   */
  public static enum PlacementType {
    INLINE, INTERSTITIAL, SPLASH_AD
  }

  /**
   * findContext tries getViewContext before it falls back to the ad view's parent.
   */
  public static interface ViewCallback {
    public void onCustomCloseChanged(boolean newState);

    public void onClose();

    public Context getViewContext();
  }

  /**
   * Each method reads the weak owner again and does nothing, or returns an empty or false value,
   * once the controller is gone. Methods lock the bridge object, not the controller.
   */
  private static class MraidBridge implements com.garrotor.advert.MraidBridge {

    /**
     * Weak so the JavaScript object held by the web view does not keep the controller alive.
     */
    private WeakReference<MraidController> owner;

    MraidBridge(MraidController bridge) {
      owner = new WeakReference<MraidController>(bridge);
    }

    @Nullable
    private MraidController getOwner() {
      return owner.get();
    }

    /**
     * Used by the ad to get current state of ad component
     * 
     * @return String
     */
    @Override
    @JavascriptInterface
    public synchronized String getState() {
      MraidController controller = getOwner();
      // Returns an empty string once the controller has been collected.
      return controller != null ? controller.stateName(controller.state) : "";
    }

    /**
     * Used by the ad to get the version of SDK supporting this ad. The returned version number is
     * always 2.0 because we currently support V2 of MRAID.
     * 
     * @return String
     */
    @Override
    @JavascriptInterface
    public String getVersion() {
      return "2.0";
    }

    /**
     * Used by the ad to get the placement type supported by the ad component.
     * 
     * @return String
     */
    @Override
    @JavascriptInterface
    public synchronized String getPlacementType() {
      MraidController controller = getOwner();
      // Any placement other than INLINE, including SPLASH_AD, is reported as "interstitial".
      return controller != null ? controller.placementType == PlacementType.INLINE ? "inline"
          : "interstitial" : "";
    }

    /**
     * Called from the ad to indicate the type of close button (custom vs SDK provided) it
     * provides.
     * 
     * @param state
     *          true means use custom close button, false means device should provide close button
     */
    @Override
    @JavascriptInterface
    public synchronized void useCustomClose(boolean state) {
      MraidController controller = getOwner();
      if (controller != null) {
        // The flag is set directly, and then the view callback is told the new value on the main
        // thread.
        controller.customClose = state;
        controller.notifyCustomCloseChanged();
      }
    }

    /**
     * Used from the ad to expand the ad so it shows in full screen.
     */
    @Override
    @JavascriptInterface
    public synchronized void expand() {
      // Expands without a URL to load.
      expand(null);
    }

    /**
     * Used from the ad to expand the ad so it shows in full screen.
     * 
     * @param url
     *          to load when showing the ad in full screen
     */
    @Override
    @JavascriptInterface
    public synchronized void expand(final String url) {
      final MraidController controller = getOwner();
      if (controller != null) {
        // The checks run inside the posted task, reading the state at that time, and the owner is
        // read again there because it may have been collected.
        controller.runOnMainThread(new Runnable() {

          @Override
          public void run() {
            MraidController controller = getOwner();
            if ((controller != null) && (controller.adView != null)
                && (controller.adView.get() != null)) {
              AdView view = controller.adView.get();
              ViewState state = controller.state;
              PlacementType type = controller.placementType;

              // Only DEFAULT, RESIZED and WEBVIEW_DESTROYED pass this check. Only inline ads
              // outside listing mode expand. The state becomes EXPANDED only when view.expand
              // returns true; otherwise the ad is told nothing.
              if ((state != ViewState.LOADING) && (state != ViewState.EXPANDED_WEBVIEW_LOADING)
                  && (state != ViewState.EXPANDED) && (state != ViewState.HIDDEN)) {

                if ((type != PlacementType.INTERSTITIAL) && (type != PlacementType.SPLASH_AD)) {
                  if (!view.isListingMode()) {
                    if (view.expand(url)) {
                      controller.changeState(ViewState.EXPANDED);
                    }
                  }
                }
              }
            }
          }
        });
      }
    }

    /**
     * Used from the ad to resize the ad to its set custom size
     */
    @Override
    @JavascriptInterface
    public synchronized void resize() {
      // Unlike expand, the checks run on the calling thread, and only the resize itself is posted.
      MraidController controller = getOwner();
      if ((controller != null) && (controller.adView != null)
          && (controller.adView.get() != null)) {
        final AdView adView = controller.adView.get();
        ViewState state = controller.state;
        PlacementType type = controller.placementType;
        // States that get past here include both expanded states; those are then rejected with an
        // error below. Resize properties must have been set first.
        if ((state != ViewState.LOADING) && (state != ViewState.HIDDEN)) {
          if ((type != PlacementType.INTERSTITIAL) && (type != PlacementType.SPLASH_AD)) {
            if (!adView.isListingMode()) {
              if (controller.resizeProperties == null) {
                controller.notifyError("resize properties are not set", "resize");
              } else {
                if ((state == ViewState.EXPANDED)
                    || (state == ViewState.EXPANDED_WEBVIEW_LOADING)) {
                  controller.notifyError("Ad is in expanded state", "resize");
                } else {
                  controller.runOnMainThread(new Runnable() {

                    @Override
                    public void run() {
                      // The state becomes RESIZED only if resizeWebView succeeds. A failed resize
                      // reports nothing to the ad.
                      if (adView.resizeWebView()) {
                        MraidController controller = getOwner();
                        if (controller != null) {
                          controller.changeState(ViewState.RESIZED);
                        }
                      }
                    }
                  });
                }
              }
            }
          }
        }
      }
    }

    /**
     * Used by the ad to set the custom size for this ad.
     * 
     * @param jsonObject
     *          in a String with the custom size of this ad.
     */
    @Override
    @JavascriptInterface
    public synchronized void setResizeProperties(String jsonObject) {
      MraidController controller = getOwner();
      if (controller != null) {
        // Parses into a fresh object, so a failed parse keeps the previous properties. Any
        // throwable's message is sent to the ad.
        ResizeProperties properties = new ResizeProperties();
        try {
          properties.parseJson(jsonObject);
          controller.resizeProperties = properties;
        } catch (Throwable e) {
          controller.notifyError(e.getMessage(), "setResizeProperties");
        }
      }
    }

    /**
     * Used from the ad to get the custom size for this ad.
     * 
     * @return String
     */
    @Override
    @JavascriptInterface
    public synchronized String getResizeProperties() {
      MraidController controller = getOwner();
      String jsonObject = "";
      if (controller != null) {
        ResizeProperties properties = controller.resizeProperties;
        if (properties == null) {
          // When the properties were never set, this sends an error and returns an empty string.
          controller.notifyError("Resize properties has never been setted", "getResizeProperties");
        } else {
          try {
            jsonObject = properties.toJson();
          } catch (JSONException e1) {
            controller.notifyError("generating json failed", "getResizeProperties");
          }
        }
      }
      return jsonObject;
    }

    /**
     * Close the ad so it does now show in full screen any more.
     */
    @Override
    @JavascriptInterface
    public synchronized void close() {
      MraidController controller = getOwner();
      if (controller != null) {
        ViewState state = controller.state;
        PlacementType type = controller.placementType;
        // Splash ads ignore close, as do ads in LOADING or HIDDEN.
        if ((state != ViewState.LOADING) && (state != ViewState.HIDDEN)
            && (type != PlacementType.SPLASH_AD)) {
          if (type == PlacementType.INTERSTITIAL) {
            // For an interstitial, the callbacks run first. Then HIDDEN makes the ad not viewable,
            // and the listener gets HIDDEN.
            controller.notifyClose();
            controller.changeState(ViewState.HIDDEN);
            controller.updateViewableState();
            controller.notifyCloseListener(ViewState.HIDDEN);
          } else {
            // An inline ad already in DEFAULT skips the state change. It still gets the size and
            // viewability refresh below, using the ad view's pixel size.
            if (state != ViewState.DEFAULT) {
              controller.notifyClose();
              controller.changeState(ViewState.DEFAULT);
              controller.notifyCloseListener(ViewState.DEFAULT);
            }

            AdView view = controller.adView.get();
            if (view != null) {
              controller.notifySizeChange(view.getWidth(), view.getHeight());
              controller.updateViewableState();
            }
          }
        }
      }
    }

    /**
     * Ask viewer if the ad is viewable or not.
     * 
     * @return boolean
     */
    @Override
    @JavascriptInterface
    public synchronized boolean isViewable() {
      MraidController controller = getOwner();
      // Returns false once the controller is gone.
      return controller != null ? controller.viewable : false;
    }

    /**
     * Open a url with the matching click handler
     * 
     * @param url
     *          to open
     */
    @Override
    @JavascriptInterface
    public synchronized void open(String url) {
      // Without a context the URL is ignored and no error is sent.
      MraidController controller = getOwner();
      if (controller != null) {
        Context context = controller.findContext();
        if (context != null) {
          // When a handler fires this listener, the ad view is told the user is leaving the
          // application.
          ClickHandler.ClickListener clickListener = new ClickHandler.ClickListener() {
            @Override
            public void onClick() {
              MraidController controller = getOwner();
              if (controller != null) {
                controller.notifyLeaveApplication();
              }
            }
          };

          // Handlers are added in the order telephone, email, deep link, and the router receives
          // the full URL.
          ClickRouter clickRouter = new ClickRouter();
          TelephoneClickHandler teleHandler = new TelephoneClickHandler(context, clickListener);
          EmailClickHandler emailHandler = new EmailClickHandler(context, clickListener);
          DeepLinkClickHandler deepHandler = new DeepLinkClickHandler(context, clickListener);
          clickRouter.addHandler(teleHandler);
          clickRouter.addHandler(emailHandler);
          clickRouter.addHandler(deepHandler);
          clickRouter.handle(url);
        }
      }
    }

    /**
     * Used from the ad to set expand properties of this ad when it is showed in full screen. Also
     * parsing/validating is don in this method.
     * 
     * @param jsonObject
     *          in a String with the expand properties of this ad.
     */
    @Override
    @JavascriptInterface
    public synchronized void setExpandProperties(String jsonObject) {
      // Goes through controller.getExpandProperties, which throws while LOADING and otherwise
      // creates the properties lazily.
      MraidController controller = getOwner();
      if (controller != null) {
        ExpandProperties properties;
        try {
          properties = controller.getExpandProperties();
        } catch (Exception e) {
          controller.notifyError("called while ad is still in loading state",
              "setExpandProperties");
          return;
        }

        try {
          // customClose is cleared before parsing, so only a value present in this JSON calls
          // useCustomClose. That nested call re-enters this synchronized bridge, which Java
          // allows.
          properties.setCustomClose(null);
          properties.parseJson(jsonObject);
          Boolean customClose = properties.getCustomClose();
          if (customClose != null) {
            useCustomClose(customClose);
          }
        } catch (JSONException e) {
          controller.notifyError("parsing properties failed", "setExpandProperties");
        }
      }
    }

    /**
     * Get the set expand properties of this ad.
     * 
     * @return String
     */
    @Override
    @JavascriptInterface
    public synchronized String getExpandProperties() {
      MraidController controller = getOwner();
      String jsonObject = "";
      if (controller != null) {
        ExpandProperties properties;
        try {
          // Uses the same LOADING guard. A JSON failure sends an error and returns an empty
          // string.
          properties = controller.getExpandProperties();
        } catch (Exception e) {
          controller.notifyError("called while ad is still in loading state", "getExpandProperties");
          return jsonObject;
        }
        try {
          jsonObject = properties.toJson();
        } catch (JSONException e1) {
          controller.notifyError("parsing properties failed", "getExpandProperties");
        }
      }
      
      return jsonObject;
    }

    /**
     * Used by ad to set its orientation properties
     * 
     * @param jsonObject
     *          String containing the Orientation properties set by the ad
     */
    @Override
    @JavascriptInterface
    public synchronized void setOrientationProperties(String jsonObject) {
      final MraidController controller = getOwner();
      if (controller != null) {
        try {
          // Reset first so that fields missing from the JSON go back to their defaults instead of
          // keeping earlier values. If parsing fails, the listener is not told.
          controller.orientationProperties.reset();
          controller.orientationProperties.parseJson(jsonObject);
          final StateListener stateListener = controller.orientationListener.get();
          if (stateListener != null) {
            controller.runOnMainThread(new Runnable() {
              @Override
              public void run() {
                MraidController controller = getOwner();
                if (controller != null) {
                  // The listener gets the controller's orientation object as it stands when the
                  // post runs.
                  stateListener.onOrientationChanged(controller.getOrientationProperties());
                }
              }
            });
          }
        } catch (JSONException e) {
          controller.notifyError("parsing properties failed", "setOrientationProperties");
        }
      }
    }

    /**
     * Used by the ad to get the current orientation of the ad.
     * 
     * @return String
     */
    @Override
    @JavascriptInterface
    public synchronized String getOrientationProperties() {
      // Stays an empty string when the controller is gone or toJson fails.
      String jsonObject = "";
      MraidController controller = getOwner();
      if (controller != null) {
        try {
          jsonObject = controller.orientationProperties.toJson();
        } catch (JSONException e) {
          controller.notifyError("parsing properties failed", "getOrientationProperties");
        }
      }

      return jsonObject;
    }

    /**
     * Used from the ad to get the max allowed size so the ad does not become greater than this.
     * Returns null when called before mraid is ready.
     * 
     * @return String
     */
    @Override
    @JavascriptInterface
    @Nullable
    public synchronized String getMaxSize() {
      MraidController controller = getOwner();
      String jsonObject = "";
      if (controller != null) {
        // Three results: null with an error before updateDimensions has run; the JSON normally; an
        // empty string, with no error, when the controller is gone or serialization fails.
        if (controller.maxSize == null) {
          controller.notifyError("called before mraid is ready", "getMaxSize");
          jsonObject = null;
        } else {
          jsonObject = "";
          try {
            jsonObject = controller.maxSize.toJson();
          } catch (JSONException e) {
          }
        }
      }
      return jsonObject;
    }

    /**
     * Used from the ad to get the full screen size. Returns null when called before mraid is
     * ready.
     * 
     * @return String
     */
    @Override
    @JavascriptInterface
    @Nullable
    public synchronized String getScreenSize() {
      MraidController controller = getOwner();
      String jsonObject = "";
      if (controller != null) {
        // Same three outcomes as getMaxSize, based on screenSize.
        if (controller.screenSize == null) {
          controller.notifyError("called before mraid is ready", "getScreenSize");
          jsonObject = null;
        } else {
          jsonObject = "";
          try {
            jsonObject = controller.screenSize.toJson();
          } catch (JSONException e) {
          }
        }
      }
      return jsonObject;
    }

    /**
     * Used from the ad to get the current position and size of the ad. Width and height are in
     * device-independent pixels.
     * 
     * @return String
     */
    @Override
    @JavascriptInterface
    public synchronized String getCurrentPosition() {
      MraidController controller = getOwner();
      if (controller != null) {
        try {
          // Computed live from the web view, so there is no ready check. Returns an empty string
          // on failure or when the controller is gone.
          ResizeOffset offset = controller.getCurrentPosition();
          if (offset != null) {
            return offset.toJson();
          }
        } catch (JSONException e) {
        }
      }
      return "";
    }

    /**
     * Used from the ad to get the default position of the ad. Width and height are in
     * device-independent pixels.
     * 
     * @return String
     */
    @Override
    @JavascriptInterface
    @Nullable
    public synchronized String getDefaultPosition() {
      MraidController controller = getOwner();
      String jsonObject = "";

      if (controller != null) {
        // defaultPosition stays null until the post from updateDefaultPosition has run.
        if (controller.defaultPosition == null) {
          controller.notifyError("called before mraid is ready", "getDefaultPosition");
          jsonObject = null;
        } else {
          jsonObject = "";
          try {
            jsonObject = controller.defaultPosition.toJson();
          } catch (JSONException e) {
          }
        }
      }
      return jsonObject;
    }

    /**
     * Required by the bridge interface; no listener bookkeeping is done here.
     */
    @Override
    @JavascriptInterface
    public void onAddEventListener() {
    }

    @Override
    @JavascriptInterface
    public void onRemoveEventListener() {
    }

    /**
     * Ask if a feature is supported
     * 
     * @param feature
     *          - the feature to check support for
     * @return boolean - true if the feature is supported, false otherwise
     */
    @Override
    @JavascriptInterface
    public synchronized boolean supports(String feature) {
      MraidController controller = getOwner();
      boolean result = false;
      // A null feature gives false; otherwise ActionSupport decides.
      if (controller != null && feature != null) {
        result = controller.features.isSupported(feature);
      }
      return result;
    }

    /**
     * Asks the user for confirmation and then saves the image at the specified URI to the device,
     * requesting the storage permission first when needed.
     * 
     * @param uri
     *          - the URI of the image to save to the device
     */
    @Override
    @JavascriptInterface
    public synchronized void storePicture(final String uri) {
      final MraidController controller = getOwner();
      if (controller != null) {
        // A null URI is rejected before any dialog is shown.
        if (uri == null) {
          controller.notifyError("URI is not defined", "storePicture");
        } else {
          final Context context = controller.findContext();
          if (context == null) {
            controller.notifyError("ad view is not attached to window", "storePicture");
          } else {
            // Nothing is saved until the user confirms in the dialog. Cancelling sends an error to
            // the ad.
            DialogHelper.showConfirmDialog(context, new DialogHelper.ConfirmCallback() {
              @Override
              public void onConfirm() {
                MraidController controller = getOwner();
                if (controller != null) {
                  // By default the permission flow is used on Android M and later. The SDK setting
                  // replaces that default when it can be read; if reading it throws, the default
                  // stays.
                  boolean requestPermissionEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
                  try {
                    requestPermissionEnabled =
                        VerveAdSDK.instance().handleStoragePermission();
                  } catch (Exception e) {
                  }
                  // Asks for the permission only when it is missing and the flow is enabled. The
                  // receiver is registered and given the URI before the request, so a granted
                  // result with code 60002 starts the download. Otherwise the download starts at
                  // once.
                  if (!PermissionHelper.hasStoragePermission(context)
                      && requestPermissionEnabled) {
                    controller.registerPermissionReceiver();
                    controller.permissionReceiver.setPendingUri(uri);

                    PermissionHelper.requestPermission(controller.getContext()
                        .getApplicationContext(), AndroidPermission.WRITE_STORAGE,
                        60002);
                  } else {
                    controller.launchDownload(uri);
                  }
                }
              }

              @Override
              public void onCancel() {
                MraidController controller = getOwner();
                if (controller != null) {
                  controller.notifyError("User cancelled download", "storePicture");
                }
              }
            }, "Add picture to gallery?", "Yes", "No");
          }
        }
      }
    }

    /**
     * Launches the calendar client with the calendar event described by the given JSON so the
     * native dialog shows already pre-filled with its values.
     * 
     * @param parametersJson
     *          - the JSON object with the calendar event creation info
     */
    @Override
    @JavascriptInterface
    public synchronized void createCalendarEvent(String parametersJson) {
      MraidController controller = getOwner();
      if (controller != null) {
        // Support is checked before the JSON is parsed.
        if (!controller.features.canInsertCalendarEvent()) {
          controller.notifyError("Calendar is not supported", "createCalendarEvent");
        } else {
          CalendarEvent event = new CalendarEvent();
          try {
            event.parseJson(parametersJson);
            Context context = controller.findContext();
            // Any failure while parsing or starting the activity is sent to the ad with the
            // throwable's message. The app-leave notice is sent only after startActivity returns.
            context.startActivity(event.toIntent());
            controller.notifyLeaveApplication();
          } catch (Throwable e) {
            controller.notifyError(e.getMessage(), "createCalendarEvent");
          }
        }
      }
    }

    /**
     * Opens the video at the specified URL in the system video player.
     * 
     * @param url
     *          - the URL of the video to play in the client video viewer
     */
    @Override
    @JavascriptInterface
    public synchronized void playVideo(String url) {
      MraidController controller = getOwner();
      if (controller != null) {
        if (url != null) {
          try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The generic video MIME type lets any installed video player take the intent. Any
            // exception, such as no matching activity, sends an error to the ad.
            intent.setDataAndType(Uri.parse(url), "video/*");
            Context context = controller.findContext();
            context.startActivity(intent);
            controller.notifyLeaveApplication();
          } catch (Exception e) {
            controller.notifyError("Video cannot be played", "playVideo");
          }
        } else {
          // A null URL sends an error and opens nothing.
          controller.notifyError("URI is undefined", "playVideo");
        }
      }
    }
  }

  /**
   * Called at most once per controller, through notifyCloseOnce.
   */
  public static interface CloseListener {
    void onClosed();
  }
}
