package com.elnotec.system.exceptions;

public class IncorrectROXIMITYJSON extends Exception {

    public IncorrectROXIMITYJSON() {
        super("The JSON does not describe a known ELNOTEC object");
    }
}
