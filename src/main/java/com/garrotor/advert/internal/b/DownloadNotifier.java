/*
 * Downloads an image into the public Downloads directory and mirrors the task's progress, success
 * and failure in one status bar notification. start builds an ImageDownloadTask with this object
 * as its listener. The task's onProgress, onSuccess and onFailure calls each replace the same
 * notification, keyed by notificationId, with a progress, finished or failed version. On success
 * the saved file goes to the media scanner, and the caller's DownloadCallback hears the result
 * with the original URL. The callback is held weakly, so a collected callback silently misses the
 * result.
 */
package com.garrotor.advert.internal.b;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.lang.ref.WeakReference;

public class DownloadNotifier implements ImageDownloadTask.DownloadListener {

    /**
     * Shared by all instances. Each constructor takes the next value, so separate downloads post
     * separate notifications.
     */
    private static int counter = 0;

    private final WeakReference<DownloadCallback> callback;
    private final int notificationId;
    /**
     * Passed to setWhen, so every progress update shows when the download was created rather than
     * when the update happened.
     */
    private final long startTime;
    private final Context context;
    private final String url;
    private int finishedIcon;
    private int downloadIcon;
    private int failedIcon;

    public DownloadNotifier(DownloadCallback callback, Context context, String url) {
        this.callback = new WeakReference<DownloadCallback>(callback);
        this.context = context;
        this.url = url;
        this.startTime = System.currentTimeMillis();
        this.notificationId = counter;
        counter++;
        // Icons are resolved once here and reused by every notification builder below.
        resolveIcons();
    }

    private void resolveIcons() {
        // Fall back to the application icon when a system download icon cannot be resolved.
        try {
            android.support.v4.content.ContextCompat.getDrawable(context, android.R.drawable.stat_sys_download);
            downloadIcon = android.R.drawable.stat_sys_download;
        } catch (Resources.NotFoundException e) {
            downloadIcon = context.getApplicationInfo().icon;
        }
        try {
            android.support.v4.content.ContextCompat.getDrawable(context, android.R.drawable.stat_sys_download_done);
            finishedIcon = android.R.drawable.stat_sys_download_done;
        } catch (Resources.NotFoundException e) {
            finishedIcon = context.getApplicationInfo().icon;
        }
        try {
            android.support.v4.content.ContextCompat.getDrawable(context, android.R.drawable.stat_sys_download_done);
            failedIcon = android.R.drawable.stat_sys_warning;
        } catch (Resources.NotFoundException e) {
            failedIcon = context.getApplicationInfo().icon;
        }
    }

    @SuppressLint("NewApi")
    public void start() {
        final ImageDownloadTask task = new ImageDownloadTask(url, getDownloadDir(), this);
        try {
            // The thread pool executor lets several downloads run in parallel instead of queueing
            // on the default serial executor.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            // A total of -1 with current 0 selects the indeterminate bar in showProgress.
            showProgress("Starting download", url, -1, 0);
        } catch (Throwable e) {
            showFailedNotification(url);
            notifyResult(false);
        }
    }

    /**
     * Uses the url field, so the callback receives the original download URL even when the
     * listener methods pass a local file path.
     */
    private void notifyResult(boolean isSuccess) {
        DownloadCallback cb = callback.get();
        if (cb != null) {
            if (isSuccess) {
                cb.onSuccess(url);
            }
            else {
                cb.onFailure(url);
            }
        }
    }

    private String getFileName(String url) {
        // Example: "/sdcard/Download/cat.png" puts pos at the last slash and returns "cat.png".
        // With no slash, pos is -1 and the whole string is returned.
        int pos = url.lastIndexOf('/');
        return url.substring(pos + 1, url.length());
    }

    private File getDownloadDir() {
        return new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
    }

    private void scanFile(String path) {
        new MediaScanner(context, path).connect();
    }

    @Override
    public void onFailure(String url) {
        showFailedNotification(url);
        notifyResult(false);
    }

    @Override
    public void onSuccess(String url) {
        scanFile(url);
        notifyResult(true);
        showFinishedNotification(url);
    }

    @Override
    public void onProgress(DownloadProgress progress) {
        showProgress(progress.getHost(), progress.getFileName(), progress.getTotal(), progress.getCurrent());
    }

    private void showFailedNotification(String url) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setContentTitle((CharSequence) "Downloading failed");
        builder.setContentText((CharSequence) url);
        builder.setProgress(0, 0, false);
        builder.setSmallIcon(failedIcon);
        builder.setOngoing(false);
        builder.setAutoCancel(true);
        builder.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT));

        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId, builder.build());
    }

    private void showFinishedNotification(String path) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setContentText((CharSequence) "Download finished");
        builder.setContentTitle((CharSequence) getFileName(path));
        builder.setSmallIcon(finishedIcon);
        builder.setOngoing(false);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Tapping the finished notification opens the saved file as an image, with the new-task
        // flag set.
        intent.setDataAndType(Uri.fromFile(new File(path)), "image/*");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));

        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId, builder.build());
    }

    private void showProgress(String host, String fileName, double total, double current) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setContentTitle((CharSequence) host);
        builder.setSmallIcon(downloadIcon);
        builder.setOngoing(true);
        builder.setWhen(startTime);
        builder.setAutoCancel(true);
        // Example: total 2000 and current 500 give onePercent 20 and text "25%". An unknown total
        // of -1 gives a negative onePercent, so the text stays empty.
        String percentText = "";
        if (current > -1) { //Now it is accountable
            double onePercent = total / 100;
            if (onePercent > 0) {
                int percent = (int) (current / onePercent);
                percentText = percent +"%";
            }
        }
        // Real progress needs both values known. The current value is capped at total, so a server
        // that sends more bytes than announced never pushes the bar past its maximum.
        if (current != -1 && total != -1) { //Use real progress
            builder.setProgress((int) total, Math.min((int) total, (int) current), false);
        } else { //Indeterminate progress
            // Max 1 and value 0 with the indeterminate flag show an animated bar with no value.
            builder.setProgress(1, 0, true);
        }
        builder.setContentText((CharSequence) fileName);
        builder.setContentInfo((CharSequence) percentText);
        builder.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT));

        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId, builder.build());
    }

    public interface DownloadCallback {
        void onFailure(String url);
        void onSuccess(String url);
    }

}
