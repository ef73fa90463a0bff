package si.garratia.inuit.android.cache;

/**
 * Class holding resume information.
 * 
 */
class ResumeInfo extends RequestOptions {

	/**
	 * The offset to resume from.
	 */
	public long offset;

	/**
	 * The etag for resuming from.
	 */
	public String etag;
}
