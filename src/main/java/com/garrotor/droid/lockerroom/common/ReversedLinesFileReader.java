package com.garrotor.droid.lockerroom.common;

import java.io.File;
import java.io.IOException;

/**
 * Reads a text file line by line from its end (commons-io's reader).
 */
public class ReversedLinesFileReader extends org.apache.commons.io.input.ReversedLinesFileReader {

    public ReversedLinesFileReader(File file, int blockSize, String encoding) throws IOException {
        super(file, blockSize, encoding);
    }
}
