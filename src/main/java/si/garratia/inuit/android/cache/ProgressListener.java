package si.garratia.inuit.android.cache;

/**
 * The download progress listener.
 * 
 */
public interface ProgressListener {

	/**
	 * Notifies about the progress change.
	 * 
	 * @param progress
	 *            the progress
	 */
	void onProgress(float progress);
}
