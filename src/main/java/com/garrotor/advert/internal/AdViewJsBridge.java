package com.garrotor.advert.internal;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewParent;
import android.webkit.JavascriptInterface;

import com.garrotor.advert.AdView;

import com.garrotor.advert.Size;
import com.garrotor.advert.VerveAdSDK;
import com.garrotor.advert.internal.b.DialogHelper;
import com.garrotor.advert.internal.b.DownloadProgress;
import com.garrotor.advert.internal.b.ImageDownloadTask;
import com.garrotor.advert.permissions.AndroidPermission;
import com.garrotor.advert.permissions.PermissionHelper;
import com.garrotor.advert.vrvtypes.ResizeAttributes;
import com.garrotor.advert.vrvtypes.ResizeBounds;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used as part of the communication with javascript running
 * inside the Ad.
 */
public class AdViewJsBridge {

    /**
     * Use this to query and/or resize an AdView.
     */
    WeakReference<AdView> adViewRef = new WeakReference<>(null);

    /**
     * The AdView instance has the overall control over the visibility looper. In order to communicate to the AdView
     * instance that the javascript is interested in visibility changes, we talk through this interface.
     */
    private VisibilityListener visibilityListener;

    /**
     * This is the webview instance that will host the javascript.
     */
    private final VerveWebView webView;

    /**
     * User location in Json format, sent back to the Ad on request.
     */
    private final String userLocation;

    /**
     * This is the JavaScript interface that will be attached to the webview instance. Any methods that have @JavascriptInterface
     * will become available to the injected javascript.
     */
    final com.garrotor.advert.AdViewJsBridge eventBridge;

    /**
     * Keep track of the progress while downloading the image to share.
     */
    private ProgressDialog progressDialog;

    /**
     * Keep track of the share receiver.
     */
    private ShareRequest shareReceiver;

    /**
     * We will keep track of the subscribers to certain observables. We have to keep track since we're also responsible
     * for managing the DeviceSensors instance.
     */
    private long scrollSubscriberCount = 0, deviceSubscriberCount = 0, visibilitySubscriberCount = 0;

    /**
     * Store the last scroll state here.
     */
    private String lastScrollState = null;

    /**
     * Device sensors used for the device attributes.
     */
    private final DeviceSensors deviceSensors;

    public AdViewJsBridge(@NonNull AdView adView, @NonNull VerveWebView webView, @NonNull String userLocation) {
        adViewRef = new WeakReference<>(adView);
        this.webView = webView;
        this.userLocation = userLocation;

        // Setup the listeners.
        visibilityListener = new VisibilityListener() {
            @Override
            public void onVisibilitySubscribed() {
                if (adViewRef == null || adViewRef.get() == null) {
                    // AdView instance was lost, nothing to do.
                    return;
                }

                adViewRef.get().startVisibilityLooper();
            }

            @Override
            public void onVisibilityUnsubscribed() {
                if (adViewRef == null || adViewRef.get() == null) {
                    // AdView instance was lost, nothing to do.
                    return;
                }

                adViewRef.get().stopVisibilityLooper();
            }
        };

        this.deviceSensors = new DeviceSensors();

        final com.garrotor.advert.AdViewJsBridge bridge = new JsBridgeImpl(this);

        // The wrapper is what gets exposed and what this class calls into, so both script calls
        // and Java-side events go through it.
        this.eventBridge = new ThrottledBridge(bridge);
    }

    /**
     * JsBridgeImpl holds its owner only through a WeakReference. The object handed to the webview
     * therefore doesn't keep the AdViewJsBridge alive, and every entry point returns quietly once
     * the owner is gone.
     */
    private static class JsBridgeImpl implements com.garrotor.advert.AdViewJsBridge {

        /**
         * Keep a weak reference to the calling class so that we can avoid leaks.
         */
        private WeakReference<AdViewJsBridge> ownerRef;

        JsBridgeImpl(AdViewJsBridge owner) {
            this.ownerRef = new WeakReference<>(owner);
        }

        /**
         * Return the instance of the owning class.
         *
         * @return Instance of the owning class if any.
         */
        private AdViewJsBridge getOwner() {
            return ownerRef.get();
        }

        /**
         * Execute the callback that was provided through the 'callbackId' argument in the calls.
         *
         * @param resultJson Json response to send back to the calling javascript.
         */
        private void executeStandardCallback(String resultJson, String callbackId) {
            AdViewJsBridge sourceRef = getOwner();
            if (sourceRef == null) {
                // Garbage collected.
                return;
            }

            final VerveWebView webView = sourceRef.webView;

            try {
                // This can trigger an NPE if the webview is no longer available.
                if (!webView.isDestroyed() && !TextUtils.isEmpty(callbackId) && resultJson != null) {
                    final String jsCall = String.format("javascript:vrvsdk.executeStandardCallback('%s','%s');", escapeJsString(resultJson), escapeJsString(callbackId));
                    // A JavaScript string literal can't hold a raw line break. Tabs and newlines
                    // are turned into spaces so the single-line javascript: URL still parses. The
                    // resultJson is escaped like the callbackId before it is inserted between
                    // single quotes.
                    webView.loadUrl(jsCall.replace('\t', ' ').replace('\n', ' '));
                }
            } catch (NullPointerException e) {
                // Might happen. Right now we're not logging.
            }
        }

        /**
         * Execute the callback that was provided through the subscription events.
         *
         * @param resultJson Json response to send back to the calling javascript.
         */
        private void executeScrollCallback(String resultJson) {
            AdViewJsBridge sourceRef = getOwner();
            if (sourceRef == null) {
                // Garbage collected.
                return;
            }

            final VerveWebView webView = sourceRef.webView;

            try {
                // This can trigger an NPE if the webview is no longer available.
                if (!webView.isDestroyed() && resultJson != null) {
                    final String jsCall = String.format("javascript:vrvsdk.executeScrollEventListeners('%s');", resultJson);
                    webView.loadUrl(jsCall.replace('\t', ' ').replace('\n', ' '));
                }
            } catch (NullPointerException e) {
                // Might happen. Right now we're not logging.
            }
        }

