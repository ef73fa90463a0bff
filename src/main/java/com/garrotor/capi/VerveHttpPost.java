package com.garrotor.capi;

import java.net.URI;

import org.apache.http.client.methods.HttpPost;

/**
 * Internal implementation for HttpPost. Required because we need to associate timeout value with
 * each HTTP request separately.
 *
 */
public class VerveHttpPost extends HttpPost implements VerveRequest {

    /**
     * Per-request timeout read through VerveRequest.getTimeout. It stays 0 until setTimeout is
     * called.
     */
    private int timeout;

    public VerveHttpPost() {
        super();
    }

    public VerveHttpPost(String uri) {
        super(uri);
    }

    public VerveHttpPost(URI uri) {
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
