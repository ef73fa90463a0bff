/*
 * Request options that also carry BitmapFactory decoding options in a public field.
 */
package si.garratia.inuit.android.cache;

import android.graphics.BitmapFactory;

class ImageOptions extends RequestOptions {
	public BitmapFactory.Options options;
}
