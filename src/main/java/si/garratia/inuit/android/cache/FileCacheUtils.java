/*
 * Deletes a file or a whole directory tree depth-first, children before their parent, and returns
 * false if any single deletion failed while still trying the rest.
 */
package si.garratia.inuit.android.cache;

import java.io.File;

import si.garratia.inuit.android.log.Logger2;

public class FileCacheUtils {
	public static boolean deleteRecursively(File file) {
		boolean success = true;
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			if (files != null) {
				for (File subFile : files) {
					if (!deleteRecursively(subFile)) {
						success = false;
					}
				}
			}
		}
		if (!file.delete()) {
			Logger2.warning("FileCache - Could not delete file:" + file);
			success = false;
		}
		return success;
	}
}
