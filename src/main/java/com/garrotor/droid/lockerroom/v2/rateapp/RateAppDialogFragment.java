/*
 * Shows the rate prompt as a dialog with a message and three buttons built in code. Each choice
 * becomes a reported action plus a change in RateApp's stored state. The button texts and the
 * cancelable flag come from RateAppDialogSettings. The listener set by RateApp is told about a
 * negative choice and about every close, whether by button or by cancel.
 */
package com.garrotor.droid.lockerroom.v2.rateapp;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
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
import com.garrotor.droid.lockerroom.managers.PageviewHandler;
import com.garrotor.droid.lockerroom.v2.VerveApplication;
import com.garrotor.droid.lockerroom.v2.VerveUtils;

public class RateAppDialogFragment extends DialogFragment implements View.OnClickListener {

    private RateApp.RateAppListener rateAppListener;

    /**
     * Stored as each button's view tag so one onClick can tell the buttons apart; UNKNOWN stands
     * for a tag that is not of this type.
     */
    private enum RateAppType {
        UNKNOWN,
        POSITIVE,
        NEGATIVE,
        NEUTRAL
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate( R.layout.rate_app_dialog, container, false );

        // Runs before the view is returned, so the dialog window is created without a title area.
        getDialog().requestWindowFeature( Window.FEATURE_NO_TITLE );
        // With isCancelable() returning false, a back press or an outside touch does not cancel
        // the dialog.
        setCancelable( RateAppDialogSettings.isCancelable() );

        Context context = getContext();
        TextView textView = (TextView) contentView.findViewById( R.id.textViewTitle );
        textView.setText( RateAppDialogSettings.getMessage( getContext() ) );

        LinearLayout layout = (LinearLayout) contentView.findViewById( R.id.contentView );

        Button positiveButton = new Button( context );
        positiveButton.setText( RateAppDialogSettings.getYesText( context ) );
        positiveButton.setTag( RateAppType.POSITIVE );
        positiveButton.setOnClickListener( this );

        Button negativeButton = new Button( context );
        negativeButton.setText( RateAppDialogSettings.getNoText( context ) );
        negativeButton.setTag( RateAppType.NEGATIVE );
        negativeButton.setOnClickListener( this );

        Button neutralButton = new Button( context );
        neutralButton.setText( RateAppDialogSettings.getLaterText( context ) );
        neutralButton.setTag( RateAppType.NEUTRAL );
        neutralButton.setOnClickListener( this );

        // Added in this order, so the neutral button sits between the positive and negative ones.
        layout.addView( positiveButton );
        layout.addView( neutralButton );
        layout.addView( negativeButton );

        return contentView;
    }

    public void setRateAppListener( RateApp.RateAppListener rateAppListener ) {
        this.rateAppListener = rateAppListener;
    }

    @Override
    public void onClick( View view ) {
        RateAppType type;
        try {
            // A tag of another type makes the cast throw ClassCastException, which falls through
            // to UNKNOWN and only logs.
            type = (RateAppType) view.getTag();
        }catch ( Exception e ) {
            type = RateAppType.UNKNOWN;
        }

        switch ( type ) {
            case POSITIVE:
                VerveApplication.getInstance().getCAPI().reportRateAppAction( PageviewHandler.RateAppAction.POSITIVE );
                // Positive and negative both set the permanent shown flag, which stops session
                // counting and any further prompt; neutral instead postpones through setLater.
                RateApp.setRateAppShown( true );
                Context context = getContext();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData( Uri.parse( VerveUtils.getStoreUrl( getContext() ) ) );
                // Opens the store page with ACTION_VIEW using the fragment's context.
                context.startActivity( intent );
                break;
            case NEGATIVE:
                VerveApplication.getInstance().getCAPI().reportRateAppAction( PageviewHandler.RateAppAction.NEGATIVE );
                RateApp.setRateAppShown( true );

                if ( rateAppListener != null ){
                    rateAppListener.onNoClicked();
                }
                break;
            case NEUTRAL:
                VerveApplication.getInstance().getCAPI().reportRateAppAction( PageviewHandler.RateAppAction.NEUTRAL );
                RateApp.setLater();
                break;
            default:
                Logger.logDebug( "Type: " + type.toString() );
                break;
        }
        // Runs for every button type, so RateApp.rateAppShowing is cleared before the dialog is
        // dismissed.
        if ( rateAppListener != null ) {
            rateAppListener.onClose();
        }
        dismiss();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        VerveApplication.getInstance().getCAPI().reportRateAppAction( PageviewHandler.RateAppAction.NEUTRAL );
        RateApp.setLater();
        if ( rateAppListener != null ) {
            rateAppListener.onClose();
        }
    }
}
