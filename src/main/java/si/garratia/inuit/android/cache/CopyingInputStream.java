/*
 * Passes reads through from a source stream while writing each byte read into a temporary file in
 * the cache, named by the key plus "_temp". After the source has been read to the end, finishCache
 * moves the temporary file to the key's cache file unless a copy write failed. Close then releases
 * both streams.
 */
package si.garratia.inuit.android.cache;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import si.garratia.inuit.android.log.Logger2;

/**
 * InputStream wrapping another InputStream which copies all bytes to a temporary cache
 */
public class CopyingInputStream extends InputStream {
	private FileCache2 cache;
	private OutputStream output;
	private InputStream source;
	/**
	 * Set by either read method when writing to the copy fails. Reads keep returning source data,
	 * and finishCache skips the rename.
	 */
	private boolean failed;
	private String key;
	private File tempFile;

	public CopyingInputStream(InputStream source, FileCache2 cache, String key)
	throws FileNotFoundException {
		this.source = source;
		this.cache = cache;
		this.key = key;
		this.tempFile = cache.getFile(key + "_temp");
		this.output = new FileOutputStream(tempFile);
	}

	@Override
	public int read() throws IOException {
		int result = source.read();
		if (result >= 0) {
			try {
				output.write(result);
			} catch (Exception e) {
				Logger2.warning("Copy stream failed", e);
				failed = true;
				StreamUtils.closeQuietly(output);
			}
		}
		return result;
	}

	@Override
	public void close() throws IOException {
		try {
			StreamUtils.closeQuietly(source);
			StreamUtils.closeQuietly(output);
		} finally {
			super.close();
		}
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		int r = source.read(buffer, offset, length);
		// Only the r bytes actually read are copied, starting at offset; -1 at end of stream and
		// zero-length reads write nothing.
		if (r > 0 && !failed) {
			try {
				output.write(buffer, offset, r);
			} catch (Exception e) {
				failed = true;
				Logger2.warning("Copy stream failed", e);
				StreamUtils.closeQuietly(output);
			}
		}
		return r;
	}

	public boolean isFailed() {
		return failed;
	}

	public void finishCache() {
		if (!failed) {
			File cacheFile = cache.getFile(key);
			if (!tempFile.renameTo(cacheFile)) {
				Logger2.warning("Could not rename cache file: " + key);
			}
		}
		StreamUtils.closeQuietly(output);
	}
}
