package com.garrotor.advert.internal.mraid;

/**
 * An MRAID property holds a value the spec does not allow.
 */
public class InvalidPropertyValueException extends Exception {

    public InvalidPropertyValueException(String message) {
        super(message);
    }
}
