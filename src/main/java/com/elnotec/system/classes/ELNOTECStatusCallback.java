package com.elnotec.system.classes;

public interface ELNOTECStatusCallback {

    void onSuccess(String message);

    void onFailure(String reason);
}
