package si.garratia.inuit.android.cache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;

import si.garratia.inuit.android.log.Logger2;

/**
 * File caching class.
 * 
 */
public class FileCache2 {

	/**
	 * Directory to keep cache files.
	 */
	private final File directory;

	/**
	 * Maximum size of the cache.
	 */
	private final long maxSize;

	/**
	 * An ordered list of keys used to evict LRU cache items.
	 */
	private LinkedHashSet<String> lruKeys;

	/**
	 * Running byte total of the directory. It is summed in the constructor, adjusted by store and
	 * delete, and reset by clear.
	 */
	private long currentSize = 0;

	/**
	 * Default cache implementation, if directory does not contain previously saved keys, it will start fresh.
	 * 
	 * @param cacheDir
	 *            dir where to store files
	 */
	public FileCache2(File cacheDir) {
		// A limit of 0 disables LRU tracking and eviction.
		this(cacheDir, 0);
	}

	/**
	 * Creates instance of file cache, enforcing lru policy.
	 * 
	 * @param cacheDir
	 *            the cache dir
	 * @param cacheLimitByes
	 *            if non-zero, this defines how much cache space files of this instance should use.
	 */
	public FileCache2(File cacheDir, long cacheLimitByes) {
		directory = cacheDir;
		maxSize = cacheLimitByes;
		// If not exists, create dir
		if (!directory.exists() && !directory.mkdirs()) {
			throw new IllegalStateException("Cannot create directory for cache. Directory: " + directory);
		}
		File[] files = directory.listFiles();

		if (maxSize > 0) {
			// Sorted oldest first by lastModified, so the first key in the set is the first
			// evicted.
			lruKeys = new LinkedHashSet<String>();
			// File order by date, to initialize lru cache in proper order
			Arrays.sort(files, new Comparator<File>() {
				@Override
				public int compare(File f1, File f2) {
					return compareFiles(f1, f2);
				}

				public int compareFiles(File f1, File f2) {
					long f1Time = f1.lastModified();
					long f2Time = f2.lastModified();
					return f1Time < f2Time ? -1 : (f1Time == f2Time ? 0 : 1);
				}
			});
		}

		for (File file : files) {
			currentSize += file.length();
			if (lruKeys != null) {
				lruKeys.add(file.getName());
			}
		}
	}

	/**
	 * Removes a file from cache.
	 * 
	 * @param key
	 *            the cache key associated with the file
	 * @return true if the file was removed or did not exist, false if it could not be removed.
	 */
	public synchronized boolean delete(String key) {
		boolean removed = true;
		File f = new File(directory, key);
		// The length is read before deleting. A missing file has length 0, leaves the total
		// unchanged and counts as removed.
		long fileLength = f.length();
		// Delete file from cache
		if (!f.exists() || f.delete()) {
			currentSize -= fileLength;
			if (lruKeys != null) {
				lruKeys.remove(key);
			}
		} else {
			// Notify if file was not removed, do not fail
			Logger2.warning("FileCache - Could not delete " + f);
			removed = false;
		}

		return removed;
	}

	/**
	 * Clear all cached entries.
	 */
	public synchronized void clear() {
		File[] all = directory.listFiles();
		for (File file : all) {
			FileCacheUtils.deleteRecursively(file);
		}
		// The total is set to zero without re-measuring the directory.
		currentSize = 0;
	}

	/**
	 * Returns the file for the given key.
	 */
	public File getFile(String key) {
		return new File(directory, key);
	}

	/**
	 * Saves the input stream into the supplied file.
	 * 
	 * @param path
	 *            the file name of the file to store
	 * @param in
	 *            the stream with the input
	 * @return the newly created file
	 * @throws IOException
	 *             if input stream read fails
	 */
	public synchronized File store(String path, InputStream in) throws IOException {
		// The old file is removed first, so its size leaves the total before the new bytes are
		// added.
		File file = null;

		// Do not cache if the previous file cannot be removed
		if (!delete(path)) {
			Logger2.warning("FileCache - " + path + " was not cached because we could not remove " + path);
			// If directory is not readable and cannot be recreated
		} else if (!directory.exists() && !directory.mkdirs()) {
			Logger2.warning("FileCache - " + path + " was not cached because the directory does not exist and can not be created");
		} else {
			String filename = path;

			// Get output file.
			file = new File(directory, filename);
			try {
				// read the data from stream
				byte[] buffer = new byte[4096];
				FileOutputStream os = new FileOutputStream(file);
				try {
					for (int br = in.read(buffer); br >= 0; br = in.read(buffer)) {
						os.write(buffer, 0, br);
					}
				} catch (Throwable e) {
					// Close output and remove the partial file
					try {
						os.close();
					} catch (IOException t2) {
						// do nothing
					} finally {
						// The partial file is removed and the error rethrown. The input stream is
						// still closed by the outer finally.
						file.delete();
					}
					throw e;
				}
				try {
					os.close();
				} catch (IOException e) {
					// If output is closed already, do not fail
				}
			} finally {
				in.close();
			}
			currentSize += file.length();

			// Oldest keys are evicted until the total fits. The new path was just removed from the
			// set and is added last, so it is never evicted here and moves to the newest position.
			// With a 100 MiB limit and 105 MiB stored, old files go until the total is at most 100
			// MiB.
			if (lruKeys != null) {
				// Check if cache is exceeded
				while (currentSize > maxSize && !lruKeys.isEmpty()) {
					String lruFilename = lruKeys.iterator().next();
					Logger2.debug("FileCache - Cache limit exceeded " + currentSize + " > " + maxSize + ", delete lru -> " + lruFilename);

					if (!delete(lruFilename)) {
						lruKeys.remove(lruFilename);
					}
				}
				// Finally append filename to lru list
				lruKeys.add(path);
			}
		}

		// Return output file.
		return file;
	}
}
