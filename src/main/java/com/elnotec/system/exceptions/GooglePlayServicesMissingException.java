package com.elnotec.system.exceptions;

public class GooglePlayServicesMissingException extends Exception {

    public GooglePlayServicesMissingException() {
        super("Google Play services are missing or out of date");
    }
}
