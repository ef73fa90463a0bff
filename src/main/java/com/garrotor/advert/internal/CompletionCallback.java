/*
 * Callback interface with one method, onComplete, taking and returning nothing.
 */
package com.garrotor.advert.internal;

public interface CompletionCallback {
    public void onComplete();
}
