package si.garratia.inuit.android.cache;

import android.support.v4.util.AtomicFile;
import android.support.v4.util.LruCache;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.WeakHashMap;

import si.garratia.inuit.android.ui.DensityUtils;
import si.garratia.inuit.android.util.HeaderedValue;
import si.garratia.inuit.android.util.HeaderedValueBuilder;

/**
 * Caches files on disk and keeps their metadata in memory. When the cache is full, it deletes
 * least recently used files.
 * <p/>
 * Files are cached by a key and disk writing is done atomically - when file writing is
 * finished, cache files are swapped etc. so removing and adding at the same time is OK.
 * But adding two files with the same key at the same time is *not* OK. You have to use
 * an external lock to sync this.
 */
public class FileStorage {
	/**
	 * Metadata is kept in memory, saved after each change and loaded lazily on first use, so the
	 * files on disk and ".entries" must stay in step.
	 */
	private static final String LOG_TAG = "FileStorage";
	public static final boolean DEBUG_LOGGING = true;
	private static final int BUFFER_SIZE = 8192;
	private static final int CACHE_VERSION = 1;
	private File rootDir;
	private LruCache<String, HeaderedValue<File>> fileCache;
	private File metadataFile;
	private boolean initialized = false;

	/**
	 * Creates a new file cache.
	 *
	 * @param rootDir Where files are saved
	 * @param maxSize Maximum cache size in bytes
	 */
	public FileStorage(File rootDir, int maxSize) {
		// Logged in whole kilobytes with integer division, e.g. 10485760 bytes shows as 10240KB.
		Log.d(LOG_TAG, "Created file storage on " + rootDir + " maxSize: " + maxSize / 1024 + "KB");
		this.rootDir = rootDir;
		this.fileCache = new FileLruCache(maxSize);
		// Only an existing non-directory is rejected; a missing root is allowed and created by
		// createParentDirs on the first write.
		if (rootDir.exists() && !rootDir.isDirectory()) {
			throw new IllegalStateException("Root path needs to be a directory. Path: " + rootDir);
		}
		this.metadataFile = new File(rootDir, ".entries");
	}

	/**
	 * Removes the file form the cache. Has no effect if file does not exist in cache.
	 *
	 * @param key Cache key
	 * @return true if file was removed or was not found, false if it could not be removed
	 */
	public synchronized boolean remove(String key) {
		HeaderedValue<File> entry = fileCache.get(key);
		// A key with no entry, or whose file is already gone, counts as removed and leaves the
		// metadata alone.
		if (entry != null && entry.getValue().exists()) {
			// The file is deleted before the entry is dropped, so a failed delete keeps the entry
			// and returns false.
			if (!entry.getValue().delete()) {
				return false;
			}
			fileCache.remove(key);
			try {
				saveMetadata();
			} catch (IOException e) {
				Log.d(LOG_TAG, "Failed to write metadata");
			}
		}
		return true;
	}

	/**
	 * Stores {@link InputStream} in the cache, atomically replacing any existing file.
	 *
	 * @param key   Cache key
	 * @param value Input stream
	 * @return Newly cached value
	 * @throws IOException If I/O error occurs
	 */
	public HeaderedValue<File> store(String key, HeaderedValue<InputStream> value) throws IOException {
		return store(key, value, true, null);
	}

