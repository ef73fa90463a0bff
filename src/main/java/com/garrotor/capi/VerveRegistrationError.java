package com.garrotor.capi;

/**
 * Exception signalling a failed registration with Verve.
 */
public class VerveRegistrationError  extends Exception {
    /**
     * createFromException uses this detail message as the RegistrationError cause's message.
     */
    public VerveRegistrationError(String detailMessage) {
        super(detailMessage);
    }
}
