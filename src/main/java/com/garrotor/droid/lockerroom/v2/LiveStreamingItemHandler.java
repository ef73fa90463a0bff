/*
 * Shows or hides a live-stream button depending on whether the content API has a live streaming
 * item, and opens that stream when the button is tapped. A tap is routed by the item's delivery
 * method: an m3u8 URL goes to the in-app video player, an iframe value goes to a static-link
 * screen, and an external-player config of the form source:value is split and played with that
 * source. Failures and off-air periods are reported through dialogs, and the off-air dialog lists
 * the schedule using getLiveStreamTime. initialize must run first so that later request callbacks
 * have a button whose visibility they can change.
 */
package com.garrotor.droid.lockerroom.v2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.URLUtil;

import com.garrotor.capi.LiveStreamingDayPart;
import com.garrotor.capi.LiveStreamingItem;
import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.common.Logger;
import com.garrotor.droid.lockerroom.managers.ContentApiManager;
import com.garrotor.droid.lockerroom.v2.flexibleui.cssviews.CssImageButton;
import com.garrotor.droid.lockerroom.v2.videoplayer.VideoPlayerParams;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class LiveStreamingItemHandler {

    /**
     * String constants matched against the item's delivery method in openLiveStream's switch;
     * source retention means the annotation exists only at compile time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface LiveStreamingDeliveryMethod {
        String IFRAME = "iframe";
        String M3U8 = "m3u8";
        String EXTERNAL_PLAYER = "External Video Player";
    }

    /**
     * Codes that pick which dialog showPlaybackError displays.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ErrorType {
        int INTERNAL_PLAYER = 0;
        int EXTERNAL_PLAYER_COULD_NOT_PLAY = 1;
        int EXTERNAL_PLAYER_INVALID_CONFIG = 2;
        int LIVESTREAMING_NOT_AVAILABLE = 3;
    }

    private static final String LIVE_STREAM_TITLE = "Live Stream";

    /**
     * Distance in dp added to the left edge of the button's hit rect, so a touch in that leftmost
     * strip does not count as a press.
     */
    private static int HIT_SLOP_DP = 6;

    /**
     * Held weakly so the handler does not keep the activity alive; once the activity is collected,
     * getActivity yields null and every caller skips its work.
     */
    private WeakReference<VerveFragmentActivity> activityRef;
    private CssImageButton liveStreamButton;

    public LiveStreamingItemHandler(VerveFragmentActivity activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    private VerveFragmentActivity getActivity() {
        return (activityRef != null && activityRef.get() != null) ? activityRef.get() : null;
    }

    /**
     * Does nothing if the layout has no liveStreamButton. The starting visibility reflects only an
     * item already cached by the content API; requestLiveStreamingItem may change it later.
     */
    public void initialize(View rootView) {
        liveStreamButton = (CssImageButton) rootView.findViewById(R.id.liveStreamButton);
        if (liveStreamButton != null) {
            boolean hasLiveStreamingItem = VerveApplication.getInstance().getCAPI().getLiveStreamingItem() != null;
            setButtonVisible(hasLiveStreamingItem);

            liveStreamButton.setOnTouchListener(new View.OnTouchListener() {
                // Records whether the current gesture began inside the adjusted hit rect, so a
                // stream opens only when both the down and the up land inside.
                private boolean pressed = false;
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int x = (int) event.getX();
                    int y = (int) event.getY();
                    int action = event.getAction();
                    // When the button is disabled, down, up and cancel events skip this block but
                    // are still consumed by the final return.
                    if (liveStreamButton.isEnabled()) {
                        switch (action & MotionEvent.ACTION_MASK) {
                            case MotionEvent.ACTION_DOWN:
                                Rect r = new Rect();
                                liveStreamButton.getHitRect(r);
                                r.left += VerveUtils.pixFromDip(HIT_SLOP_DP, liveStreamButton.getContext());
                                if (r.contains(x, y)) {
                                    liveStreamButton.setPressed(true);
                                    pressed = true;
                                } else {
                                    liveStreamButton.setPressed(false);
                                    pressed = false;
                                }
                                // Consuming the down event is what makes the later move and up
                                // events of the gesture reach this listener.
                                return true;

                            case MotionEvent.ACTION_CANCEL:
                            // Cancel clears the press like up, but only up opens the stream when
                            // the pointer ends inside after a press that started inside.
                            case MotionEvent.ACTION_UP:
                                Rect rect = new Rect();
                                liveStreamButton.getHitRect(rect);
                                rect.left += VerveUtils.pixFromDip(HIT_SLOP_DP, liveStreamButton.getContext());
                                if (rect.contains(x, y)) {
                                    // Up and cancel share this branch, so the masked action is
                                    // checked again to keep a cancel from opening the stream.
                                    if (pressed && (action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                                        openLiveStream();
                                    }
                                }
                                // The press state is cleared after every up or cancel, whether or
                                // not the stream opened.
                                liveStreamButton.setPressed(false);
                                pressed = false;
                                return true;
                        }
                    }
                    // Moving outside removes only the highlight and leaves pressed set, so a
                    // finger that leaves the area and returns before lifting still opens the
                    // stream.
                    if (action == MotionEvent.ACTION_MOVE) {
                        Rect rect = new Rect();
                        liveStreamButton.getHitRect(rect);
                        rect.left += VerveUtils.pixFromDip(HIT_SLOP_DP, liveStreamButton.getContext());
                        if (!rect.contains(x,y)) {
                            liveStreamButton.setPressed(false);
                        }
                    }
                    // Every event is consumed, so the view's own click handling never runs for
                    // this button.
                    return true;
                }
            });
        }
    }

    /**
     * The tap is reported before any check, so it is counted even when the activity is gone or is
     * already a LiveStreamingActivity, in which case nothing else happens.
     */
    private void openLiveStream() {
        VerveApplication.getInstance().getCAPI().reportLiveStreamingTapped();
        VerveFragmentActivity activity = getActivity();
        if (!(activity instanceof LiveStreamingActivity) && activity != null) {
            LiveStreamingItem liveStreamingItem = VerveApplication.getInstance().getCAPI().getLiveStreamingItem();
            if (liveStreamingItem != null) {
                // An item outside its scheduled hours shows the schedule dialog instead of trying
                // playback.
                if (!liveStreamingItem.isLiveStreamingAvailable()) {
                    showPlaybackError(activity, liveStreamingItem, null, ErrorType.LIVESTREAMING_NOT_AVAILABLE);
                    return;
                }

                switch (liveStreamingItem.getDeliveryMethod()) {
                    case LiveStreamingDeliveryMethod.M3U8:
                        String url = liveStreamingItem.getDeliveryValue();
                        // An empty URL is silently ignored: no player and no error dialog.
                        if (!TextUtils.isEmpty(url)) {
                            try {
                                // A fixed title and the HLS MIME type are passed; any exception
                                // while starting the player leads to the internal-player error
                                // path.
                                VideoPlayerParams params = new VideoPlayerParams(LIVE_STREAM_TITLE, liveStreamingItem.getDeliveryValue(),
                                        "", "application/x-mpegurl");

                                VerveUtils.playVideo(params, activity);
                            } catch (Exception e) {
                                showPlaybackError(activity, liveStreamingItem, e, ErrorType.INTERNAL_PLAYER);
                            }
                        }
                        break;
                    case LiveStreamingDeliveryMethod.IFRAME:
                        // The iframe value is passed on as the link to show.
                        openStaticLink(liveStreamingItem.getDeliveryValue());
                        break;
                    case LiveStreamingDeliveryMethod.EXTERNAL_PLAYER:
                        // The value must contain exactly one colon; for example "anvato : abc123"
                        // yields first part "anvato" and second part "abc123", which becomes the
                        // video argument while the first part names the source.
                        String configString = liveStreamingItem.getDeliveryValue();
                        String secondPart = getSecondPart(configString);
                        String firstPart = getFirstPart(configString);
                        if (isAnvatoConfig(firstPart, secondPart)) {
                            try {
                                VideoPlayerParams params = new VideoPlayerParams(LIVE_STREAM_TITLE, secondPart,
                                        "", "application/x-mpegurl");
                                VerveUtils.playVideoWithSource(params, activity, firstPart);
                            } catch (Exception e) {
                                showPlaybackError(activity, liveStreamingItem, e, ErrorType.EXTERNAL_PLAYER_COULD_NOT_PLAY);
                            }
                        } else {
                            // Any value that does not parse into a non-empty anvato source and a
                            // second part ends here, and both parts are included in the logged
                            // message.
                            showPlaybackError(activity, liveStreamingItem, new Exception("Incorrect configuration: " + firstPart + ":" + secondPart), ErrorType.EXTERNAL_PLAYER_INVALID_CONFIG);
                        }

                        break;
                    default:
                        // An unrecognised delivery method reuses the invalid-config error, so the
                        // user sees the same misconfigured message.
                        showPlaybackError(activity, liveStreamingItem, new Exception("Incorrect delivery method:" + liveStreamingItem.getDeliveryMethod()), ErrorType.EXTERNAL_PLAYER_INVALID_CONFIG);
                        break;
                }
            }
        }
    }

    /**
     * A NavigationActivity shows the link in place; any other activity starts
     * LiveStreamingActivity, and the uri is not passed along in that case.
     */
    private void openStaticLink(String uri) {
        VerveFragmentActivity activity = getActivity();
        if (activity != null) {
            if (activity instanceof NavigationActivity) {
                ((NavigationActivity) activity).showLiveStreamingStaticLink(uri);
            } else {
                activity.startActivity(LiveStreamingActivity.createIntent(activity));
            }
        }
    }

    /**
     * Requests the item only when none is cached; when one already exists no callback runs and the
     * visibility set by initialize stands. Callbacks before initialize finds the button leave
     * visibility unchanged.
     */
    public void requestLiveStreamingItem() {
        if (VerveApplication.getInstance().getCAPI().getLiveStreamingItem() == null){
            VerveApplication.getInstance().getCAPI().requestLieStreamingItem(new ContentApiManager.LiveStreamingItemCallback() {
                @Override
                public void onLiveStreamingItemReceived() {
                    if (liveStreamButton != null) {
                        setButtonVisible(true);
                    }
                }

                @Override
                public void onLiveStreamingItemFailed() {
                    Logger.logWarning("Live Streaming not available !");
                    if (liveStreamButton != null) {
                        setButtonVisible(false);
                    }
                }
            });
        }
    }

    /**
     * Visibility is applied to the button's parent, so everything inside that parent is shown or
     * hidden with it, and GONE also frees its layout space.
     */
    private void setButtonVisible(boolean isVisible) {
        if (liveStreamButton != null) {
            ((View) liveStreamButton.getParent()).setVisibility(isVisible ? View.VISIBLE: View.GONE);
        }
    }

    /**
     * The activity must be non-null, since every branch uses it for strings or dialogs;
     * openLiveStream checks this before calling.
     */
    private void showPlaybackError(final VerveFragmentActivity activity, @NonNull LiveStreamingItem item, @Nullable Exception exception, @ErrorType int errorType) {

        if (exception != null) {
            Logger.logWarning("Video player error", exception);

        }

        switch (errorType) {
            case ErrorType.EXTERNAL_PLAYER_INVALID_CONFIG:
                VerveUtils.showDialogOK(activity.getString(R.string.video_error), activity.getString(R.string.video_error_misconfigured), activity);
                break;
            case ErrorType.EXTERNAL_PLAYER_COULD_NOT_PLAY:
                VerveUtils.showDialogOK(activity.getString(R.string.video_error), activity.getString(R.string.video_error_could_not_play), activity);
                break;
            // When the in-app player fails but the delivery value is a valid URL, the user is
            // offered an external player instead of a plain error.
            case ErrorType.INTERNAL_PLAYER:
                String url = item.getDeliveryValue();
                if (URLUtil.isValidUrl(url)) {
                    VerveUtils.showExternalPlayerDialog(url, activity);
                } else {
                    VerveUtils.showDialogOK(activity.getString(R.string.video_error), activity.getString(R.string.video_error_not_valid_url), activity);
                }
                break;
            case ErrorType.LIVESTREAMING_NOT_AVAILABLE:
                StringBuilder message = new StringBuilder();
                String liveTime;
                // Each day part with a non-empty day adds one "from to to" line, and the joined
                // lines fill the placeholder in the not-available string.
                for (LiveStreamingDayPart dayPart : item.getDayParts()) {
                    String toTime = dayPart.getDay();
                    if (!TextUtils.isEmpty(toTime.toLowerCase())) {
                        liveTime = getLiveStreamTime(activity, dayPart, false) + " to " + getLiveStreamTime(activity, dayPart, true) + "\n";
                        message.append(liveTime);
                    }
                }
                final AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                builder.setMessage(String.format(activity.getString(R.string.live_streaming_not_available), message.toString()))
                        .setCancelable(true)
                        .setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
                break;
        }
    }

    /**
     * Returns the raw from or to string unchanged when it or the part's time zone string is empty;
     * otherwise returns a weekday name plus a short time such as "Monday 8:00 PM".
     */
    public String getLiveStreamTime(VerveFragmentActivity activity, LiveStreamingDayPart dayPart, boolean isToTime) {
        String time = dayPart.getFromTimeStr();
        if (isToTime) {
            time = dayPart.getToTimeStr();
        }

        if (!TextUtils.isEmpty(time) && !TextUtils.isEmpty(dayPart.getGmString())) {
            int hours = dayPart.getFromHours();
            int minutes = dayPart.getFromMinutes();
            if (isToTime) {
                hours = dayPart.getToHours();
                minutes = dayPart.getToMinutes();
            }

            Locale locale = Locale.US;
            // The calendar is built in the day part's own time zone, while the weekday and time
            // are printed in the device's zone, so the schedule is shifted: Monday 23:00 in a GMT
            // part prints as Tuesday 01:00 on a UTC+2 device.
            GregorianCalendar gc = (GregorianCalendar) GregorianCalendar.getInstance(
                    TimeZone.getTimeZone(dayPart.getGmString()), locale); // Force US locale to avoid inconsistencies

            gc.setFirstDayOfWeek(Calendar.SUNDAY);
            // The weekday is set within the current week, counted from Sunday, so the resulting
            // date depends on when the method runs.
            gc.set(GregorianCalendar.DAY_OF_WEEK, dayPart.getDayOfWeek());
            gc.set(Calendar.HOUR_OF_DAY, hours);
            gc.set(Calendar.MINUTE, minutes);
            gc.set(Calendar.SECOND, 0);
            gc.set(Calendar.MILLISECOND, 0);

            // The time format is the one defined by the locale time format
            SimpleDateFormat sdf = new SimpleDateFormat("EEEE", locale);
            StringBuilder sb = new StringBuilder(sdf.format(gc.getTime())).append(" ");
            // The short US time pattern, typically with an hour, minutes and an AM/PM marker, is
            // only a starting point; the hour letter is swapped below to match the device setting.
            DateFormat df = DateFormat.getTimeInstance(DateFormat.SHORT, locale);
            String pattern = ((SimpleDateFormat) df).toLocalizedPattern();
            SimpleDateFormat timeFormat = new SimpleDateFormat(pattern, locale);
            timeFormat.setTimeZone(TimeZone.getDefault());

            boolean is24HrFormat = android.text.format.DateFormat.is24HourFormat(activity);
            pattern = timeFormat.toPattern();
            // For 24-hour devices "h" becomes "H", but the marker letter stays in the pattern, so
            // the AM/PM text is removed from the output afterwards, leaving a trailing space such
            // as "20:00 ".
            if (is24HrFormat) {
                pattern = pattern.replace("h", "H");
                timeFormat = new SimpleDateFormat(pattern, locale);
                time = timeFormat.format(gc.getTime());
                time = time.replace("AM", "").replace("am", "").replace("PM", "").replace("pm", "");
            } else {
                // For 12-hour devices any "H" becomes "h", so the marker keeps its meaning.
                pattern = pattern.replace("H", "h");
                timeFormat = new SimpleDateFormat(pattern, locale);
                time = timeFormat.format(gc.getTime());
            }

            sb.append(time);
            time = sb.toString();
        }
        return time;
    }

    private String getSecondPart(String value){
        return getConfigPart(value, 1);
    }

    private String getFirstPart(String value){
        return getConfigPart(value, 0);
    }

    private String getConfigPart(String value, int index){
        String ans = "";
        if (index < 0 || index > 1){
            return ans;
        }

        if (!TextUtils.isEmpty(value)){
            String[] valueSplit = value.split(":");
            if (valueSplit.length == 2){
                ans = valueSplit[index].trim();
            }
        }
        return ans;
    }

    /**
     * True only when both parts are non-empty and the first equals "anvato" in any letter case.
     */
    private boolean isAnvatoConfig(String firstPart, String secondPart){
        if (!TextUtils.isEmpty(firstPart) && !TextUtils.isEmpty(secondPart)){
            return firstPart.equalsIgnoreCase("anvato");
        }
        return false;
    }
}
