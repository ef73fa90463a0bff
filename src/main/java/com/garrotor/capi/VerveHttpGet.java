package com.garrotor.capi;

import java.net.URI;

import org.apache.http.client.methods.HttpGet;

/**
 * Internal implementation for HttpGet. Required because we need to associate timeout value with
 * each HTTP request separately.
 *
 */
class VerveHttpGet extends HttpGet implements VerveRequest {

    /**
     * Per-request timeout read through VerveRequest.getTimeout. It stays 0 until setTimeout is
     * called.
     */
    private int timeout;

    public VerveHttpGet() {
        super();
    }

    public VerveHttpGet(String uri) {
        super(uri);
    }

    public VerveHttpGet(URI uri) {
        super(uri);
    }

    public void setTimeout(int value) {
        timeout = value;
    }

    @Override
    public int getTimeout() {
        return timeout;
    }
}
