/*
 * Runs push-notification setup for the navigation screen once push has started. It reads the tag
 * configuration from user preferences and parses each entry into a tag code and a display label.
 * It seeds each tag's default on/off state and hands the code and label lists to SettingsManager.
 * It then asks the user once whether to enable notifications, and reconciles the configured tags
 * with the tag set the push handler reports. onStart either runs this at once or hands over a
 * listener that runs it when start completes, and onStop dismisses any open prompt; subclasses
 * supply the inbox intent and the resume and saved-state handling.
 */
package com.garrotor.droid.lockerroom.pushnotifications;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.garrotor.capi.UserPreferences;
import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.common.Logger;
import com.garrotor.droid.lockerroom.managers.SettingsManager;
import com.garrotor.droid.lockerroom.v2.NavigationActivity;
import com.garrotor.droid.lockerroom.v2.VerveApplication;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public abstract class PushNavigationHandler {
    /**
     * The first-time prompt, kept so onStop can dismiss it; null when no prompt has been created
     * or after dismissDialog has run.
     */
    private AlertDialog pushNotificationsDialog;

    /**
     * Listener passed to the application while push has not yet started; when start completes it
     * runs the same tag setup that onStart would have run directly.
     */
    private final class NavigationPushStartListener implements PushHandler.PushStartListener {
        /**
         * Held weakly, so a pending start callback does not keep the activity reachable after it
         * is gone.
         */
        private WeakReference<NavigationActivity> activityRef;

        NavigationPushStartListener(NavigationActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onPushStarted() {
            NavigationActivity activity = this.activityRef.get();
            // Setup can show a dialog on the activity, so it is skipped when the activity has been
            // collected or is already finishing.
            if (activity != null && !activity.isFinishing()) {
                PushNavigationHandler.this.initializePushAndTags(activity);
            }
        }
    }

    public void cleanup() {
    }

    public abstract Intent createInboxIntent();

    public abstract void handleBundleOnCreate(NavigationActivity navigationActivity, Bundle bundle);

    public abstract void onResume(NavigationActivity navigationActivity);

    public abstract void onSavedInstanceState(Bundle bundle);

    /**
     * Does nothing when the application has no push handler. Otherwise it parses the tag
     * configuration, stores the tag codes and labels, shows the first-time prompt if needed, and
     * only then starts the tag reconciliation in initPushTags.
     */
    private void initializePushAndTags(NavigationActivity activity) {
        String[] tags;
        PushHandler pushHandler = VerveApplication.getInstance().getPushHandler();
        if (pushHandler != null) {
            UserPreferences preferences = VerveApplication.getInstance().getCAPI().getUserPreferences();
            String tagsKeyString = pushHandler.getTagsKeyString();
            ArrayList<String> tagKeys = new ArrayList<>();
            ArrayList<String> tagLabels = new ArrayList<>();
            // The primary key is tried first; if its value is empty, both the key and the value
            // switch to the fallback key, so the key tested below is the fallback key whenever the
            // primary value was empty.
            String tagsString = preferences.getValue(tagsKeyString, "");
            if (TextUtils.isEmpty(tagsString)) {
                tagsKeyString = pushHandler.getTagsFallbackKeyString();
                tagsString = preferences.getValue(tagsKeyString, "");
            }
            // Each entry is code[|name][|on/off]
            String[] tagsList = TextUtils.isEmpty(tagsString) ? new String[0] : tagsString.split("\\s*,\\s*");
            // With an empty key the stored tag array is null, but the empty code and label lists
            // are still stored.
            if (!TextUtils.isEmpty(tagsKeyString)) {
                if (pushHandler.getPushType() == PushHandler.PUSH_TYPE_ONE_SIGNAL) {
                    for (String s : tagsList) {
                        // Records whether the entry had a separator at all, because split drops
                        // trailing empty strings: "news|" splits to just ["news"], and that case
                        // gets an empty label instead of reusing the code.
                        boolean invalidCfg = s.contains("|");
                        String[] tokens = s.split("\\|");
                        String tagName = "";
                        boolean enabled = true;
                        // Full form code|label|flag, e.g. "news|News|off" gives code "news", label
                        // "News" and disabled by default.
                        if (tokens.length == 3) {
                            tagName = tokens[1];
                            enabled = isPushTagEnabledByDefault(tokens[2]);
                        } else if (tokens.length == 2) {
                            // With two tokens the second is either the flag or the label:
                            // "news|on" gives label "news" and enabled, while "news|News" gives
                            // label "News" and the default of enabled.
                            if ("on".equalsIgnoreCase(tokens[1]) || "off".equalsIgnoreCase(tokens[1])) {
                                enabled = isPushTagEnabledByDefault(tokens[1]);
                                tagName = tokens[0];
                            } else {
                                tagName = tokens[1];
                            }
                        } else if (tokens.length == 1) {
                            if (invalidCfg) {
                                tagName = "";
                            } else {
                                tagName = tokens[0];
                            }
                        }
                        // The code is always the first token when there is one; only an entry such
                        // as "|", which splits to no tokens, leaves both code and label empty.
                        String tagCode = tagName;
                        if (tokens.length > 0) {
                            tagCode = tokens[0];
                        }
                        tagKeys.add(tagCode);
                        tagLabels.add(tagName);
                        // Called for every entry, including ones with an empty label, so each code
                        // gets a stored default.
                        handleDefaultPushTagOption(tagCode, enabled);
                    }
                } else if (pushHandler.getPushType() == PushHandler.PUSH_TYPE_URBAN_AIRSHIP) {
                    for (String s : tagsList) {
                        String[] tokens = s.split("\\|");
                        String tagName = "";
                        boolean enabled = true;
                        if (tokens.length == 3) {
                            tagName = tokens[1];
                            enabled = isPushTagEnabledByDefault(tokens[2]);
                        } else if (tokens.length != 2) {
                            // Covers one token and zero tokens, e.g. "scores" gives code and label
                            // "scores".
                            tagName = tokens.length > 0 ? tokens[0] : "";
                        } else if ("on".equalsIgnoreCase(tokens[1]) || "off".equalsIgnoreCase(tokens[1])) {
                            enabled = isPushTagEnabledByDefault(tokens[1]);
                            tagName = tokens[0];
                        } else {
                            tagName = tokens[1];
                        }
                        String tagCode = tokens.length > 0 ? tokens[0] : tagName;
                        tagKeys.add(tagCode);
                        tagLabels.add(tagName);
                        handleDefaultPushTagOption(tagCode, enabled);
                    }
                }
                // Tag codes in configuration order; duplicate codes are kept as they appear.
                tags = new String[tagKeys.size()];
                tags = tagKeys.toArray(tags);
            } else {
                tags = null;
            }
            // Both values are stored even when no entries were parsed, replacing whatever was
            // stored before.
            SettingsManager.getInstance().setPushNotificationTags(tags);
            SettingsManager.getInstance().setPushNotificationTagsNames(tagKeys, tagLabels);
            handlePush(activity);
            initPushTags();
        }
    }

    /**
     * Returns false only for "off" in any letter case. "on" gives true, and any other value is
     * logged as a warning and also gives true, e.g. "yes" returns true and logs a warning.
     */
    private boolean isPushTagEnabledByDefault(String enableOption) {
        boolean enabledByDefault = true;
        if ("on".equalsIgnoreCase(enableOption) || "off".equalsIgnoreCase(enableOption)) {
            enabledByDefault = true;
            if ("off".equalsIgnoreCase(enableOption)) {
                enabledByDefault = false;
            }
        } else {
            Logger.logDebug("Not valid on or off option for push tags configuration!");
            VerveApplication.getInstance().getEventLogger().logWarningPush("NavigationActivity-isPushTagEnabledByDefault", "Not valid on or off option for push tags configuration!");
        }
        return enabledByDefault;
    }

    /**
     * Writes the parsed default only when SettingsManager reports no stored option for the tag, so
     * a choice the user already made is left untouched.
     */
    private void handleDefaultPushTagOption(String tag, boolean enabled) {
        if (!SettingsManager.getInstance().isPushNotificationTagEnabledOptionAvailable(tag)) {
            SettingsManager.getInstance().setPushNotificationTag(tag, enabled);
        }
    }

    /**
     * When isPushStarted returns true, setup runs at once; otherwise it can only run later through
     * the listener's onPushStarted.
     */
    public void onStart(NavigationActivity activity) {
        if (VerveApplication.getInstance().isPushStarted(new NavigationPushStartListener(activity))) {
            initializePushAndTags(activity);
        }
    }

    public void onStop() {
        dismissDialog();
    }

    /**
     * Dismisses the prompt only if it is showing, but always drops the reference so a second
     * onStop does nothing.
     */
    private void dismissDialog() {
        if (this.pushNotificationsDialog != null) {
            if (this.pushNotificationsDialog.isShowing()) {
                this.pushNotificationsDialog.dismiss();
            }
            this.pushNotificationsDialog = null;
        }
    }

    /**
     * Shown only while the first-time flag is set. Yes enables push and No disables it;
     * setCancelable(false) blocks back-button and outside-touch dismissal, and the cancel listener
     * treats any cancel as No.
     */
    private void handlePush(NavigationActivity activity) {
        if (SettingsManager.getInstance().isFirstTimePushNotificaitons()) {
            this.pushNotificationsDialog = new AlertDialog.Builder(activity).setTitle(R.string.push_notifications).setMessage(R.string.do_you_want_to_enable_notifications).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    PushNavigationHandler.this.handleFirstTimePush(true);
                    dialog.dismiss();
                }
            }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    PushNavigationHandler.this.handleFirstTimePush(false);
                    dialog.dismiss();
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    PushNavigationHandler.this.handleFirstTimePush(false);
                    dialog.dismiss();
                }
            }).create();
            this.pushNotificationsDialog.setCancelable(false);
            this.pushNotificationsDialog.show();
        }
    }

    /**
     * With no push handler, both steps are skipped and the first-time flag stays set, so the
     * prompt is shown again on the next setup.
     */
    private void handleFirstTimePush(boolean enable) {
        PushHandler pushHandler = VerveApplication.getInstance().getPushHandler();
        if (pushHandler != null) {
            SettingsManager.getInstance().setFirstTimePushNotifications(false);
            pushHandler.enablePush(enable);
        }
    }

    /**
     * Requests the push handler's current tag set; the set passed back goes straight to
     * handleReceivedTags.
     */
    private void initPushTags() {
        VerveApplication.getInstance().getPushHandler().getPushTags(new PushHandler.GetTagsListener() {
            @Override
            public void onTagsReceived(Set<String> tags) {
                PushNavigationHandler.this.handleReceivedTags(tags);
            }
        });
    }

    /**
     * With configured tags, stored tags that are no longer used are removed first. Each configured
     * tag that the received set lacks and that SettingsManager does not report as added is put
     * into the set and enabled. E.g. configured {news, scores}, received {news}, scores not yet
     * added: the set becomes {news, scores} and scores is enabled. With no configured tags the
     * received set is emptied, and updatePushTags is called in both cases.
     */
    private void handleReceivedTags(Set<String> tags) {
        String[] pushSettings = SettingsManager.getInstance().getPushTags();
        if (pushSettings != null && pushSettings.length > 0) {
            SettingsManager.getInstance().removeUnusedUsedPushTags(pushSettings);
            HashSet<String> newTags = new HashSet<>();
            for (String str : pushSettings) {
                if (!tags.contains(str) && !SettingsManager.getInstance().isPushTagAdded(str)) {
                    newTags.add(str);
                }
            }
            if (newTags.size() > 0) {
                Iterator<String> it = newTags.iterator();
                while (it.hasNext()) {
                    String tag = it.next();
                    tags.add(tag);
                    SettingsManager.getInstance().setPushNotificationTag(tag, true);
                }
            }
        } else {
            tags.clear();
        }
        VerveApplication.getInstance().getPushHandler().updatePushTags();
    }

    /**
     * Only result code 16666 does anything; it re-applies the stored enabled flag to the push
     * handler and then refreshes the tags.
     */
    public void updatePushOnResult(int resultCode) {
        if (resultCode == 16666) {
            boolean enabled = SettingsManager.getInstance().isPushEnabled();
            PushHandler pushHandler = VerveApplication.getInstance().getPushHandler();
            pushHandler.enablePush(enabled);
            pushHandler.updatePushTags();
        }
    }

    /**
     * Builds an intent for NavigationActivity carrying the block name, plus the rich-push message
     * id only when it is non-empty; UANavigationHandler reads the message id back under the same
     * extra key.
     */
    public static Intent createPushIntent(String blockName, String messageId, Context context) {
        Intent intent = new Intent(context, NavigationActivity.class);
        intent.putExtra("NotificationRoutingActivity.NavigationBlockName", blockName);
        if (!TextUtils.isEmpty(messageId)) {
            intent.putExtra("NotificationRoutingActivity.RichPushMessageId", messageId);
        }
        return intent;
    }
}
