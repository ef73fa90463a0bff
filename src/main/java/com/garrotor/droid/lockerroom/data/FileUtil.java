package com.garrotor.droid.lockerroom.data;

import com.garrotor.droid.lockerroom.common.Logger;

import java.io.File;

/**
 * Children are deleted first because a non-empty directory cannot be deleted. Work continues after
 * a failure; the result is false if any delete failed.
 */
public class FileUtil {

	/**
	 * Purge a folder or file
	 * @param folder Folder or file
	 * @return True if succeeded
	 */
	public static boolean purge(File folder) {

		boolean success = true;

		if (folder.isDirectory()) {
			File[] files = folder.listFiles();
			for (File f : files) {
				if (! purge(f)) {
					success = false;
				}
			}
		}

		if (! folder.delete()) {
			Logger.logWarning("FileCache - Could not delete file:" + folder);
			success = false;
		}

		return success;

	}
	
}
