package com.elnotec.sdk;

public interface ELNOTECEngineListener {

    void onELNOTECEngineStarted();

    void onELNOTECEngineStopped();
}
