package com.elnotec.system.exceptions;

public class IncorrectContextException extends Exception {

    public IncorrectContextException() {
        super("The ELNOTEC engine must be started with the Application context");
    }
}
