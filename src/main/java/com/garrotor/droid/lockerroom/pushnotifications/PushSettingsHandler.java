/*
 * Builds the push section of the settings screen and appends it to the given layout. The section
 * has a master Alerts switch, one row per configured tag that has a display name, and vibrate and
 * sound rows. The master switch and the tag switches write to SettingsManager and set a result
 * code on the activity that marks push settings as changed. The master switch also enables or
 * disables every tag, vibrate and sound row through pushNotificationTagViews. Subclasses add their
 * own rows through initViews and handle admin settings, custom actions and pause.
 */
package com.garrotor.droid.lockerroom.pushnotifications;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.managers.SettingsManager;
import com.garrotor.droid.lockerroom.v2.SettingsActivity;
import com.garrotor.droid.lockerroom.v2.SettingsViewBuilder;
import com.garrotor.droid.lockerroom.v2.VerveApplication;
import com.garrotor.droid.lockerroom.v2.VerveUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

public abstract class PushSettingsHandler {
    /**
     * Rows that the Alerts switch enables or disables as a group; rebuilt on each initPushViews
     * call.
     */
    ArrayList<View> pushNotificationTagViews = new ArrayList<>();
    View idView;

    public abstract void cleanup();

    public abstract void customAction(SettingsActivity settingsActivity, int settingsType);

    public abstract void initAdminSettings(SettingsActivity settingsActivity, LinearLayout linearLayout);

    protected abstract void initViews(SettingsActivity settingsActivity, LinearLayout linearLayout);

    public abstract void onPause(SettingsActivity settingsActivity);

