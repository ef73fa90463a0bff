/*
 * Manages a floating, draggable overlay with a screenshot button and a close button, added to the
 * activity's decor view. createButton builds the overlay once and restores its saved translation
 * before its first draw. Dragging moves the overlay, and removeButton or the close button save its
 * translation through SettingsManager. The screenshot button starts ScreenShotTask, which hides
 * the overlay and captures the window on the UI thread, writes a JPEG to external storage in the
 * background, and then frees the capture and shows the overlay again.
 */
package com.garrotor.droid.lockerroom.v2.adpreview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.common.Logger;
import com.garrotor.droid.lockerroom.managers.SettingsManager;
import com.garrotor.droid.lockerroom.v2.VerveFragmentActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AdPreviewScreenShotButtonHandler {

	/**
	 * Passed to Bitmap.compress as the quality on its 0–100 scale.
	 */
	private static final byte JPEG_QUALITY = 80;
	/**
	 * Timestamp pattern for screenshot file names, with one-second resolution.
	 */
	private static final String DATE_FORMAT_PATTERN = "yyyyMMdd_HHmmss";

	private View buttonView;
	private VerveFragmentActivity activity;

	public AdPreviewScreenShotButtonHandler(VerveFragmentActivity activity) {
		this.activity = activity;
	}

	/**
	 * Does nothing while an overlay already exists, so repeated calls never add a second copy.
	 */
	public void createButton() {
		if (buttonView == null) {
			buttonView = LayoutInflater.from(activity).inflate(R.layout.ad_preview_button, null);
			buttonView.findViewById(R.id.screenshotButton).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					takeScreenshot();
				}
			});

			buttonView.findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The setting is turned off before removal. removeButton stores the position
					// again before detaching.
					SettingsManager.getInstance().setShowAdPreviewScreenshotButton(false);
					storePosition();
					removeButton();
				}
			});

			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			((ViewGroup) activity.getWindow().getDecorView().getRootView()).addView(buttonView, params);
			buttonView.setOnTouchListener(new View.OnTouchListener() {

				private float downX;
				private float downY;

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					boolean result = true;

					// DOWN, UP and MOVE return true so the listener keeps the whole gesture. Any
					// other action is reported as unhandled.
					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							this.downX = event.getRawX();
							this.downY = event.getRawY();
							break;

						case MotionEvent.ACTION_UP:
							break;

						case MotionEvent.ACTION_MOVE:
							float deltaX = Math.abs(event.getRawX() - this.downX);
							float deltaY = Math.abs(event.getRawY() - this.downY);

							// Movement within 20 px of the press point on both axes is ignored, so
							// small jitter does not drag. Past that, the overlay's centre is
							// placed under the finger. For example, a 100x60 view with the finger
							// at raw (500, 800) gets translation (450, 770).
							if (deltaX > 20 || deltaY > 20) {
								buttonView.setTranslationX(event.getRawX() - buttonView.getWidth() / 2);
								buttonView.setTranslationY(event.getRawY() - buttonView.getHeight() / 2);
							}
							break;

						default:
							result = false;
							break;
					}

					return result;
				}
			});

			buttonView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

				@Override
				public boolean onPreDraw() {
					// The listener removes itself so the restore runs only before the first draw.
					// Returning false cancels that frame, so the overlay is never drawn at its
					// default spot.
					buttonView.getViewTreeObserver().removeOnPreDrawListener(this);
					restorePosition();
					return false;
				}
			});
		}
	}

	public void removeButton() {
		if (buttonView != null) {
			// The position is saved before detaching because the translation is lost once
			// buttonView is cleared.
			storePosition();
			((ViewGroup) activity.getWindow().getDecorView().getRootView()).removeView(buttonView);
			buttonView = null;
		}
	}

	public void showButton(boolean visible) {
		if (buttonView != null) {
			buttonView.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	public void storePosition() {
		if (buttonView != null) {
			SettingsManager.getInstance().setAdPreviewButtonPosX(buttonView.getTranslationX());
			SettingsManager.getInstance().setAdPreviewButtonPosY(buttonView.getTranslationY());
		}
	}

	/**
	 * Applies the saved translation, which is relative to where the overlay is laid out.
	 */
	private void restorePosition() {
		if (buttonView != null) {
			float x = SettingsManager.getInstance().getAdPreviewButtonPosX();
			float y = SettingsManager.getInstance().getAdPreviewButtonPosY();

			buttonView.setTranslationX(x);
			buttonView.setTranslationY(y);
		}
	}

	private void takeScreenshot() {
		// THREAD_POOL_EXECUTOR runs the task in parallel instead of queueing it behind other
		// AsyncTasks on the serial executor.
		new AdPreviewScreenShotButtonHandler.ScreenShotTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private class ScreenShotTask extends AsyncTask<Void, Void, Boolean> {

		/**
		 * decorView is kept so onPostExecute can turn off the drawing cache that captureScreen
		 * enabled.
		 */
		private View decorView;
		private Bitmap bitmap;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The overlay is hidden before capturing so it does not appear in the screenshot. The
			// capture happens here on the UI thread, before the background step.
			buttonView.setVisibility(View.GONE);

			try {
				bitmap = captureScreen(activity);
			} catch (Exception e) {
				Logger.logDebug("ScreenShotTask: cannot take screenshot, e: " + e.getMessage());
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean result = false;

			// A failed capture leaves bitmap null, and the result is then false with no file
			// written.
			if (bitmap != null) {
				try {
					result = saveScreenshot(bitmap);
				} catch (Exception e) {
					Logger.logDebug("ScreenShotTask: cannot save bitmap, e: " + e.getMessage());
				}
			}

			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			// Runs only if the capture got as far as setting decorView. It releases the cache and
			// the bitmap after the file write has finished.
			if (decorView != null) {
				try {
					decorView.setDrawingCacheEnabled(false);
					decorView.destroyDrawingCache();

					if (bitmap != null) {
						bitmap.recycle();
						bitmap = null;
					}
				} catch (Exception e) {
					Logger.logDebug("ScreenShotTask: cannot destroy drawing cache, e: " + e.getMessage());
				}

				decorView = null;
			}

			System.gc();
			System.gc();
			// The overlay is shown again whether or not the screenshot succeeded.
			buttonView.setVisibility(View.VISIBLE);
		}

		@SuppressLint("NewApi")
		private Bitmap captureScreen(Activity activity) {
			Bitmap bitmap = null;
			decorView = activity.getWindow().getDecorView();
			decorView.setDrawingCacheEnabled(true);
			decorView.buildDrawingCache();
			bitmap = decorView.getDrawingCache();

			Rect frame = new Rect();
			decorView.getWindowVisibleDisplayFrame(frame);
			// frame.top is where the visible area begins below the status bar, so it is used as
			// the status bar's height.
			int statusBarHeight = frame.top;
			Display display = activity.getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			int width = size.x;
			int height = size.y;
			boolean hasStatusBar = (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;

			// Cut the status bar off unless the window is fullscreen
			if (!hasStatusBar) {
				// Crops the status bar strip. For example, with frame.top 63 on a 1080x1920
				// display, the result is 1080x1857 starting at y 63.
				Bitmap bmp = Bitmap.createBitmap(bitmap, 0, statusBarHeight, width, height - statusBarHeight);
				bitmap.recycle();
				bitmap = bmp;
			}

			return bitmap;
		}

		private boolean saveBitmap(Bitmap bitmap, String filename){
			boolean success = false;
			File file = new File(filename);
			FileOutputStream fos = null;
			try
			{
				// A same-named file may already exist; FileOutputStream then truncates it. Two
				// shots in the same second therefore share a name, and the later one replaces the
				// earlier.
				file.createNewFile();
				fos = new FileOutputStream(file);
				bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, fos);
				success = true;
			}
			catch(Exception e)
			{
				Logger.logDebug("Failed creating file: " + file.getAbsolutePath());
				e.printStackTrace();
			}
			finally
			{
				try
				{
					if (fos != null) {
						fos.flush();
						fos.close();
					}
				}
				catch(Exception e)
				{}
			}
			// Recycled whether or not the write succeeded, so the caller must not draw from the
			// bitmap afterwards.
			bitmap.recycle();

			return success;
		}

		private boolean saveBytes(byte[] bytes, String filename){
			boolean success = false;
			File file = new File(filename);
			FileOutputStream fos = null;

			try
			{
				file.createNewFile();
				fos = new FileOutputStream(file);
				fos.write(bytes);
				success = true;
			}
			catch(Exception e)
			{
				Logger.logDebug("Failed creating file: " + file.getAbsolutePath());
				e.printStackTrace();
			}
			finally
			{
				try
				{
					if (fos != null)
					{
						fos.flush();
						fos.close();
					}
				}
				catch(Exception e) {}
			}

			return success;
		}

		private boolean saveScreenshot(Bitmap bitmap){
			boolean success = false;
			if(bitmap != null){
				// The folder is created on first use, including any missing parents.
				File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "AdPreviewScreenShots");
				if (!dir.exists()) {
					dir.mkdirs();
				}

				SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_PATTERN, Locale.US);
				// The file is named by the capture time in DATE_FORMAT_PATTERN, with a .jpg
				// suffix, inside that folder.
				String fileName = String.format("%s%s%s.jpg", dir.getPath(), File.separator, sdf.format(new Date()));

				success = saveBitmap(bitmap, fileName);
				if (!success)
					Logger.logDebug("Failed saving screenshot");
			}
			return success;
		}

	}
}