	/**
	 * Stores {@link InputStream} in the cache.
	 *
	 * @param key                  Cache key
	 * @param value                Input stream
	 * @param storeCacheableHeader If true, the file is written atomically and the entry is
	 *                             registered after writing. If false, data is appended to the
	 *                             existing file and the entry is registered before writing and
	 *                             again after it.
	 * @param progressListener     Cache progress
	 * @return Newly cached value
	 * @throws IOException If I/O error occurs
	 */
	public HeaderedValue<File> store(String key, HeaderedValue<InputStream> value, boolean storeCacheableHeader, ProgressListener progressListener) throws IOException {
		// The copy below runs without the instance lock; only registration and the finishing call
		// in finally take it.
		ensureLoaded();
		File file = fileFor(key);
		createParentDirs(file);
		// Starting offset for progress; File.length() is 0 for a missing file, so a fresh store
		// starts at zero.
		long totalSize = file.length();
		InputStream is = value.getValue();
		HeaderedValueBuilder<File> builder = new HeaderedValueBuilder<File>(file);
		builder.putHeadersFrom(value);
		HeaderedValue<File> result = builder.build();
		AtomicFile s = null;
		FileOutputStream os = null;
		int progress = 1;
		boolean success = false;
		try {
			if (storeCacheableHeader) {
				s = new AtomicFile(file);
				os = s.startWrite();
			} else {
				// Append mode registers the entry before any byte is written, so get can return it
				// while the file still grows.
				os = new FileOutputStream(file, true);
				restoreEntry(key, result);
			}
			byte[] bytes = new byte[BUFFER_SIZE];
			String contentLength = value.getHeader("Content-Length");
			// Expected total is Content-Length plus bytes already on disk, e.g. 1000 existing and
			// 4000 declared give 5000, so progress starts at 20%.
			long size = contentLength != null ? Integer.parseInt(contentLength) : 0;
			size += totalSize;
			int c = is.read(bytes);
			while (c >= 0) {
				os.write(bytes, 0, c);
				if (progressListener != null && size > 0) {
					totalSize += c;
					float progressAsPercent = ((float) totalSize / size) * 100;
					// progress rises by one per callback, so a read that jumps several points
					// reports once and later reads keep reporting until it catches up.
					if (progressAsPercent > progress) {
						progress++;
						progressListener.onProgress(progressAsPercent);
					}
				}
				c = is.read(bytes);
			}
			// Atomic mode registers only after all bytes are written; if registration throws,
			// success stays false and finally takes the failure branch. Append mode registers a new
			// value so its size counts the appended bytes.
			if (!storeCacheableHeader) {
				result = builder.build();
			}
			restoreEntry(key, result);
			if (DEBUG_LOGGING) {
				Log.d(LOG_TAG, "Successfully saved " + key + " to " + file);
			}
			success = true;
		} finally {
			if (s != null) {
				// The finishing call runs under the same lock that remove and get take.
				synchronized (this) {
					if (success) {
						s.finishWrite(os);
					} else {
						s.failWrite(os);
					}
				}
			}
			// Closed in both modes; for append mode this is the only close.
			if (os != null) {
				os.close();
			}
		}
		return result;
	}

	/**
	 * Registers result and persists it. If saving fails, the value returned by the first call is
	 * put back, or the key dropped when it was null, so memory matches the saved file.
	 */
	private synchronized void restoreEntry(String key, HeaderedValue<File> result) throws IOException {
		HeaderedValue<File> file = fileCache.put(key, result);
		boolean success = false;
		try {
			saveMetadata();
			success = true;
		} finally {
			if (!success) {
				if (file == null) {
					fileCache.remove(key);
				} else {
					fileCache.put(key, file);
				}
			}
		}
	}

	/**
	 * Rewrites the whole map each time: an int entry count, then one record per entry as written
	 * by writeEntry.
	 */
	private synchronized void saveMetadata() throws IOException {
		createParentDirs(metadataFile);
		boolean success = false;
		AtomicFile s = new AtomicFile(metadataFile);
		FileOutputStream os = s.startWrite();
		try {
			DataOutputStream dos = new DataOutputStream(os);
			Map<String, HeaderedValue<File>> map = fileCache.snapshot();
			dos.writeInt(map.size());
			for (Map.Entry<String, HeaderedValue<File>> entry : map.entrySet()) {
				writeEntry(entry.getKey(), dos, entry.getValue());
			}
			success = true;
			if (DEBUG_LOGGING) {
				Log.d(LOG_TAG, "Successfully saved metadata for " + map.size() + " entries. Total size: " + fileCache.size() / 1024 + "KB");
			}
		} finally {
			if (success) {
				s.finishWrite(os);
			} else {
				s.failWrite(os);
				Log.w(LOG_TAG, "Failed to write metadata");
			}
		}
	}

