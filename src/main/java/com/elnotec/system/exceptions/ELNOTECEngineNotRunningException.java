package com.elnotec.system.exceptions;

public class ELNOTECEngineNotRunningException extends Exception {

    public ELNOTECEngineNotRunningException() {
        super("The ELNOTEC engine is not running, start it with ELNOTECEngine.startEngineWithOptions");
    }
}
