/*
 * Writes the named files into one new zip archive at the given path, creating missing parent
 * directories, and reports success as a boolean. Each file is stored under only the part of its
 * path after the last '/', so a second input with the same file name in another directory raises a
 * duplicate-entry error and the method returns false.
 */
package com.garrotor.advert.internal;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

    public static boolean zipFiles(String[] fileNames, String destinationZipFile) {
        try {
            File destinationFile = new File(destinationZipFile);
            File destinationZipFileParent = destinationFile.getParentFile();
            // A destination path with no parent directory gives a null parent here, which throws
            // and is caught, returning false.
            if (!destinationZipFileParent.exists()) {
                boolean createDirectory = destinationZipFileParent.mkdirs();
            }

            int bufferSize = 81920;
            FileOutputStream fileOutputStream = new FileOutputStream(destinationZipFile);
            ZipOutputStream zipOutputStream = new ZipOutputStream(new BufferedOutputStream(fileOutputStream));
            byte[] zipDataBuffer = new byte[bufferSize];
            int bytesRead;

            for (String aFile : fileNames) {
                FileInputStream fileInputStream = new FileInputStream(aFile);
                BufferedInputStream bufferedInputStream = new BufferedInputStream(fileInputStream, bufferSize);
                ZipEntry zipEntry = new ZipEntry(aFile.substring(aFile.lastIndexOf('/') + 1));
                zipOutputStream.putNextEntry(zipEntry);
                // Copies in chunks of up to 81920 bytes; bytesRead gives the exact count written
                // for the last, shorter chunk.
                while ((bytesRead = bufferedInputStream.read(zipDataBuffer, 0, bufferSize)) != -1) {
                    zipOutputStream.write(zipDataBuffer, 0, bytesRead);
                }
                bufferedInputStream.close();
            }
            zipOutputStream.close();
            return true;
        } catch (Exception e) {
            // Any failure, including a missing input file or an unwritable destination, returns
            // false instead of throwing.
            return false;
        }
    }
}
