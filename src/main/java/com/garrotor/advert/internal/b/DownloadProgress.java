package com.garrotor.advert.internal.b;

/**
 * Progress of a download: bytes done and total (-1 when unknown), the host and the target file name.
 */
public class DownloadProgress {

    private final double total;
    private final double current;
    private final String host;
    private final String fileName;

    public DownloadProgress(double total, double current, String host, String fileName) {
        this.total = total;
        this.current = current;
        this.host = host;
        this.fileName = fileName;
    }

    public double getBytesDone() {
        return current;
    }

    public double getBytesTotal() {
        return total;
    }

    public double getTotal() {
        return total;
    }

    public double getCurrent() {
        return current;
    }

    public String getHost() {
        return host;
    }

    public String getFileName() {
        return fileName;
    }
}