	private synchronized void loadMetadata() throws IOException {
		Log.d(LOG_TAG, "Loading cache metadata");
		// Memory is cleared first, so a reload replaces entries rather than merging them.
		for (String loadedKey : fileCache.snapshot().keySet()) {
			fileCache.remove(loadedKey);
		}
		if (metadataFile.exists()) {
			DataInputStream dis = new DataInputStream(new FileInputStream(metadataFile));
			try {
				int entries = dis.readInt();
				for (int i = 0; i < entries; i++) {
					String key = dis.readUTF();
					HeaderedValue<File> file = readEntry(key, dis);
					if (file.getValue().exists()) { //We don't want obsolete files in cache
						fileCache.put(key, file);
					}
				}
				if (DEBUG_LOGGING) {
					Log.d(LOG_TAG, "Successfully loaded metadata for " + entries + " entries. Total size: "
							+ fileCache.size() / 1024 + "KB");
				}
			} finally {
				dis.close();
			}
		}
	}

	private HeaderedValue<File> readEntry(String key, DataInputStream dis) throws IOException {
		// The path is not stored; it is rebuilt from the key through fileFor.
		HeaderedValueBuilder<File> builder = new HeaderedValueBuilder<File>(fileFor(key));
		int headers = dis.readInt();
		for (int j = 0; j < headers; j++) {
			builder.putHeader(dis.readUTF(), dis.readUTF());
		}
		HeaderedValue<File> file = builder.build();
		return file;
	}

	private void writeEntry(String key, DataOutputStream dos, HeaderedValue<File> value) throws IOException {
		// Record layout: UTF key, int header count, then UTF name and UTF value per header.
		// readEntry must read the same order.
		dos.writeUTF(key);
		Map<String, String> headers = value.getHeaders();
		dos.writeInt(headers.size());
		for (Map.Entry<String, String> header : headers.entrySet()) {
			dos.writeUTF(header.getKey());
			dos.writeUTF(header.getValue());
		}
	}

	private synchronized void ensureLoaded() throws IOException {
		// If loading throws, initialized stays false and the next call clears memory and loads
		// again.
		if (!initialized) {
			loadMetadata();
			initialized = true;
		}
	}

	private void createParentDirs(File file) throws IOException {
		File parentFile = file.getParentFile();
		// Only the direct parent is checked; mkdirs also creates any missing ancestors.
		if (!parentFile.exists()) {
			if (!parentFile.mkdirs()) {
				throw new IOException("Cannot create path to " + file);
			}
		}
	}

	/**
	 * Gets file from cache.
	 *
	 * @param key Cache key
	 * @return Cached value or null if not found
	 * @throws IOException If metadata could not be loaded
	 */
	public synchronized HeaderedValue<File> get(String key) throws IOException {
		ensureLoaded();
		return fileCache.get(key);
	}

	protected File fileFor(String key) {
		// The file name is the hash of the key; readEntry rebuilds paths the same way, so changing
		// this orphans existing files.
		return new File(rootDir, DensityUtils.hash(key));
	}

	private static class FileLruCache extends LruCache<String, HeaderedValue<File>> {
		public FileLruCache(long maxSize) {
			super((int) maxSize);
		}

		// Deletes the file of an evicted entry
		@Override
		protected void entryRemoved(boolean evicted, String key, HeaderedValue<File> oldValue, HeaderedValue<File> newValue) {
			if (evicted) {
				File file = oldValue.getValue();
				if (DEBUG_LOGGING) {
					Log.d(LOG_TAG, "Deleting cache. Key " + key + ", file:" + file + ", exists: " + file.exists());
				}
				if (!file.delete()) {
					Log.w(LOG_TAG, "Could not delete. Key " + key + ", file:" + file);
					// If delete fails, the file is queued for removal when the VM exits.
					file.deleteOnExit();
				}
			}
			super.entryRemoved(evicted, key, oldValue, newValue);
		}

		private final Map<HeaderedValue<File>, Integer> sizes = new WeakHashMap<HeaderedValue<File>, Integer>();

		// Entry size is the file length in bytes when the value is first put, so writes or deletes
		// made later take off the same size that was added
		@Override
		protected int sizeOf(String key, HeaderedValue<File> value) {
			// A file that does not exist counts as 0 bytes.
			Integer size = sizes.get(value);
			if (size == null) {
				size = (int) value.getValue().length();
				sizes.put(value, size);
			}
			return size;
		}

		// Called on a cache miss
		@Override
		protected HeaderedValue<File> create(String key) {
			Log.d(LOG_TAG, "Not in cache: " + key);
			return super.create(key);
		}
	}
}
