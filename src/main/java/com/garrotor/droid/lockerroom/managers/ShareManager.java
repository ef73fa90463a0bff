/*
 * Opens other apps for dialing, messaging and browsing, and shows dialogs for email and sharing.
 * Each intent method starts an activity for the given URI. When no installed app can handle it,
 * the method shows an error dialog instead of letting ActivityNotFoundException escape.
 * getInstance returns one instance created when the class loads.
 */
package com.garrotor.droid.lockerroom.managers;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentManager;

import com.garrotor.capi.ContentItem;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.common.Logger;
import com.garrotor.droid.lockerroom.v2.VerveUtils;
import com.garrotor.droid.lockerroom.v2.fragments.SendEmailDialogFragment;
import com.garrotor.droid.lockerroom.v2.fragments.ShareDialogFragment;

public class ShareManager {

    private static ShareManager instance = new ShareManager();

    public static ShareManager getInstance() { return instance; }

    public void openDialer(String phoneURL, Context context) {
        try {
            // ACTION_DIAL only fills in the dialer; the user still places the call.
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse(phoneURL));
            context.startActivity(intent);
        } catch(ActivityNotFoundException e) {
            VerveUtils.showDialogOK(context.getString(R.string.error_title), context.getString(R.string.error_there_are_no_apps_configured_to_dial_number), context);
        }
    }

    public void openSMSApp(String smsURL, Context context) {
        try {
            // ACTION_SENDTO picks the receiving app from the scheme of the URI in smsURL.
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse(smsURL));
            context.startActivity(intent);
        } catch(ActivityNotFoundException e) {
            VerveUtils.showDialogOK(context.getString(R.string.error_title), context.getString(R.string.error_there_are_no_apps_configured_to_send_messages), context);
        }
    }

    public void openBrowser(String url, Context context) {
        try {
            Intent browse = new Intent( Intent.ACTION_VIEW , Uri.parse(url) );
            context.startActivity( browse );
        } catch (ActivityNotFoundException e) {
            VerveUtils.showDialogOK(context.getString(R.string.error_title), context.getString(R.string.error_there_are_no_apps_configured_to_open_web_page), context);
            Logger.logDebug("Opening browser failed. No supporting activities.");
        }
    }

    public void sendEmail(FragmentManager fragmentManager,
            String emailToStr, String emailSubject, String emailBodyStr,
            String prefilledWithText, String chooserTitle) {

        String[] emailTo = null;
        try {
            emailTo = emailToStr.replace(';', ',').split(",");
        } catch(Exception e) {
            // recipients stay null when the address string is missing
        }
        // The dialog is shown without a fragment tag, and the recipient array may be null.
        SendEmailDialogFragment.newInstance(emailTo, emailSubject, emailBodyStr, prefilledWithText, chooserTitle).show(fragmentManager, null);
    }

    public void share(FragmentManager fragmentManager, DisplayBlock displayBlock, ContentItem object) {
        ShareDialogFragment shareDialog = ShareDialogFragment.newInstance(displayBlock, object);
        shareDialog.show(fragmentManager, null);
    }
}
