/*
 * Stores streams as files named by key inside one directory and keeps a running total of their
 * sizes. With a positive maxSize it also keeps the keys in least-recently-stored order, seeded at
 * construction from file modification times, and after each put deletes the oldest entries until
 * the total fits; with maxSize 0 it never evicts. put first removes any old entry through remove,
 * so the old file's size leaves the total before the new one is counted. Every public method
 * except getFile is synchronized on the instance.
 */
package com.garrotor.droid.lockerroom.data;

import com.garrotor.droid.lockerroom.common.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;

public class FileCache {
	
	private final File directory;
	private final long maxSize;
	private long totalSize = 0;

	/**
	 * Null when maxSize is not positive, which disables all LRU bookkeeping; insertion order is
	 * the eviction order.
	 */
	private LinkedHashSet<String> lruKeys;

	public FileCache(File directory, long maxSize) {
		this.directory = directory;
		this.maxSize = maxSize;

		// Create missing directory or fail
		if (!directory.exists()) {
			if (!directory.mkdirs()) {
				throw new IllegalStateException("Cannot create directory for cache. Directory: " + directory);
			}
		}

		File[] files = directory.listFiles();

		if (maxSize > 0) {
			lruKeys = new LinkedHashSet<String>();
			// Sorts oldest first, so files already on disk are evicted in modification order.
			Arrays.sort(files, new Comparator<File>() {
				public int compare(File lhs, File rhs) {
					long lhm = lhs.lastModified();
					long rhm = rhs.lastModified();
					return (lhm < rhm) ? -1 : ((lhm == rhm) ? 0 : 1);
				}
			});
		}

		for (File file : files) {
			totalSize += file.length();
			if (lruKeys != null) {
				lruKeys.add(file.getName());
			}
		}
	}

	public FileCache(File directory) {
		this(directory, 0);
	}

	public synchronized boolean remove(String key) {
		File file = new File(directory, key);
		
		// Length is read before deleting because it reads 0 once the file is gone; a missing file
		// also gives 0, so the total does not change.
		long length = file.length();
		
		if (file.exists()) {
			if (!file.delete()) {
				Logger.logWarning("FileCache - Could not delete " + file);
				return false;
			}
		}
		totalSize -= length;

		if (lruKeys != null) {
			lruKeys.remove(key);
		}
		return true;
	}
	
	public synchronized void clear() {
		File[] files = directory.listFiles();
		totalSize = 0;
		if (lruKeys != null) {
			lruKeys.clear();
		}
		// Files that survive purge are counted again so the total and key set match what is left
		// in the directory.
		for (File file: files) {
			FileUtil.purge(file);
			if (file.exists()) {
				totalSize += file.length();
				if (lruKeys != null) {
					lruKeys.add(file.getName());
				}
			}
		}
	}

	public File getFile(String key) {
		return new File(directory, key);
	}

	public synchronized File put(String key, InputStream is) throws IOException {
		// First delete file if it is stored in cache
		if (!remove(key)) {
			Logger.logWarning("FileCache - " + key + " was not cached because we could not remove " + key);
			return null;
		}
		if (!directory.exists()) {
			if (!directory.mkdirs()) {
				Logger.logWarning("FileCache - " + key + " was not cached because the directory does not exist and can not be created");
				return null;
			}
		}

		File file = new File(directory, key);

		try {
			byte[] buffer = new byte[4096];
			int bytes;
			FileOutputStream fos = new FileOutputStream(file);
			try {
				// read returns -1 at the end of the stream; a read of 0 bytes just loops.
				while ((bytes = is.read(buffer)) >= 0) {
					fos.write(buffer, 0, bytes);
				}
			} catch (Throwable t) {
				try {
					fos.close();
				} catch (IOException e) {
					// Don't care
				} finally {
					// Delete failed file
					file.delete();
				}
				// Rethrows after deleting the partial file, so a failed write leaves no entry and
				// the total untouched; the outer finally still closes the input.
				throw t;
			}
			try {
				fos.close();
			} catch (IOException e) {
				// Don't care
			}
		} finally {
			// The input stream is closed whether or not the copy succeeded.
			is.close();
		}

		totalSize += file.length();

		if (lruKeys != null) {
			// Evicts the oldest keys first. The new key is not in the set yet, so it is never
			// evicted, and the total stays above maxSize if this file alone is larger. Example:
			// max 100, total 80, new file 50 gives 130, so old entries are removed until the total
			// is 100 or less.
			while (totalSize > maxSize && ! lruKeys.isEmpty()) {
				String first = lruKeys.iterator().next();
				Logger.logDebug("FileCache - Cache limit exceeded " + totalSize + " > " + maxSize + ", delete lru -> " + first);
				if (!remove(first)) {
					// Dropping the key even after a failed delete stops the loop from retrying the
					// same key forever, but that file's size stays in the total.
					lruKeys.remove(first);
				}
			}
			// Added last, which makes it the most recent entry.
			lruKeys.add(key);
		}

		return file;

	}
	
}
