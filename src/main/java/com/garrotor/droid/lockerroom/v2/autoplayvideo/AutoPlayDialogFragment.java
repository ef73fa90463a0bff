/*
 * Asks the user whether videos may play on their own, in a dialog whose two choice buttons are
 * built in code and tagged with DialogButton strings. Every button click goes through onClick,
 * which reads the tag, stores the choice in SettingsManager, passes a can-autoplay result to the
 * listener and dismisses. Cancelling passes false instead. The listener must be set before the
 * dialog is shown for either result to be reported.
 */
package com.garrotor.droid.lockerroom.v2.autoplayvideo;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.common.Logger;
import com.garrotor.droid.lockerroom.managers.SettingsManager;
import com.garrotor.droid.lockerroom.v2.VerveUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class AutoPlayDialogFragment extends DialogFragment
        implements View.OnClickListener {

    private static final boolean enabled = true;

    private AutoPlayVideoHandler.AutoPlayVideoDialogListener dialogListener;

    public AutoPlayDialogFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without attaching, since the DialogFragment places the returned view in its
        // dialog itself.
        View view = inflater.inflate(R.layout.auto_play_videos_dialog, container, false);
        // The dialog exists here but has no content view yet, so the title feature can still be
        // removed.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Back presses and outside taps then go through onCancel, which reports false.
        setCancelable(true);

        Context ctx = getContext();

        ((TextView) view.findViewById(R.id.textViewText)).setText(getContext().getText(R.string.auto_play_dialog_message));
        ((TextView) view.findViewById(R.id.textViewTextSecondary)).setText(getContext().getText(R.string.auto_play_dialog_message_secondary));

        LinearLayout layout = (LinearLayout) view.findViewById(R.id.contentView);
        Button b = new Button(ctx);

        b.setText(getContext().getText(R.string.auto_play_dialog_button_positive));
        // The tag is the string onClick switches on to tell the two buttons apart.
        b.setTag(DialogButton.POSITIVE);
        b.setOnClickListener(this);

        Button negative = new Button(ctx);
        negative.setText(getContext().getText(R.string.auto_play_dialog_button_negative));
        negative.setTag(DialogButton.NEGATIVE);
        negative.setOnClickListener(this);

        layout.addView(b);
        layout.addView(negative);

        return view;

    }

    public void setAutoPlayVideoDialogListener(AutoPlayVideoHandler.AutoPlayVideoDialogListener dialogListener) {
        this.dialogListener = dialogListener;
    }

    /**
     * Reports false on cancel so the listener also hears back when no button was pressed.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (dialogListener != null) {
            dialogListener.onClose(false);
        }
    }

    @Override
    public void onClick(View v) {

        String type = DialogButton.UNKNOWN;

        boolean canAutoPlay = false;

        // do not crash with class cast exception
        try {
            type = (String) v.getTag();
        } catch (Exception e) {
            // keep the type as unknown
        }

        switch (type) {
            case DialogButton.POSITIVE:
                SettingsManager.getInstance().setAutoPlayVideos(true);

                // Choosing yes always turns the setting on, but the listener is told true only
                // when VerveUtils.isWifiForAutoPlayVideo also returns true for this view's
                // context.
                canAutoPlay = VerveUtils.isWifiForAutoPlayVideo(v.getContext());
                break;
            case DialogButton.NEGATIVE:
                // The negative case has no break, so after storing false it falls through to the
                // debug log below.
                SettingsManager.getInstance().setAutoPlayVideos(false);
            case DialogButton.UNKNOWN:
            default:
                Logger.logDebug("Type: " + type);
        }

        // Called before dismiss, with false unless the positive button was pressed and the
        // isWifiForAutoPlayVideo check passed.
        if (dialogListener != null) {
            dialogListener.onClose(canAutoPlay);
        }

        dismiss();

    }

    /**
     * SOURCE retention keeps this annotation out of compiled classes; only its String constants
     * are used at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface DialogButton {
        String POSITIVE = "positive";
        String NEGATIVE = "negative";
        String UNKNOWN = "unknown";
    }

}