        /**
         * Execute the callback that was provided through the subscription events.
         *
         * @param resultJson Json response to send back to the calling javascript.
         */
        private void executeDeviceAttributesCallback(String resultJson) {
            AdViewJsBridge sourceRef = getOwner();
            if (sourceRef == null) {
                // Garbage collected.
                return;
            }

            final VerveWebView webView = sourceRef.webView;

            try {
                // This can trigger an NPE if the webview is no longer available.
                if (!webView.isDestroyed() && resultJson != null) {
                    final String jsCall = String.format("javascript:vrvsdk.executeDeviceAttributesListeners('%s');", resultJson);
                    webView.loadUrl(jsCall.replace('\t', ' ').replace('\n', ' '));
                }
            } catch (NullPointerException e) {
                // Might happen. Right now we're not logging.
            }
        }

        /**
         * Execute the callback that was provided through the subscription events.
         *
         * @param resultJson Json response to send back to the calling javascript.
         */
        private void executeVisibilityCallback(String resultJson) {
            AdViewJsBridge sourceRef = getOwner();
            if (sourceRef == null) {
                // Garbage collected.
                return;
            }

            final VerveWebView webView = sourceRef.webView;

            try {
                // This can trigger an NPE if the webview is no longer available.
                if (!webView.isDestroyed() && resultJson != null) {
                    final String jsCall = String.format("javascript:vrvsdk.executeVisibilityChangeListeners('%s');", resultJson);
                    webView.loadUrl(jsCall.replace('\t', ' ').replace('\n', ' '));
                }
            } catch (NullPointerException e) {
                // Might happen. Right now we're not logging.
            }
        }

