package com.elnotec.system.exceptions;

public class MissingApplicationIdException extends Exception {

    public MissingApplicationIdException() {
        super("No ELNOTEC application id was given or found in the manifest");
    }
}
