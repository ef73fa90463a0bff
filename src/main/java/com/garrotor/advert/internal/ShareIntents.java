package com.garrotor.advert.internal;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class ShareIntents {
    /**
     * Merge rule shared with the email and generic builders: both present gives subject, a blank
     * line, then body; only body gives body; neither gives the empty string; only subject keeps
     * subject. For example "Hi" and "Look" become "Hi", platform line separator twice, "Look".
     */
    static Intent createMessagingIntent(@NonNull Context context, String subject, String body, String mediaUrl) {

        if (subject != null && body != null) {
            subject = String.format("%s%n%n%s", subject, body);
        } else {
            if (subject == null) {
                if (body != null) {
                    subject = body;
                } else {
                    subject = "";
                }
            }
        }

        Intent result;
        // With media, apps are found by asking which activities accept ACTION_SENDTO on an mms:
        // URI, yet the intents built are ACTION_SEND with the file as EXTRA_STREAM.
        if (!TextUtils.isEmpty(mediaUrl)) {


            // media url provided, need to filter to MMS intents
            Intent testIntent = new Intent(Intent.ACTION_SENDTO);
            Uri smsUri = Uri.parse("mms:");
            testIntent.setData(smsUri);
            PackageManager pm = context.getPackageManager();
            List<ResolveInfo> validMessagingApps = pm.queryIntentActivities(testIntent, 0);
            // Several apps: one ACTION_SEND intent per package, sorted by label; the last is taken
            // out and wrapped in the chooser and the rest become EXTRA_INITIAL_INTENTS, so each
            // app appears once. With apps labelled A, B, C the chooser wraps C and lists A and B
            // as initial intents.
            if (validMessagingApps.size() > 1) {

                // multiple mms apps need to be offered up via chooser
                List<Intent> emailIntents = new ArrayList<>();
                Collections.sort(validMessagingApps, new AppLabelComparator(context));

                for (ResolveInfo app : validMessagingApps) {
                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    emailIntent.putExtra(Intent.EXTRA_TEXT, subject);
                    // mediaUrl is treated as a local file path; Uri.fromFile turns it into a file:
                    // URI.
                    emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(mediaUrl)));
                    emailIntent.setType("image/*");
                    emailIntent.setPackage(app.activityInfo.packageName);
                    emailIntents.add(emailIntent);
                }

                Intent emailChooser = emailIntents.remove(emailIntents.size() - 1);
                emailChooser = Intent.createChooser(emailChooser, "Complete action using");
                Parcelable[] array = new Parcelable[emailIntents.size()];
                emailIntents.toArray(array);
                emailChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, array);
                result = emailChooser;
            } else if (validMessagingApps.size() == 1) {

                result = new Intent(Intent.ACTION_SEND);
                result.putExtra(Intent.EXTRA_TEXT, subject);
                result.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(mediaUrl)));
                result.setType("image/*");
                result.setPackage(validMessagingApps.get(0).activityInfo.packageName);
            } else {
                // No MMS app: null is returned, not a fallback intent.
                result = null;
            }

        } else {
            // Without media, a plain ACTION_SENDTO sms: intent carries the merged text in the
            // sms_body extra and names no recipient.
            result = new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:"));
            result.putExtra("sms_body", subject);
        }

        return result;
    }

    static Intent createEmailIntent(@NonNull Context context, String subject, String body, String mediaUrl) {

        if (subject != null && body != null) {
            subject = String.format("%s%n%n%s", subject, body);
        } else {

            if (subject == null) {
                if (body != null) {
                    subject = body;
                } else {
                    subject = "";
                }
            }
        }

        Intent result;
        // Media handling mirrors createMessagingIntent, except that apps are found through a
        // mailto: URI.
        if (!TextUtils.isEmpty(mediaUrl)) {

            // media url provided, need to filter to email intents
            Intent testIntent = new Intent(Intent.ACTION_SENDTO);
            Uri mailto = Uri.parse("mailto:");
            testIntent.setData(mailto);

            PackageManager pm = context.getPackageManager();
            List<ResolveInfo> validEmailApps = pm.queryIntentActivities(testIntent, 0);

            if (validEmailApps.size() > 1) {

                // multiple email apps, have to do a wrapped chooser
                List<Intent> emailIntents = new ArrayList<>();
                Collections.sort(validEmailApps, new AppLabelComparator(context));

                for (ResolveInfo app : validEmailApps) {
                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    emailIntent.putExtra(Intent.EXTRA_TEXT, subject);
                    emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(mediaUrl)));
                    emailIntent.setType("image/*");
                    emailIntent.setPackage(app.activityInfo.packageName);
                    emailIntents.add(emailIntent);
                }

                Intent emailChooser = emailIntents.remove(emailIntents.size() - 1);
                emailChooser = Intent.createChooser(emailChooser, "Complete action using");
                Parcelable[] array = new Parcelable[emailIntents.size()];
                emailIntents.toArray(array);
                emailChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, array);
                result = emailChooser;
            } else if (validEmailApps.size() == 1) {
                result = new Intent(Intent.ACTION_SEND);
                result.putExtra(Intent.EXTRA_TEXT, subject);
                result.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(mediaUrl)));
                result.setType("image/*");
                result.setPackage(validEmailApps.get(0).activityInfo.packageName);
            } else {
                result = null;
            }

        } else {
            // Without media, the merged text goes into EXTRA_TEXT of a mailto: SENDTO intent; no
            // EXTRA_SUBJECT is set, so the subject appears only in the body.
            result = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
            result.putExtra(Intent.EXTRA_TEXT, subject);
        }

        return result;
    }

    /**
     * Twitter joins subject and body with a comma and space instead of a blank line, for example
     * "Hi, Look".
     */
    static Intent createTwitterIntent(@NonNull Context context, String subject, String body, String mediaUrl) {

        if (subject != null && body != null) {
            subject = String.format("%s, %s", subject, body);
        } else {

            if (subject == null) {
                if (body != null) {
                    subject = body;
                } else {
                    subject = "";
                }
            }
        }

        Intent result;
        if (!TextUtils.isEmpty(mediaUrl)) {
            result = new Intent(Intent.ACTION_SEND);
            result.putExtra(Intent.EXTRA_TEXT, subject);
            result.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(mediaUrl)));
            result.setType("image/*");
        } else {
            result = new Intent(Intent.ACTION_SEND);
            result.putExtra(Intent.EXTRA_TEXT, subject);
            result.setType("text/plain");
        }

        // Activities are queried for the real share intent; the first whose lower-cased package
        // name starts with com.twitter.android pins the intent, otherwise null is returned.
        boolean resolved = false;
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> activityList = pm.queryIntentActivities(result, 0);
        for (ResolveInfo resolveInfo : activityList) {
            String packageName = resolveInfo.activityInfo.packageName;
            if (packageName.toLowerCase().startsWith("com.twitter.android")) {
                resolved = true;
                result.setPackage(resolveInfo.activityInfo.packageName);
                break;
            }
        }

        return resolved ? result : null;
    }

    /**
     * Only body is shared, with null treated as empty; package selection matches
     * createTwitterIntent but looks for com.facebook.katana.
     */
    static Intent createFacebookIntent(@NonNull Context context, String body, String mediaUrl) {
        if (body == null) {
            body = "";
        }

        Intent result;
        if (!TextUtils.isEmpty(mediaUrl)) {
            result = new Intent(Intent.ACTION_SEND);
            result.putExtra(Intent.EXTRA_TEXT, body);
            result.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(mediaUrl)));
            result.setType("image/*");
        } else {
            result = new Intent(Intent.ACTION_SEND);
            result.putExtra(Intent.EXTRA_TEXT, body);
            result.setType("text/plain");
        }

        boolean resolved = false;
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> activityList = pm.queryIntentActivities(result, 0);
        for (ResolveInfo resolveInfo : activityList) {
            String packageName = resolveInfo.activityInfo.packageName;
            if (packageName.toLowerCase().startsWith("com.facebook.katana")) {
                resolved = true;
                result.setPackage(resolveInfo.activityInfo.packageName);
                break;
            }
        }

        return resolved ? result : null;
    }


    /**
     * No package query or pinning, so the returned intent is never null and the system decides
     * which app handles it.
     */
    static Intent createGenericShareIntent(String subject, String body, String mediaUrl) {

        if (subject != null && body != null) {
            subject = String.format("%s%n%n%s", subject, body);
        } else {

            if (subject == null) {
                if (body != null) {
                    subject = body;
                } else {
                    subject = "";
                }
            }
        }

        Intent result;
        if (!TextUtils.isEmpty(mediaUrl)) {
            result = new Intent(Intent.ACTION_SEND);
            result.putExtra(Intent.EXTRA_TEXT, subject);
            result.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(mediaUrl)));
            result.setType("image/*");
        } else {
            result = new Intent(Intent.ACTION_SEND);
            result.putExtra(Intent.EXTRA_TEXT, subject);
            result.setType("text/plain");
        }

        return result;
    }

    /**
     * Orders ResolveInfo entries by their loaded app labels, ignoring case; labels are loaded
     * again on every comparison.
     */
    private static class AppLabelComparator implements Comparator<ResolveInfo> {

        private final PackageManager packageManager;

        AppLabelComparator(@NonNull Context context) {
            packageManager = context.getPackageManager();
        }

        @Override
        public int compare(ResolveInfo first, ResolveInfo second) {

            String firstLabel = first.loadLabel(packageManager).toString();
            String secondLabel = second.loadLabel(packageManager).toString();

            return firstLabel.compareToIgnoreCase(secondLabel);
        }
    }
}