        /**
         * Ask the device if this url can be opened. We're creating an intent and asking the OS that if this intent were to
         * be started, would the OS be able to launch the corresponding application.
         *
         * @param url        URL to ask about. Can be an external URL that external browsers can open or an internal
         *                   (application custom) URL.
         * @param callbackId This is an identifier that is passed back from the javascript. We store that identifier and
         *                   send it back with any command that would like to execute a callback.
         */
        @Override
        @JavascriptInterface
        public void canOpen(final String url, final String callbackId) {
            AdViewJsBridge sourceRef = getOwner();
            if (sourceRef == null) {
                // Garbage collected.
                return;
            }

            sourceRef.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // The owner is fetched again inside the runnable because it can be collected
                    // between posting and running. Every posted runnable below repeats this check
                    // for the same reason.
                    AdViewJsBridge sourceRef = getOwner();
                    if (sourceRef == null) {
                        // Garbage collected.
                        return;
                    }

                    // Null and "" are both rejected with an error callback. A missing context,
                    // below, ends the call without any callback.
                    if (TextUtils.isEmpty(url)) {
                        executeStandardCallback(JsonResponses.errorJson("Invalid Scheme/URL."), callbackId);
                        return;
                    }

                    final Context context = sourceRef.getContext();

                    if (context == null) {
                        // No context, nothing to do.
                        return;
                    }

                    // Let the OS figure out if this URL can be handled.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // The answer reflects only whether some installed activity resolves the VIEW
                    // intent for this URI.
                    boolean canOpen = AdUtils.canHandleIntent(context, intent);
                    executeStandardCallback(JsonResponses.resultJson(canOpen), callbackId);
                }
            });
        }

        /**
         * Schedule a local notification for the user.
         *
         * @param text   The message to use in the notification.
         * @param isoUtcDate The date of the notification as a string.
         * @param callbackId This is an identifier that is passed back from the javascript. We store that identifier and
         *                   send it back with any command that would like to execute a callback.
         */
        @Override
        @JavascriptInterface
        public void scheduleLocalNotification(final String text, final String isoUtcDate, final String callbackId) {
            AdViewJsBridge sourceRef = getOwner();
            if (sourceRef == null) {
                // Garbage collected.
                return;
            }

            sourceRef.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    AdViewJsBridge sourceRef = getOwner();
                    if (sourceRef == null) {
                        // Garbage collected.
                        return;
                    }

                    // Verify the text argument.
                    if (TextUtils.isEmpty(text)) {
                        executeStandardCallback(JsonResponses.errorJson("Notification text missing."), callbackId);
                        return;
                    }

                    // Verify the date argument.
                    Date isoDate = AdUtils.parseDate(isoUtcDate);
                    if (isoDate == null) {
                        executeStandardCallback(JsonResponses.errorJson("Notification date missing or invalid."), callbackId);
                        return;
                    }

                    final Context context = sourceRef.getContext();
                    if (context == null) {
                        // No context, nothing to do.
                        return;
                    }

                    // Store the notification in shared preferences.
                    sourceRef.saveNotification(text, isoUtcDate);

                    // Schedule the notification.
                    AdUtils.scheduleNotification(context, text, isoDate);
                    executeStandardCallback(JsonResponses.successJson(), callbackId);
                }
            });
        }

        @Override
        @JavascriptInterface
        public void setWindowTransparent(final String callbackId) {
            AdViewJsBridge sourceRef = getOwner();
            if (sourceRef == null) {
                // Garbage collected.
                return;
            }

            sourceRef.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    AdViewJsBridge sourceRef = getOwner();
                    if (sourceRef == null) {
                        // Garbage collected.
                        return;
                    }

                    // Get the adView instance.
                    WeakReference<AdView> adViewRef = sourceRef.adViewRef;
                    if (adViewRef == null || adViewRef.get() == null) {
                        executeStandardCallback(JsonResponses.errorJson("No instance of adView."), callbackId);
                        return;
                    }

                    AdView adView = adViewRef.get();

                    adView.setBackgroundTransparent();
                    executeStandardCallback(JsonResponses.successJson(), callbackId);
                }
            });
        }

        /**
         * Return from the ad view the current value of getMediaPlaybackRequiresUserAction
         *
         * @param callbackId This is an identifier that is passed back from the javascript. We store that identifier and
         *                   send it back with any command that would like to execute a callback.
         */
        @Override
        @JavascriptInterface
        public void getMediaPlaybackRequiresUserAction(final String callbackId) {
            AdViewJsBridge sourceRef = getOwner();
            if (sourceRef == null) {
                // Garbage collected.
                return;
            }

            sourceRef.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    AdViewJsBridge sourceRef = getOwner();
                    if (sourceRef == null) {
                        // Garbage collected.
                        return;
                    }

                    // Get the adView instance.
                    WeakReference<AdView> adViewRef = sourceRef.adViewRef;
                    if (adViewRef == null || adViewRef.get() == null) {
                        executeStandardCallback(JsonResponses.errorJson("No instance of adView"), callbackId);
                        return;
                    }

                    // Ask the AdView instance.
                    boolean doesRequire = adViewRef.get().getMediaPlaybackRequiresUserAction();
                    executeStandardCallback(JsonResponses.resultJson(doesRequire), callbackId);
                }
            });
        }

        /**
         * Call the ad view and update the touch ignore regions from the input parameter.
         *
         * @param jsonRegions This should be the regions json array, each item with x, y, width and height.
         * @param callbackId  This is an identifier that is passed back from the javascript. We store that identifier and
         *                    send it back with any command that would like to execute a callback.
         */
        @Override
        @JavascriptInterface
        public void setTouchIgnoreZones(final String jsonRegions, final String callbackId) {
            AdViewJsBridge sourceRef = getOwner();
            if (sourceRef == null) {
                // Garbage collected.
                return;
            }

            sourceRef.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    AdViewJsBridge sourceRef = getOwner();
                    if (sourceRef == null) {
                        // Garbage collected.
                        return;
                    }

                    // Get the adView instance.
                    WeakReference<AdView> adViewRef = sourceRef.adViewRef;
                    if (adViewRef == null || adViewRef.get() == null) {
                        executeStandardCallback(JsonResponses.errorJson("No instance of adView"), callbackId);
                        return;
                    }

                    try {
                        List<ScrollRegion> regions = sourceRef.parseScrollRegions(jsonRegions);
                        adViewRef.get().setTouchIgnoreZones(regions);
                        executeStandardCallback(JsonResponses.resultJson(true), callbackId);
                    } catch (JSONException e) {
                        // A parse failure clears the zones instead of keeping the previous ones,
                        // and reports result false with the error message.
                        adViewRef.get().setTouchIgnoreZones(new ArrayList<ScrollRegion>());
                        executeStandardCallback(JsonResponses.errorWithResultJson(e.getMessage(), false), callbackId);
                    }
                }
            });
        }

        /**
         * Send the last scroll metadata to the javascript caller.
         *
         * @param callbackId This is an identifier that is passed back from the javascript. We store that identifier and
         *                   send it back with any command that would like to execute a callback.
         */
        @Override
        @JavascriptInterface
        public void sendScrollDataEvent(final String callbackId) {
            AdViewJsBridge sourceRef = getOwner();
            if (sourceRef == null) {
                // Garbage collected.
                return;
            }

            sourceRef.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    AdViewJsBridge sourceRef = getOwner();
                    if (sourceRef == null) {
                        // Garbage collected.
                        return;
                    }

                    // Until updateScrollState has run once there is no state, and the script gets
                    // an error instead.
                    String lastData = sourceRef.lastScrollState;
                    if (lastData != null) {
                        executeStandardCallback(lastData, callbackId);
                    } else {
                        executeStandardCallback(JsonResponses.errorJson("No last scroll state."), callbackId);
                    }
                }
            });
        }

        /**
         * The Bridging interface supports sending scroll events back to the Ad.
         *
         * @param scrollState String representation of the ViewState for JS.
         */
        @Override
        public void onScrollDataEvent(final String scrollState) {
            AdViewJsBridge sourceRef = getOwner();
            if (sourceRef == null) {
                // Garbage collected.
                return;
            }

            // We have no subscribers for scroll data.
            if (sourceRef.scrollSubscriberCount <= 0) {
                return;
            }

            sourceRef.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // Execute the callback.
                    executeScrollCallback(scrollState);
                }
            });
        }

        /**
         * Get the request and report back the styling metadata the AdView has available.
         *
         * @param callbackId Request callback ID.
         */
        @Override
        @JavascriptInterface
        public void getStyling(final String callbackId) {
            AdViewJsBridge sourceRef = getOwner();
            if (sourceRef == null) {
                // Garbage collected.
                return;
            }

            sourceRef.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    AdViewJsBridge sourceRef = getOwner();
                    if (sourceRef == null) {
                        // Garbage collected.
                        return;
                    }

                    // Get the adView instance.
                    WeakReference<AdView> adViewRef = sourceRef.adViewRef;
                    if (adViewRef == null || adViewRef.get() == null) {
                        executeStandardCallback(JsonResponses.errorJson("No instance."), callbackId);
                        return;
                    }

                    if (adViewRef.get().isStylingMetadataSet()) {
                        String json = JsonResponses.buildStylingJson(adViewRef.get().getStylingMetadata());
                        executeStandardCallback(json, callbackId);
                    } else {
                        executeStandardCallback(JsonResponses.errorJson("No style metadata set."), callbackId);
                    }
                }
            });
        }

        /**
         * Request AdView to change its bounds.
         *
         * @param boundsJson This json string can be parsed by ResizeBounds
         * @param attributesJson This json string can be parsed by ResizeAttributes
         * @param callbackId Identifier for callback.
         */
        @Override
        @JavascriptInterface
        public void requestNewBounds(String boundsJson, String attributesJson, String callbackId) {
            // No callback set.
            if (TextUtils.isEmpty(callbackId)) {
                return;
            }

            // Unlike most calls, this work runs on the calling thread. executeResizeCallback posts
            // its own reply to the main thread.
            AdViewJsBridge sourceRef = getOwner();
            if (sourceRef == null) {
                // Garbage collected.
                return;
            }

            // Get the adView instance.
            WeakReference<AdView> adViewRef = sourceRef.adViewRef;
            if (adViewRef == null || adViewRef.get() == null) {
                sourceRef.executeResizeCallback(false, "AdView instance lost.", null, callbackId);
                return;
            }

            AdView adView = adViewRef.get();
            if (!adView.isAdResizeCallbackSet()) {
                sourceRef.executeResizeCallback(false, "AdResizeCallback not set.", null, callbackId);
                return;
            }

            final ResizeBounds resizeBounds = new ResizeBounds();
            final ResizeAttributes attrs = new ResizeAttributes();

            // Throwable is caught so that any parse failure, runtime exceptions included, becomes
            // an error callback.
            try {
                resizeBounds.parseFromJson(boundsJson);
                attrs.parseFromJson(attributesJson);
            } catch (Throwable t) {
                sourceRef.executeResizeCallback(false, "Could not parse bounds or attributes.", null, callbackId);
                return;
            }

            // On success the AdView's resize callback answers the script using the same
            // callbackId.
            adView.invokeAdResizeCallback(resizeBounds, attrs.isResizeAnimation(), callbackId);
        }

        /**
         * The value is returned synchronously to the script. It is false when the bridge or the
         * AdView is gone.
         */
        @JavascriptInterface
        @Override
        public boolean isVisible() {
            AdViewJsBridge sourceRef = getOwner();
            if (sourceRef == null) {
                // Garbage collected.
                return false;
            }

            // Get the adView instance.
            WeakReference<AdView> adViewRef = sourceRef.adViewRef;
            if (adViewRef == null || adViewRef.get() == null) {
                return false;
            }

            return adViewRef.get().getLastVisibleState();
        }

        /**
         * The value is returned synchronously to the script. It is false when the bridge or the
         * AdView is gone.
         */
        @JavascriptInterface
        @Override
        public boolean getDefaultVisibility() {
            AdViewJsBridge sourceRef = getOwner();
            if (sourceRef == null) {
                // Garbage collected.
                return false;
            }

            // Get the adView instance.
            WeakReference<AdView> adViewRef = sourceRef.adViewRef;
            if (adViewRef == null || adViewRef.get() == null) {
                return false;
            }

            return adViewRef.get().getDefaultVisibilityState();
        }

        /**
         * Subscribe to the scroll data listener.
         *
         * @param callbackId CallbackId.
         */
        @Override
        @JavascriptInterface
        public void subscribeScrollDataListener(final String callbackId) {
            AdViewJsBridge sourceRef = getOwner();
            if (sourceRef == null) {
                // Garbage collected.
                return;
            }

            sourceRef.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    executeStandardCallback(JsonResponses.successJson(), callbackId);
                }
            });

            // The count changes right away on the calling thread, while the success callback is
            // only queued. The count is therefore already updated when the callback reaches the
            // script.
            sourceRef.scrollSubscriberCount++;
        }

        /**
         * Unsubscribe from the scroll data listener.
         *
         * @param callbackId CallbackId.
         */
        @Override
        @JavascriptInterface
        public void unsubscribeScrollDataListener(final String callbackId) {
            AdViewJsBridge sourceRef = getOwner();
            if (sourceRef == null) {
                // Garbage collected.
                return;
            }

            sourceRef.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    executeStandardCallback(JsonResponses.successJson(), callbackId);
                }
            });

            // The device sensors are stopped here only when the device-attribute count is exactly
            // zero. The scroll count plays no part in that decision.
            sourceRef.scrollSubscriberCount--;

            // Stop the device sensors when there are no device attribute subscribers.
            if (sourceRef.deviceSubscriberCount == 0) {
                Context context = sourceRef.getContext();
                if (context == null) {
                    // Context doesn't exist.
                    return;
                }
                sourceRef.deviceSensors.stop(context);
            }
        }

        /**
         * Subscribe to the device's attributes.
         *
         * @param callbackId CallbackId.
         */
        @Override
        @JavascriptInterface
        public void subscribeDeviceAttributesListener(final String callbackId) {
            AdViewJsBridge sourceRef = getOwner();
            if (sourceRef == null) {
                // Garbage collected.
                return;
            }

            sourceRef.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // Regular callback.
                    executeStandardCallback(JsonResponses.successJson(), callbackId);
                }
            });

            // Before bumping the listeners to 1, register our listeners.
            if (sourceRef.deviceSubscriberCount == 0) {
                Context context = sourceRef.getContext();
                if (context != null) {
                    sourceRef.deviceSensors.start(context, 3, new DeviceSensors.SensorListener() {
                        @Override
                        public void onSensorChanged(int sensorType, final float volume) {
                            AdViewJsBridge sourceRef = getOwner();
                            if (sourceRef == null) {
                                // Garbage collected.
                                return;
                            }

                            // Run on main thread because we have to make a call in the webview.
                            sourceRef.runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    AdViewJsBridge sourceRef = getOwner();
                                    if (sourceRef == null) {
                                        // Garbage collected.
                                        return;
                                    }

                                    // We have no subscribers for device attribute data.
                                    if (sourceRef.deviceSubscriberCount <= 0) {
                                        return;
                                    }

                                    // Create the volume json.
                                    String json = JsonResponses.buildVolumeJson(volume);
                                    // Send the volume back to the ad.
                                    executeDeviceAttributesCallback(json);
                                }
                            });
                        }
                    });
                }
            }

            sourceRef.deviceSubscriberCount++;
        }

        /**
         * Unsubscribe from the device's attributes.
         *
         * @param callbackId CallbackId.
         */
        @Override
        @JavascriptInterface
        public void unsubscribeDeviceAttributesListener(final String callbackId) {
            AdViewJsBridge sourceRef = getOwner();
            if (sourceRef == null) {
                // Garbage collected.
                return;
            }

            sourceRef.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    executeStandardCallback(JsonResponses.successJson(), callbackId);
                }
            });

            sourceRef.deviceSubscriberCount--;

            // Stop the device sensors when there are no device attribute subscribers.
            if (sourceRef.deviceSubscriberCount == 0) {
                Context context = sourceRef.getContext();
                if (context != null) {
                    sourceRef.deviceSensors.stop(context);
                }
            }
        }

        /**
         * Sample the device's attributes and return them.
         *
         * @param callbackId CallbackId.
         */
        @Override
        @JavascriptInterface
        public void getDeviceAttributes(final String callbackId) {
            AdViewJsBridge sourceRef = getOwner();
            if (sourceRef == null) {
                // Garbage collected.
                return;
            }

            sourceRef.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    AdViewJsBridge sourceRef = getOwner();
                    if (sourceRef == null) {
                        // Garbage collected.
                        return;
                    }

                    String json;
                    try {
                        Context context = sourceRef.getContext();
                        if (context == null) {
                            // Context no longer exists.
                            return;
                        }

                        // This reads the sensor once, whether or not any listener is subscribed.
                        float volume = DeviceSensors.readSensor(context, 3);
                        json = JsonResponses.buildDeviceAttributesJson(volume);
                        executeStandardCallback(json, callbackId);
                    } catch (DeviceSensors.SensorException e) {
                        executeStandardCallback(JsonResponses.errorJson(e.getReason()), callbackId);
                    }
                }
            });
        }

        /**
         * Subscribe to the visibility listener.
         *
         * @param callbackId CallbackId.
         */
        @Override
        @JavascriptInterface
        public void subscribeVisibilityChangeListener(final String callbackId) {
            AdViewJsBridge sourceRef = getOwner();
            if (sourceRef == null) {
                // Garbage collected.
                return;
            }

            sourceRef.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    AdViewJsBridge sourceRef = getOwner();
                    if (sourceRef == null) {
                        // Garbage collected.
                        return;
                    }

                    // Get the adView instance.
                    WeakReference<AdView> adViewRef = sourceRef.adViewRef;

                    // Typical callback.
                    executeStandardCallback(JsonResponses.successJson(), callbackId);

                    if (adViewRef == null || adViewRef.get() == null) {
                        // No instance.
                        return;
                    }

                    // Notify the JS of the current state.
                    executeVisibilityCallback(JsonResponses.visibilityStateJson(adViewRef.get().getLastVisibleState()));
                }
            });

            sourceRef.visibilitySubscriberCount++;

            // Start the looper when we have subscribers to the visibility listener.
            if (sourceRef.visibilityListener != null && sourceRef.visibilitySubscriberCount > 0) {
                sourceRef.visibilityListener.onVisibilitySubscribed();
            }
        }

        /**
         * Unsubscribe from the visibility listeners.
         *
         * @param callbackId CallbackId.
         */
        @Override
        @JavascriptInterface
        public void unsubscribeVisibilityChangeListener(final String callbackId) {
            AdViewJsBridge sourceRef = getOwner();
            if (sourceRef == null) {
                // Garbage collected.
                return;
            }

            sourceRef.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    executeStandardCallback(JsonResponses.successJson(), callbackId);
                }
            });

            sourceRef.visibilitySubscriberCount--;

            // Stop the looper when we're down to zero subscribers.
            if (sourceRef.visibilityListener != null && sourceRef.visibilitySubscriberCount < 1) {
                sourceRef.visibilityListener.onVisibilityUnsubscribed();
            }
        }

        /**
         * Return to the Ad the user Location given to this bridge.
         *
         * @param callbackId CallbackId.
         */
        @Override
        @JavascriptInterface
        public void userLocation(final String callbackId) {
            AdViewJsBridge sourceRef = getOwner();
            if (sourceRef == null) {
                // Garbage collected.
                return;
            }

            sourceRef.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    AdViewJsBridge sourceRef = getOwner();
                    if (sourceRef == null) {
                        // Garbage collected.
                        return;
                    }

                    // The stored location string is sent as the callback JSON exactly as it was
                    // given to the constructor.
                    if (sourceRef.userLocation != null) {
                        executeStandardCallback(sourceRef.userLocation, callbackId);
                    } else {
                        executeStandardCallback(JsonResponses.errorJson("No location available."), callbackId);
                    }
                }
            });
        }

        /**
         * Initiate the intended share through the requested intended application.
         *
         * @param service  Service to use for sharing.
         * @param text     Text to send with the share request.
         * @param url      Url to use for text based requests.
         * @param imageUrl Url for the requested image if any.
         * @param callbackId The callback id.
         */
        @Override
        @JavascriptInterface
        public void share(final String service, final String text, final String url, final String imageUrl, final String callbackId) {
            AdViewJsBridge sourceRef = getOwner();
            if (sourceRef == null) {
                // Garbage collected.
                return;
            }

            sourceRef.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    AdViewJsBridge sourceRef = getOwner();
                    if (sourceRef == null) {
                        // Garbage collected.
                        return;
                    }

                    // Do we have enough information to fire an intent?
                    if (TextUtils.isEmpty(text) && TextUtils.isEmpty(url) && TextUtils.isEmpty(imageUrl)) {
                        executeStandardCallback(JsonResponses.errorJson("No data to share."), callbackId);
                        return;
                    }

                    if (!TextUtils.isEmpty(imageUrl)) {
                        if (sourceRef.getAdViewContext() == null) {
                            // No window context.
                            executeStandardCallback(JsonResponses.errorJson("AdView is not attached to window."), callbackId);
                            return;
                        }

                        Context context = sourceRef.getContext();
                        if (context == null) {
                            // No context.
                            return;
                        }

                        // If we need to handle our own permission, check that these permissions were requested and granted with the
                        // application object.
                        boolean verveHandlesStorage = Build.VERSION.SDK_INT >= 23;
                        try {
                            // The default is true only on API 23 and above. When the SDK instance
                            // can be reached, its own answer replaces the default. Any exception
                            // keeps the API-level default.
                            verveHandlesStorage = VerveAdSDK.instance().handleStoragePermission();
                        } catch (Exception e) {
                            // Keep the default when the SDK instance can't tell.
                        }

                        // Do not check permissions if the application was already granted storage access.
                        if (!PermissionHelper.hasStoragePermission(context) && verveHandlesStorage) {
                            // We need to register a broadcast receiver so that we can start the download AFTER the permission has been
                            // granted. This is because the user is going to be asked by the underlying OS for the storage permission and we
                            // have to wait for the user to allow or deny it to continue.
                            sourceRef.registerShareReceiver();
                            // The share arguments are parked on the receiver because the download
                            // can only start from its onReceive once the permission result is
                            // broadcast. A second share made while waiting overwrites these values
                            // on the same receiver.
                            sourceRef.shareReceiver.setService(service);
                            sourceRef.shareReceiver.setText(text);
                            sourceRef.shareReceiver.setUrl(url);
                            sourceRef.shareReceiver.setImageUrl(imageUrl);
                            sourceRef.shareReceiver.setCallbackId(callbackId);

                            // The request code passed here must equal the one checked in the
                            // receiver's onReceive. Otherwise the result is ignored and the share
                            // never continues.
                            PermissionHelper.requestPermission(context.getApplicationContext(), AndroidPermission.WRITE_STORAGE, 60003);
                            return;
                        }

                        // Already have permissions, start the download.
                        handleDownload(service, text, url, imageUrl, callbackId);
                        return;
                    }

                    // Start the intent as image is not provided.
                    runShareIntent(service, text, url, null, callbackId);
                }
            });
        }

        /**
         * Handle the downloading of a file to external storage, which requires the WRITE_EXTERNAL_STORAGE permission.
         *
         * @param service  Service to use for sharing.
         * @param text     Text to send with the share request.
         * @param url      Url to use for text based requests.
         * @param imageUrl Url for the requested image if any.
         * @param callbackId The callback id.
         */
        @Override
        public void handleDownload(final String service, final String text, final String url, String imageUrl, final String callbackId) {
            AdViewJsBridge sourceRef = getOwner();
            if (sourceRef == null) {
                // Garbage collected.
                return;
            }

            final ImageDownloadTask imageDownloadTask = new ImageDownloadTask(imageUrl,
                    // External storage (the SD card) needs the WRITE_EXTERNAL_STORAGE permission.
                    new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS),
                    new ImageDownloadTask.DownloadListener() {
                        @Override
                        public void onFailure(String exceptionMessage) {
                            runShareIntent(service, text, url, null, callbackId);
                        }

                        @Override
                        public void onProgress(DownloadProgress downloadProgress) {
                            AdViewJsBridge sourceRef = getOwner();
                            if (sourceRef == null) {
                                // Garbage collected.
                                return;
                            }

                            if (sourceRef.progressDialog == null || !sourceRef.progressDialog.isShowing()) {
                                // No dialog to update.
                                return;
                            }

                            double bytesDone = downloadProgress.getBytesDone();
                            double bytesTotal = downloadProgress.getBytesTotal();

                            // The task reports a negative count when the size is unknown. The bar
                            // then switches to indeterminate instead of showing a percentage.
                            if (bytesDone < 0 || bytesTotal < 0) {
                                // Size unknown.
                                sourceRef.progressDialog.setIndeterminate(true);
                                return;
                            }

                            // Math.min caps the value at 100 when more bytes arrive than
                            // announced. For example, 512 of 2048 bytes gives (int)(0.25 * 100) =
                            // 25. A total of 0 gives 0/0 = NaN, which the int cast turns into 0.
                            int progress = (int) (Math.min(bytesDone, bytesTotal) / bytesTotal * 100);

                            sourceRef.progressDialog.setIndeterminate(false);
                            sourceRef.progressDialog.setProgress(progress);
                            sourceRef.progressDialog.setMax(100);

                        }

                        @Override
                        public void onSuccess(String filePath) {
                            runShareIntent(service, text, url, filePath, callbackId);
                        }
                    });

            // Without a parent context neither the dialog nor the download starts, and no callback
            // reaches the script.
            Context context = sourceRef.getAdViewContext();
            if (context != null) {
                sourceRef.progressDialog = DialogHelper.createProgressDialog(context, new DialogHelper.ProgressCallback() {
                            @Override
                            public void onAction() {
                                // The dialog's cancel action is the only place the task is
                                // cancelled here, with the argument false.
                                imageDownloadTask.cancel(false);
                            }
                        },
                        "Preparing content. Please wait...", "Cancel");

                sourceRef.progressDialog.show();
                imageDownloadTask.execute();
            }
        }

        /**
         * Start the intent for sharing.
         *
         * @param service  Service to use for sharing.
         * @param text     Text to send with the share request.
         * @param url      Url to use for text based requests.
         * @param imageSdFullPath Url for the requested image if any.
         * @param callbackId The callback id.
         */
        @Override
        public void runShareIntent(final String service, final String text, final String url, final String imageSdFullPath, final String callbackId) {
            AdViewJsBridge sourceRef = getOwner();
            if (sourceRef == null) {
                // Garbage collected.
                return;
            }

            // Every share path ends here, including download failure and success. The dialog is
            // dismissed and cleared first so it never outlives the download.
            if (sourceRef.progressDialog != null && sourceRef.progressDialog.isShowing()) {
                sourceRef.progressDialog.dismiss();
            }
            sourceRef.progressDialog = null;

            Context context = sourceRef.getContext();
            if (context == null) {
                // No context.
                return;
            }

            // Create the intent.
            Intent intent;

            // Services are matched case-insensitively, so "Mail" and "MAIL" both pick the email
            // intent.
            if ("text".equalsIgnoreCase(service)) {
                // Create text intent.
                intent = ShareIntents.createMessagingIntent(context, text, url, imageSdFullPath);
            } else if ("mail".equalsIgnoreCase(service)) {
                // Create mail intent.
                intent = ShareIntents.createEmailIntent(context, text, url, imageSdFullPath);
            } else if ("twitter".equalsIgnoreCase(service)) {
                // Create twitter intent.
                intent = ShareIntents.createTwitterIntent(context, text, url, imageSdFullPath);
            } else if ("facebook".equalsIgnoreCase(service)) {
                // Create facebook intent.
                intent = ShareIntents.createFacebookIntent(context, url, imageSdFullPath);
            } else {
                // Only a null service falls through to the generic chooser. An unknown non-null
                // name, including "", is reported as an error.
                if (service != null) {
                    // Report an error.
                    executeStandardCallback(JsonResponses.errorJson("Service unknown."), callbackId);
                    return;
                }

                // no service was passed. We're going to show a generic list of applications that can perform this request.
                // Create generic share intent.
                intent = ShareIntents.createGenericShareIntent(text, url, imageSdFullPath);
            }

            // Any failure to start the activity is reported as "Service unavailable." instead of
            // propagating to the caller.
            try {
                context.startActivity(intent);
                executeStandardCallback(JsonResponses.successJson(), callbackId);
            } catch (Exception e) {
                executeStandardCallback(JsonResponses.errorJson("Service unavailable."), callbackId);
            }
        }
    }

    private void registerShareReceiver() {

        // Below API 23 no receiver is registered, matching the API-level default of
        // verveHandlesStorage.
        if (Build.VERSION.SDK_INT < 23) {
            return;
        }

        // Only one receiver exists at a time. A repeated call reuses it, and the caller refills
        // its fields.
        if (this.shareReceiver != null) {
            // Already registered.
            return;
        }

        this.shareReceiver = new ShareRequest() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int requestCode = intent.getIntExtra("RequestPermissionActivity.BroadCast.RequestCode", 0);
                // A broadcast without the extra reads as 0 and is ignored. The receiver is still
                // unregistered below after any broadcast matching the filter, whatever its request
                // code.
                if (requestCode == 60003) {
                    boolean isPermissionGranted = intent.getBooleanExtra("RequestPermissionActivity.BroadCast.Result", false);
                    if (isPermissionGranted) {
                        //Start the download.
                        eventBridge.handleDownload(service, text, url, imageUrl, callbackId);
                    } else {
                        // Start the intent without image.
                        eventBridge.runShareIntent(service, text, url, null, callbackId);
                    }
                }

                // Unregister the receiver.
                unregisterShareReceiver();
            }
        };

        Context context = getContext();
        // Registration uses the application context, the same context unregisterShareReceiver
        // uses.
        android.support.v4.content.LocalBroadcastManager.getInstance(context.getApplicationContext()).registerReceiver(this.shareReceiver, new IntentFilter("RequestPermissionActivity.Broadcast"));
    }

    abstract class ShareRequest extends BaseShareReceiver {

        protected String service;
        protected String text;
        protected String imageUrl;
        protected String callbackId;

        public void setService(String service) {
            this.service = service;
        }

        public void setText(String text) {
            this.text = text;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        public void setCallbackId(String callbackId) {
            this.callbackId = callbackId;
        }
    }

    final void unregisterShareReceiver() {

        // Below API 23 nothing was registered, so there is nothing to remove.
        if (Build.VERSION.SDK_INT < 23) {
            return;
        }

        if (this.shareReceiver == null) {
            // Not registered.
            return;
        }

        Context context = getContext();
        android.support.v4.content.LocalBroadcastManager.getInstance(context.getApplicationContext()).unregisterReceiver(this.shareReceiver);
        // Clearing the field lets registerShareReceiver create a fresh receiver for the next
        // share.
        this.shareReceiver = null;
    }

    /**
     * Return the window context for the adview.
     * @return Context window context for the adview if any.
     */
    private Context getAdViewContext() {
        if (adViewRef == null || adViewRef.get() == null) {
            return null;
        }

        // The parent must be a View, because the cast below throws otherwise. A detached AdView
        // has no parent and yields null.
        ViewParent parent = adViewRef.get().getParent();
        if (parent == null) {
            return null;
        }

        return ((View)parent).getContext();
    }

    /**
     * Return the context of the webview.
     * @return the webview's context.
     */
    private Context getContext() {
        return webView.getContext();
    }

    /**
     * Make sure the progress dialog is dismissed.
     */
    public void dismissProgress() {

        if (progressDialog == null) {
            return;
        }

        if (progressDialog.isShowing()) {
            // The dialog is cancelled here rather than just dismissed, and the reference is
            // cleared in either case.
            progressDialog.cancel();
        }

        progressDialog = null;
    }

    /**
     * Notify the javascript that its bounds have changed.
     *
     * @param newBounds The new bounds for this adview.
     */
    public void fitToBounds(final Size newBounds) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                String json = JsonResponses.sizeToJson(newBounds);
                // A null size JSON calls fitToBounds() with no argument. Otherwise the JSON is
                // passed as a literal object, not as a quoted string.
                if (webView.isDestroyed()) {
                    // No webview.
                } else if (json == null) {
                    final String jsCall = "javascript:fitToBounds();";
                    webView.loadUrl(jsCall);
                } else {
                    final String jsCall = String.format("javascript:fitToBounds(%s);", json);
                    webView.loadUrl(jsCall);
                }
            }
        });
    }

    /**
     * Notify the javascript on the result of a resize callback request.
     *
     * @param result         true means that the resize would allow new resize view. false otherwise
     * @param errorMessage   error message. this should be null if success is true.
     * @param availableSize  The maximum size the container can change to.
     * @param requestCallbackId callback id for this callback.
     */
    public void executeResizeCallback(final boolean result, final String errorMessage, final ResizeBounds availableSize, final String requestCallbackId) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                boolean adjustedResult = result;
                String adjustedErrorMessage = errorMessage;
                String resizeBoundsJson = null;

                // See if we can parse the available size.
                if (availableSize != null) {
                    try {
                        // When the available size can't be turned into JSON, the reply is forced
                        // to false with its own message, whatever result was passed in.
                        resizeBoundsJson = availableSize.getJson();
                    } catch (JSONException e) {
                        // We ask for success to be false in this case.
                        adjustedErrorMessage = "Could not parse available bounds.";
                        adjustedResult = false;
                    }
                }

                if (webView.isDestroyed()) {
                    // No webview.
                } else {
                    // String.format prints null as the word null. A successful call with a null
                    // error message therefore reaches the script as the string 'null', and a
                    // missing size arrives as 'null' too. The boolean is unquoted, so it arrives
                    // as a real true or false.
                    webView.loadUrl(String.format("javascript:vrvsdk.executeRequestNewBoundsCallback(%s, '%s', '%s', '%s');", adjustedResult, escapeJsString(adjustedErrorMessage), resizeBoundsJson, escapeJsString(requestCallbackId)));
                }
            }
        });
    }

    /**
     * Store the new scroll state and pass it on to the scroll listeners.
     *
     * @param visible       Visible area.
     * @param rendered      Rendered size.
     * @param maxSize       Maximum size.
     * @param position      Position of the AdView.
     * @param stageBase     Stage base.
     * @param scrollOffsets Scroll offsets.
     * @param occluded      Set to true if the AdView is occluded.
     */
    public void updateScrollState(Point visible, Size rendered, Size maxSize, Point position, Point stageBase, Size scrollOffsets, boolean occluded) {
        // Convert everything to js world
        String jsonForm = JsonResponses.buildLayoutJson(visible, rendered, maxSize, position, stageBase, scrollOffsets, occluded);
        // The layout is stored before dispatch, so sendScrollDataEvent can answer even when nobody
        // is subscribed.
        lastScrollState = jsonForm;

        // The event goes through eventBridge rather than straight to JsBridgeImpl, so the wrapper
        // set in the constructor sees every scroll event.
        eventBridge.onScrollDataEvent(lastScrollState);
    }

    /**
     * Notify the javascript that the visibility state has changed.
     *
     * @param visible True for visible, false for not visible.
     */
    public void notifyVisibilityChanged(final boolean visible) {

        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                String json = JsonResponses.visibilityStateJson(visible);

                // WebView can be released at this point.
                if (webView == null || webView.isDestroyed()) {
                    return;
                }

                // Unlike the callback helpers, this string is loaded without the tab and newline
                // replacement.
                webView.loadUrl(String.format("javascript:vrvsdk.executeVisibilityChangeListeners('%s');", json));
            }
        });
    }

    /**
     * Return the visibility subscriber count.
     *
     * @return Count of visibility subscribers.
     */
    public long getVisibilitySubscriberCount() {
        return visibilitySubscriberCount;
    }

    /**
     * Register the bridge with the webview instance.
     *
     * @param webView Recipient of the AdViewJsBridge.
     */
    @SuppressLint("AddJavascriptInterface")
    public void registerJsInterface(VerveWebView webView) {
        // On API 17 and above, page script can reach only the @JavascriptInterface methods.
        // onScrollDataEvent, handleDownload and runShareIntent stay callable from Java only.
        webView.addJavascriptInterface(eventBridge, "inova_android_vrvsdk");
    }

    /**
     * Parse a collection of ScrollRegions from a Json string.
     *
     * @param regionsJson String containing Json representation of zero or more scroll regions.
     * @return List of ScrollRegions. Can throw an exception if the parsing fails.
     * @throws JSONException Throws an exception when the parsing fails.
     */
    private List<ScrollRegion> parseScrollRegions(String regionsJson) throws JSONException {
        List<ScrollRegion> result = new ArrayList<>();

        // "[]" gives an empty list. A missing x, y, width or height key, or a non-object item,
        // throws JSONException. org.json's getInt also accepts numeric strings and truncates
        // fractions, so 5.7 becomes 5.
        JSONArray regions = new JSONArray(regionsJson);
        for (int i = 0; i < regions.length(); i++) {
            JSONObject item = regions.getJSONObject(i);

            Point point = new Point(item.getInt("x"), item.getInt("y"));
            Size size = new Size(item.getInt("width"), item.getInt("height"));

            ScrollRegion region = new ScrollRegion(point, size);
            result.add(region);
        }

        return result;
    }

    /**
     * Interface that will let this bridge class communicate with the holding AdView instance regarding the launching
     * of the visibility looper.
     */
    interface VisibilityListener {

        /**
         * The javascript has a visibility listener that wishes to be notified.
         */
        void onVisibilitySubscribed();

        /**
         * The javascript removed all visibility listener.
         */
        void onVisibilityUnsubscribed();
    }

    public void stopSensors() {
        // This stops the sensors regardless of the subscriber counts, which are left unchanged.
        deviceSensors.stop(getContext());
    }

    private void saveNotification(String text, String isoDate) {

        // This will store the desired notifications.
        JSONArray saveNotifications = new JSONArray();

        // Grab handle to shared preferences.
        Context context = getContext();
        SharedPreferences sp = context.getSharedPreferences("verveapi", Context.MODE_PRIVATE);

        // This is where we're going to save the notifications.
        String spNotifications = "ad_notifications";

        // See if there's anything already in that identifier.
        if (sp.contains(spNotifications)) {
            // Entries whose date is unparsable or not strictly in the future are dropped. If
            // reading fails partway, only the entries collected before the failure are kept.
            String sericalizedJson = sp.getString(spNotifications, "");

            // We really don't care if the following operations fail.
            try {
                Date utcNow = new Date();
                JSONObject notificationObject = new JSONObject(sericalizedJson);
                JSONArray notificationArray = notificationObject.getJSONArray("notifications");
                for (int i = 0; i < notificationArray.length(); i++) {
                    JSONObject notif = notificationArray.getJSONObject(i);
                    String notifDate = notif.getString("notifDate");
                    Date parsedNotifDate = AdUtils.parseDate(notifDate);

                    if (parsedNotifDate == null) {
                        // Unparsable date, drop the notification.
                    } else if (parsedNotifDate.getTime() > utcNow.getTime()) {
                        // notification date is in the future.
                        saveNotifications.put(notif);
                    }
                }
            } catch (Exception e) {
                // Ignored. Either no notifications yet or notifications all expired.
            }
        }

        try {
            // At this point, the cleanup was done.
            JSONObject currentNotifications = new JSONObject();
            // The new entry is always appended with the caller's original date string, without the
            // future-date check. The stored shape is
            // {"notifications":[{"notifText":...,"notifDate":...}]}.
            currentNotifications.put("notifText", text);
            currentNotifications.put("notifDate", isoDate);

            saveNotifications.put(currentNotifications);
            JSONObject finalNotificationArray = new JSONObject();
            finalNotificationArray.put("notifications", saveNotifications);
            // apply() writes asynchronously, and a later read in this process already sees the new
            // value.
            sp.edit().putString(spNotifications, finalNotificationArray.toString()).apply();
        } catch (JSONException e) {
            // Being unable to save a notification here shouldn't be horrible.
        }
    }

    /**
     * A short method for making it easy to run some code on the main thread.
     * @param runnable Code to run on the main thread.
     */
    private void runOnMainThread(Runnable runnable) {
        // The runnable is always posted, even from the main thread, so it runs after the current
        // call returns. Runnables posted from one thread run in the order they were posted.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * Encode a value for use inside a quoted javascript string literal.
     * @param value Value to encode.
     * @return Encoded value, or null if the value is null.
     */
    private static String escapeJsString(String value) {
        if (value == null) {
            return null;
        }

        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }
}