    /**
     * Builds nothing unless the push handler reports it has started.
     */
    public void initPushViews(final SettingsActivity activity, LinearLayout layoutToAdd) {
        if (VerveApplication.getInstance().getPushHandler().isStarted()) {
            final SettingsManager settingsManager = SettingsManager.getInstance();
            Integer color = VerveApplication.getInstance().getFlexibleUiHandler().getSettingsBackground(activity.getApplicationContext());
            // A null background colour is treated as -1 before the darkness test, and the result
            // selects the dark or light styling of the builder.
            boolean dark = VerveUtils.isColorDark(color == null ? -1 : color.intValue());
            SettingsViewBuilder settingsViewBuilder = new SettingsViewBuilder(activity.getApplication(), dark);
            LayoutInflater inflater = LayoutInflater.from(layoutToAdd.getContext());
            View alertsLabel = inflater.inflate(R.layout.settings_item_section_with_button, null);
            TextView label = (TextView) alertsLabel.findViewById(R.id.textLeft);
            label.setText(R.string.alerts);
            View alertsButton = alertsLabel.findViewById(R.id.buttonOnOff);
            SettingsViewBuilder.setOnOffButton(alertsButton, settingsManager.isPushEnabled());
            alertsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the stored flag on every click and flips it, so the button follows the
                    // stored state rather than the view's own state.
                    boolean enabled = !settingsManager.isPushEnabled();
                    SettingsManager.getInstance().setPushEnabled(enabled);
                    // Marks push settings as changed so the caller can re-apply them when this
                    // screen returns.
                    activity.setResult(SettingsActivity.CODE_UPDATE_PUSH_NOTIFICATIONS);
                    PushSettingsHandler.this.handleAlertsGroupEnable(activity, enabled);
                    SettingsViewBuilder.setOnOffButton(v, enabled);
                }
            });
            VerveApplication.getInstance().getFlexibleUiHandler().applySettingsSectionItemRules(alertsLabel);
            layoutToAdd.addView(alertsLabel);
            initViews(activity, layoutToAdd);
            // Cleared only after initViews has run, so the list ends up holding just the rows
            // added below; anything put into it earlier, including in initViews, is removed.
            this.pushNotificationTagViews.clear();
            String[] tags = settingsManager.getPushTags();
            if (tags != null && tags.length > 0) {
                for (final String tag : tags) {
                    // Tags with no stored display name get no row, e.g. an entry configured as
                    // "news|", whose label is empty.
                    if (!TextUtils.isEmpty(settingsManager.getPushTagsName(tag))) {
                        View tagRow = inflater.inflate(R.layout.settings_item_with_button, null);
                        TextView tagLabel = (TextView) tagRow.findViewById(R.id.textLeft);
                        tagLabel.setText(settingsManager.getPushTagsName(tag));
                        View tagButton = tagRow.findViewById(R.id.buttonOnOff);
                        SettingsViewBuilder.setOnOffButton(tagButton, settingsManager.isPushNotificationTagEnabled(tag));
                        tagButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Re-reads the tag's stored state on each click, flips it, and
                                // redraws the button from the value read back.
                                boolean enabled = settingsManager.isPushNotificationTagEnabled(tag);
                                settingsManager.setPushNotificationTag(tag, !enabled);
                                activity.setResult(SettingsActivity.CODE_UPDATE_PUSH_NOTIFICATIONS);
                                SettingsViewBuilder.setOnOffButton(v, settingsManager.isPushNotificationTagEnabled(tag));
                            }
                        });
                        layoutToAdd.addView(tagRow);
                        VerveApplication.getInstance().getFlexibleUiHandler().applySettingsItemRules(tagRow);
                        this.pushNotificationTagViews.add(tagRow);
                    }
                }
            }
            // The vibrate and sound rows take their starting state from the push handler rather
            // than from SettingsManager, and both join the group controlled by the Alerts switch.
            PushHandler pushHandler = VerveApplication.getInstance().getPushHandler();
            View vibrationItem = settingsViewBuilder.createItemWithButton(R.string.vibrate, SettingsActivity.SettingsType.SETTINGS_ALERTS_VIBRATE, activity);
            SettingsViewBuilder.setOnOffButton(vibrationItem.findViewById(R.id.buttonOnOff), pushHandler.isVibrationEnabled());
            layoutToAdd.addView(vibrationItem);
            this.pushNotificationTagViews.add(vibrationItem);
            View soundItem = settingsViewBuilder.createItemWithButton(R.string.sound, SettingsActivity.SettingsType.SETTINGS_ALERTS_SOUND, activity);
            SettingsViewBuilder.setOnOffButton(soundItem.findViewById(R.id.buttonOnOff), pushHandler.isSoundEnabled());
            layoutToAdd.addView(soundItem);
            this.pushNotificationTagViews.add(soundItem);
            // Applies the master state once all rows exist, so when alerts are off every grouped
            // row starts disabled.
            handleAlertsGroupEnable(activity, settingsManager.isPushEnabled());
        }
    }

    /**
     * Passes each grouped row's disableView child to the activity, which enables or disables it.
     */
    private void handleAlertsGroupEnable(SettingsActivity activity, boolean enable) {
        Iterator<View> it = this.pushNotificationTagViews.iterator();
        while (it.hasNext()) {
            View view = it.next();
            View disableView = view.findViewById(R.id.disableView);
            activity.handleViewEnable(disableView, enable);
        }
    }

    /**
     * Flips the handler's vibration flag and redraws the button from the value read back; does
     * nothing without a push handler.
     */
    public void toggleVibration(View v) {
        PushHandler pushHandler = VerveApplication.getInstance().getPushHandler();
        if (pushHandler != null) {
            pushHandler.setVibrateEnabled(!pushHandler.isVibrationEnabled());
            SettingsViewBuilder.setOnOffButton(v, pushHandler.isVibrationEnabled());
        }
    }

    public void toggleSound(View v) {
        PushHandler pushHandler = VerveApplication.getInstance().getPushHandler();
        if (pushHandler != null) {
            pushHandler.setSoundEnabled(!pushHandler.isSoundEnabled());
            SettingsViewBuilder.setOnOffButton(v, pushHandler.isSoundEnabled());
        }
    }

    /**
     * Clears the push tags only when push has started, then sets the first-time flag so the enable
     * prompt appears again, and disables push.
     */
    public void onAppReset() {
        PushHandler pushHandler = VerveApplication.getInstance().getPushHandler();
        if (pushHandler.isStarted()) {
            VerveApplication.getInstance().getPushHandler().setPushTags(new HashSet<String>());
        }
        SettingsManager.getInstance().setFirstTimePushNotifications(true);
        pushHandler.enablePush(false);
    }

    public void onResume() {
        this.idView = null;
    }
}
