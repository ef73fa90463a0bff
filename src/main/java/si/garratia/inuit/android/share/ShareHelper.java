/*
 * Offers the user the apps that can handle an email or a text share, then launches the chosen one
 * or reports it. Each entry point queries the PackageManager for ACTION_SEND activities of one
 * MIME type and logs and stops when there are none. Otherwise it shows a single-choice AlertDialog
 * whose rows are drawn by ShareTargetAdapter. Picking a row pins the intent to that exact activity
 * by package and class name; in chooseShareIntent, picking a row only hands the activity's details
 * to a ShareCallback. Touching outside cancels the dialog, which the callback-taking variants
 * report through onCancel.
 */
package si.garratia.inuit.android.share;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

import si.garratia.inuit.android.log.Logger2;
import si.garratia.inuit.android.ui.DensityUtils;

public class ShareHelper {

    /**
     * The intent and its extras are built twice: once for the single-match case and again inside
     * the click handler. The two blocks must be kept in step.
     */
    public static void sendEmail(final String email, final String subject, final String text, final String attachment, String title, final Context context) {
        final PackageManager packageManager = context.getPackageManager();
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("message/rfc822");

        final List<ResolveInfo> activities = packageManager.queryIntentActivities(shareIntent, 0);

        // Logger2.debug writes nothing while its DEBUG flag is false, so with no mail app this
        // returns with no visible result.
        if (activities.size() <= 0) {
            Logger2.debug("Sending email failed. No supporting activities.");
        } else if (activities.size() == 1) {
            if (email != null && email.length() > 0) {
                shareIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
            }

            if (subject != null && subject.length() > 0) {
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            }

            if (text != null && text.length() > 0) {
                // Html.fromHtml parses the text as HTML, so markup and entities in it are turned
                // into styled text rather than sent literally.
                shareIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(text));
            }

            if (attachment != null && attachment.length() > 0) {
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(attachment));
            }

            // setClassName sends the intent straight to the resolved activity, so no system
            // chooser appears.
            shareIntent.setClassName(activities.get(0).activityInfo.packageName, activities.get(0).activityInfo.name);
            context.startActivity(shareIntent);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(title);

            final ArrayAdapter<ResolveInfo> adapter = new ShareTargetAdapter(context, 0, activities);

            // -1 means no row starts checked. A tap acts at once, with no confirm button.
            builder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.setType("message/rfc822");

                    if (email != null && email.length() > 0) {
                        i.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
                    }

                    if (subject != null && subject.length() > 0) {
                        i.putExtra(Intent.EXTRA_SUBJECT, subject);
                    }

