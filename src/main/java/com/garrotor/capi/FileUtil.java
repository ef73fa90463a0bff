package com.garrotor.capi;

import java.io.File;

public class FileUtil {
    
    /**
     * Delete a file or directory, recursing into directories to delete them
     * also.
     * 
     * @param f
     *            The file or directory to delete
     * @return 'true' if successful, 'false' otherwise.
     */
    public static boolean purge(File f) {
        // Children are purged first, because a directory is deleted only once empty. Failures do
        // not stop the walk; any failure makes the result false.
        boolean ret = true;
        if (f.isDirectory()) {
            File[] fs = f.listFiles();
            for (File x : fs) {
                if (!purge(x)) {
                    ret = false;
                }
            }
        }
        if (!f.delete()) {
            Logger.logWarning("Could not delete file:" + f);
            ret = false;
        }
        return ret;
    }
}
