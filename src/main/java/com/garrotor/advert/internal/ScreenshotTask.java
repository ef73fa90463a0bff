/*
 * Saves a screenshot of the activity window and a text string into app-private folders grouped by
 * ad size. onPreExecute notifies the listener, hides a visible close button and takes the window's
 * drawing cache as a bitmap. doInBackground stamps the capture time and writes the image, then the
 * text. finish restores the button, frees the bitmap and drawing cache, and reports the result.
 * Each folder is trimmed to a small number of timestamp-named files before a write.
 */
package com.garrotor.advert.internal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.widget.Button;

import com.garrotor.advert.AdSize;
import com.garrotor.advert.FullscreenAdSize;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ScreenshotTask extends AsyncTask<Void, Void, Boolean> {

    public interface CaptureListener {
        void onCaptureStart();
        void onCaptureDone(boolean success);
    }

    /**
     * If this reference is cleared before saveAd runs, saveAd throws; doInBackground catches the
     * exception, and the null result is reported as failure.
     */
    private final WeakReference<Activity> activityRef;

    private WeakReference<CaptureListener> listenerRef;
    private final Button closeButton;
    /**
     * When false, no bitmap is captured and onCaptureStart is not sent, so saveImage returns false
     * and no files are written.
     */
    private boolean captureScreen = false;
    private final AdSize adSize;
    private final FullscreenAdSize fullscreenSize;
    private final boolean isFullscreen;
    /**
     * Set only if this task hid the button, so finish makes the button visible again only in that
     * case.
     */
    private boolean buttonHidden = false;
    private final String text;

    private Bitmap bitmap;
    private View decorView;
    private String savedPath;
    /**
     * Set at the start of doInBackground and formatted by buildImagePath, so the image and text
     * files of one run share the same timestamp name.
     */
    private Date captureDate;

    public ScreenshotTask(Activity activity, boolean captureScreen, CaptureListener listener,
                          Button closeButton, String text, AdSize adSize,
                          FullscreenAdSize fullscreenSize, boolean isFullscreen) {
        this.activityRef = new WeakReference<>(activity);
        this.listenerRef = new WeakReference<>(listener);
        this.closeButton = closeButton;
        this.adSize = adSize;
        this.fullscreenSize = fullscreenSize;
        this.isFullscreen = isFullscreen;
        this.text = text;
        this.captureScreen = captureScreen;
    }

    static public String getHistoryDir(Context context) {
        return context.getDir("history", Context.MODE_PRIVATE).getAbsolutePath();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        try {
            if (listenerRef != null && listenerRef.get() != null) {
                if(captureScreen){
                    listenerRef.get().onCaptureStart();
                }
            }

            // The button is hidden before captureDecorView runs, and buttonHidden records that
            // finish must show it again.
            if (closeButton != null && closeButton.getVisibility() == View.VISIBLE) {
                closeButton.setVisibility(View.GONE);
                buttonHidden = true;
            }

            if (activityRef.get() != null) {
                if(captureScreen){
                    bitmap = captureDecorView(activityRef.get());
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        Boolean result = null;

        try {
            captureDate = new Date();
            // false selects the app-private history directory, the same one getHistoryDir returns;
            // any exception leaves the result null.
            result = saveAd(false);
        } catch (Exception e) {
        }

        return result;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        finish(aBoolean);
    }

    protected void finish(Boolean aBoolean) {
        super.onPostExecute(aBoolean);
        try {
            if (decorView != null) {
                decorView.setDrawingCacheEnabled(false);
                decorView.destroyDrawingCache();
            }
            if (closeButton != null && buttonHidden) {
                closeButton.setVisibility(View.VISIBLE);
            }

            if (bitmap != null) {
                bitmap.recycle();
            }
        } catch (Exception e) {
        }
        finally {
            if (listenerRef != null && listenerRef.get() != null) {
                // A null result, from an exception in doInBackground, counts as failure. Clearing
                // listenerRef afterwards means a second finish call reports nothing.
                listenerRef.get().onCaptureDone(aBoolean != null && aBoolean);
                listenerRef = null;
            }

            System.gc();
            System.gc();
        }

        decorView = null;
    }

    @SuppressLint("NewApi")
    private Bitmap captureDecorView(Activity activity) {
        // The returned bitmap belongs to the decor view's drawing cache, which finish disables and
        // destroys after the save.
        decorView = activity.getWindow().getDecorView();
        decorView.setDrawingCacheEnabled(true);
        decorView.buildDrawingCache();

        return decorView.getDrawingCache();
    }

    /**
     * Maps the ad size to a folder name, for example MEDIUM_RECTANGLE to tablet_rect or a
     * fullscreen PHONE ad to fullscreen_phone; isFullscreen decides which enum is read.
     */
    private String getSizeName(AdSize size, FullscreenAdSize fullscreenSize, boolean isFullscreen) {
        String sizeName;

        if (isFullscreen == false) {
            switch (size) {
                case BANNER:
                    sizeName = "banner";
                    break;
                case TABLET_BANNER:
                    sizeName = "tablet_banner";
                    break;
                case MEDIUM_RECTANGLE:
                    sizeName = "tablet_rect";
                    break;
                default:
                    sizeName = "should_not_happen";
            }
        }

        else {
            switch (fullscreenSize) {
                case PHONE:
                    sizeName = "fullscreen_phone";
                    break;
                case TABLET:
                    sizeName = "fullscreen_tablet";
                    break;
                default:
                    sizeName = "fullscreen_should_not_happen";
            }
        }

        return sizeName;
    }

    private boolean ensureDir(File directory) {
        // True if the directory already exists or if it was created together with any missing
        // parents.
        return directory.exists() || directory.mkdirs();
    }

    private void trimOldFiles(File dir) {
        if (dir != null) {
            File[] files = dir.listFiles();
            List<File> fileList = Arrays.asList(files);

            // Case-insensitive name order is chronological for names made by buildImagePath, so
            // the oldest files come first.
            Collections.sort(fileList, new java.util.Comparator<File>() {
                @Override
                public int compare(File lhs, File rhs) {
                    return compareFiles(lhs, rhs);
                }

                public int compareFiles(File lhs, File rhs) {
                    return lhs.getName().compareToIgnoreCase(rhs.getName());
                }
            });

            // With 10 or more files, size + 1 - 10 of the oldest are deleted, leaving 9 so the
            // next write makes 10. Example: 12 files lose their 3 oldest. A failed delete is
            // ignored.
            if (fileList.size() >= 10) {
                for (int i = 0; i < ((fileList.size() + 1) - 10); i++) {
                    if (fileList.get(i).delete() == false) {
                    }
                }
            }
        }
    }

    private boolean saveAd(boolean external) {
        String sizeName = getSizeName(adSize, fullscreenSize, isFullscreen);
        File advWebRoot;

        if (external) {
            advWebRoot = new File(Environment.getExternalStorageDirectory() + File.separator + "Verve");
        }
        else {
            advWebRoot = new File(activityRef.get().getDir("history", Context.MODE_PRIVATE).getAbsolutePath());
        }

        File sizeRoot = new File(advWebRoot.getAbsolutePath(), sizeName);

        //create folders;
        if (ensureDir(sizeRoot)) {
            // The && short-circuits: the text is written only if the image was, and the result is
            // true only when both writes succeeded.
            return saveImage(sizeRoot) && saveText(sizeRoot);
        }

        return false;
    }

    private boolean saveImage(File sizeRoot) {
        if (bitmap != null) {
            File imgRoot = new File(sizeRoot.getAbsolutePath(), "img");

            if (ensureDir(imgRoot)) {
                trimOldFiles(imgRoot);
                return writeBitmap(bitmap, buildImagePath(imgRoot.getPath()));
            }
        }

        return false;
    }

    private boolean saveText(File sizeRoot) {
        if (text != null) {
            File txtRoot = new File(sizeRoot.getAbsolutePath(), "txt");

            if (ensureDir(txtRoot)) {
                trimOldFiles(txtRoot);
                // buildImagePath also names the text file, which gets the same timestamped .jpg
                // name as the image but sits in the txt folder; the bytes use the platform default
                // charset.
                return writeBytes(text.getBytes(), buildImagePath(txtRoot.getPath()));
            }
        }

        return false;
    }

    private boolean writeBytes(byte [] bytes, String path) {
        boolean result = false;
        File imageFile = new File(path);
        FileOutputStream fos = null;

        try {
            if (imageFile.createNewFile() == false) {
            }

            // FileOutputStream truncates an existing file, so two saves within the same second
            // write to one path and the later save replaces the earlier one.
            fos = new FileOutputStream(imageFile);
            fos.write(bytes);

            savedPath = imageFile.getAbsolutePath();
            result = true;
        } catch (Exception e) {
        } finally {
            if (fos != null) {
                try {
                    fos.flush();
                    fos.close();
                } catch (Exception e){}
            }
        }

        return result;
    }

    private boolean writeBitmap(Bitmap bitmap, String path) {
        boolean result = false;
        File imageFile = new File(path);
        FileOutputStream fos = null;

        try {
            if (imageFile.createNewFile() == false) {
            }
            fos = new FileOutputStream(imageFile);
            // JPEG at quality 80; the finally block recycles the bitmap whether or not the write
            // succeeded.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
            savedPath = imageFile.getAbsolutePath();
            result = true;
        } catch (Exception e) {
        } finally {
            if (fos != null) {
                try {
                    fos.flush();
                    fos.close();
                } catch (Exception e){}
            }

            bitmap.recycle();
        }

        return result;
    }

    private String buildImagePath(String sizeRoot) {
        // The pattern puts year first and has second resolution, so names sort by capture time and
        // two captures in one second share a name.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
        return String.format("%s%s%s.jpg", sizeRoot, File.separator, dateFormat.format(captureDate));
    }
}