                    if (text != null && text.length() > 0) {
                        i.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(text));
                    }

                    if (attachment != null && attachment.length() > 0) {
                        i.putExtra(Intent.EXTRA_STREAM, Uri.parse(attachment));
                    }

                    // item is the tapped row's position, which indexes the same list the adapter
                    // was built from.
                    i.setClassName(activities.get(item).activityInfo.packageName, activities.get(item).activityInfo.name);
                    context.startActivity(i);

                    dialog.dismiss();
                }
            });

            AlertDialog alert = builder.create();
            alert.setCanceledOnTouchOutside(true);
            alert.show();
        }
    }

    /**
     * Convenience overloads that pass no callback; the first also passes no image.
     */
    public static void share(final String subject, final String text, final String textFacebook, String title, final Context context) {
        shareWithCallback(subject, text, textFacebook, null, null, title, context, null);
    }

    public static void share(final String subject, final String text, final String textFacebook, Uri imageUri, String imageMimeType, String title, Context context) {
        shareWithCallback(subject, text, textFacebook, imageUri, imageMimeType, title, context, null);
    }

    public static void shareWithCallback(final String subject, final String text, final String textFacebook, final Uri imageUri, final String imageMimeType,
                                         String title, final Context context, final ShareCallback callback) {
        final PackageManager packageManager = context.getPackageManager();
        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");

        final List<ResolveInfo> activities = packageManager.queryIntentActivities(shareIntent, 0);

        // Unlike sendEmail, a single matching app still gets the dialog.
        if (activities.size() <= 0) {
            Logger2.debug("Sharing failed. No supporting activities.");
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(title);

            final ArrayAdapter<ResolveInfo> adapter = new ShareTargetAdapter(context, 0, activities);

            builder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    ActivityInfo iconInfo = activities.get(item).activityInfo;
                    if (callback != null) {
                        String appName = activities.get(item).loadLabel(packageManager).toString();
                        callback.onTargetSelected(appName);
                    }

                    // The test is a case-insensitive substring match on the package name. A
                    // matching target receives only textFacebook, with no subject, sms_body or
                    // image.
                    if (iconInfo.packageName.toUpperCase(Locale.getDefault()).contains("FACEBOOK")) { // Facebook gets its own text
                        shareIntent.putExtra(Intent.EXTRA_TEXT, textFacebook);
                    } else {
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                        shareIntent.putExtra(Intent.EXTRA_TEXT, text.toString());
                        shareIntent.putExtra("sms_body", text.toString());

                        // An image is attached only when both a URI and a non-empty MIME type are
                        // given. The intent's type then becomes that MIME type, and the read-URI
                        // grant lets the chosen app open the stream. setFlags replaces any earlier
                        // flags rather than adding to them.
                        if (imageUri != null && imageMimeType != null && imageMimeType.length() > 0) {
                            shareIntent.setType(imageMimeType);
                            shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                        }
                    }

                    // shareIntent is a single final instance captured by the handler, so every
                    // extra and type change made above stays on it.
                    shareIntent.setClassName(iconInfo.packageName, iconInfo.name);
                    context.startActivity(shareIntent);

                    // Dismissing rather than cancelling means that a selection does not also
                    // trigger the onCancel listener below.
                    dialog.dismiss();
                }
            });

            AlertDialog alert = builder.create();
            alert.setCanceledOnTouchOutside(true);
            // Runs on a back press or on a touch outside the dialog, as enabled just above; a
            // selection dismisses the dialog instead and never gets here.
            alert.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    if (callback != null) {
                        callback.onCancel();
                    }
                }
            });

            alert.show();
        }
    }

    /**
     * Shows a dialog of share targets and reports the chosen one to the callback.
     *
     * @param title    Dialog title
     * @param context  Context
     * @param callback Callback
     * @return the share intent, or null if no activity can handle it
     */
    public static Intent chooseShareIntent(final String phoneText, final String emailText, final String emailSubject, final String imageUri,
                                           String title, final Context context, final ShareCallback callback) {
        // The returned intent carries only ACTION_SEND and its type, because show() does not wait
        // for a choice. The chosen app's label, package and activity class, along with phoneText
        // and emailText, reach the callback instead, and nothing is started here.
        final PackageManager packageManager = context.getPackageManager();
        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");

        Intent returnIntent = null;

        final List<ResolveInfo> activities = packageManager.queryIntentActivities(shareIntent, 0);

        if (activities.size() <= 0) {
            Logger2.debug("Sharing failed. No supporting activities.");
        } else {
            // returnIntent stays null only when no activity matches, which tells the caller that
            // no dialog was shown.
            returnIntent = shareIntent;

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(title);

            final ArrayAdapter<ResolveInfo> adapter = new ShareTargetAdapter(context, 0, activities);

            builder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    ActivityInfo iconInfo = activities.get(item).activityInfo;
                    if (callback != null) {
                        String appName = activities.get(item).loadLabel(packageManager).toString();
                        callback.onShareIntent(appName, iconInfo.packageName, iconInfo.name, phoneText, emailText);
                    }
                    dialog.dismiss();
                }
            });

            AlertDialog alert = builder.create();
            alert.setCanceledOnTouchOutside(true);
            alert.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    if (callback != null) {
                        callback.onCancel();
                    }
                }
            });

            alert.show();
        }

        return returnIntent;
    }

    /**
     * {@link ArrayAdapter} instance for Share dialog item list
     */
    private static class ShareTargetAdapter extends ArrayAdapter<ResolveInfo> {
        /**
         * The resource id of 0 is never inflated, because getView below builds every row itself.
         */
        public ShareTargetAdapter(Context context, int textViewResourceId, List<ResolveInfo> activities) {
            super(context, textViewResourceId, activities);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is built on every call and convertView is ignored, so rows are never
            // recycled.
            final PackageManager pm = parent.getContext().getPackageManager();

            // 3dp pads each row top and bottom; 10dp pads the row's sides and separates the label
            // from the icon.
            final int paddingPx = DensityUtils.dpToPx(3, parent.getContext());
            final int iconMarginPx = DensityUtils.dpToPx(10, parent.getContext());

            ImageView ivIcon = new ImageView(parent.getContext());
            // The id only needs to be unique within this row, where the title's RIGHT_OF rule
            // refers to it.
            ivIcon.setId(1001); // id is set for labels to define position from this icon

            RelativeLayout.LayoutParams imageViewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            imageViewLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, 1);
            imageViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 1);
            ivIcon.setLayoutParams(imageViewLayoutParams);

            // getItem(position) is the ResolveInfo at the same index the click handlers use, so
            // the row shown matches the app that is launched.
            ivIcon.setImageDrawable(getItem(position).loadIcon(pm));

            TextView title = new TextView(parent.getContext());
            RelativeLayout.LayoutParams titleViewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            titleViewLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, 1);
            titleViewLayoutParams.addRule(RelativeLayout.RIGHT_OF, ivIcon.getId());
            titleViewLayoutParams.setMargins(iconMarginPx, 0, 0, 0);
            title.setLayoutParams(titleViewLayoutParams);

            title.setTextAppearance(parent.getContext(), android.R.style.TextAppearance_Large);
            title.setText(getItem(position).loadLabel(pm).toString());

            RelativeLayout layout = new RelativeLayout(parent.getContext());
            // The row uses AbsListView.LayoutParams because it is placed directly into the
            // dialog's list view.
            layout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
            layout.setPadding(iconMarginPx, paddingPx, iconMarginPx, paddingPx);
            layout.addView(ivIcon);
            layout.addView(title);

            return layout;
        }
    }
}
