package com.garrotor.droid.lockerroom.data;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;

import java.lang.ref.SoftReference;

/**
 * Starts loading on first draw and draws nothing until the image arrives. The image is held
 * softly, so if it is reclaimed the next draw loads it again. ImageLoader holds this listener
 * weakly, so this drawable must stay referenced until called back.
 */
public class LazyBitmapDrawable extends Drawable implements ImageLoadListener  {

	private ImageLoader imageLoader;
	private String url;

	private boolean loading;
	private boolean failed;

	private SoftReference<Drawable> imageRef;
	private ImageLoadListener listener;

	/**
	 * -1 means no intrinsic size until the image has loaded.
	 */
	private int intrinsicWidth = -1;
	private int intrinsicHeight = -1;

	private int gravity = Gravity.FILL;
	private int targetWidth = -1;
	private int targetHeight = -1;

	public LazyBitmapDrawable(ImageLoader imageLoader, String url, int width, int height){
		loading = false;
		imageRef = new SoftReference<Drawable>(null);
		this.imageLoader = imageLoader;
		this.url = url;
		this.targetWidth = width;
		this.targetHeight = height;
	}
	public void setGravity(int gravity){
		this.gravity = gravity;
	}


	@Override
	public void draw(Canvas canvas) {
		Drawable image = imageRef.get();
		if (image != null) {
			image.draw(canvas);
		} else {
			// failed is never reset, so a failed drawable does not retry.
			if (!loading && !failed) {
				loading = true;
				imageLoader.getImage(url, targetWidth, targetHeight, this);
			}
		}
	}

	public boolean isLoaded()
	{
		return imageRef.get() != null || failed;
	}

	public boolean isFailed()
	{
		return failed;
	}

	public void setImageLoadListener(ImageLoadListener listener)
	{
		this.listener = listener;
	}

	/**
	 * This is called when the image is loaded.
	 *
	 * @param imageFile the url of the loaded image.
	 * @param drawable the newly loaded image.
     */
	@Override
	public void onImageLoaded(String imageFile, Drawable drawable) {

		imageRef = new SoftReference<Drawable>(drawable);
		if (drawable instanceof BitmapDrawable) {
			((BitmapDrawable) drawable).setGravity(gravity);
		}

		// set bounds according to image size
		setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		// Bounds are reset to the loaded image's intrinsic size, replacing any set earlier.
		drawable.setBounds(getBounds());

		loading = false;
		intrinsicHeight = drawable.getIntrinsicHeight();
		intrinsicWidth = drawable.getIntrinsicWidth();
		// notify the drawable callbacks that this drawable changed (required to update otherwise)
		invalidateSelf();

		if (listener != null) {
			// forward the image loading to the listener if registered
			listener.onImageLoaded(imageFile, drawable);
		}
	}

	/**
	 * This is called when the image file failed to download/load.
	 *
	 * @param url the url of the file that failed to load.
	 * @param e an exception or null if no exception is available.
     */
	@Override
	public void onImageLoadFailed(String url, Throwable e)
	{
		loading = false;
		failed = true;

		if (listener != null) {
			// forward the failed loading to the listener if registered
			listener.onImageLoadFailed(url, e);
		}
	}

	@Override
	public int getIntrinsicHeight() {
		return intrinsicHeight;
	}

	@Override
	public int getIntrinsicWidth() {
		return intrinsicWidth;
	}

	@Override
	public int getOpacity() {
		return 0;
	}

	@Override
	public void setAlpha(int alpha) {
		// not supported
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		// not supported
	}

	/**
	 * Both bounds setters forward bounds to the loaded image.
	 */
	@Override
	public void setBounds(Rect bounds){
		Drawable image = imageRef.get();
		if (image != null) {
			image.setBounds(bounds);
		}
		super.setBounds(bounds);
	}

	@Override
	public void setBounds(int left, int top, int right, int bottom){
		Drawable image = imageRef.get();
		if (image != null) {
			image.setBounds(left, top, right, bottom);
		}
		super.setBounds(left, top, right, bottom);
	}

	public int getTargetWidth()
	{
		return targetWidth;
	}
	public int getTargetHeight()
	{
		return targetHeight;
	}
}
