package com.garrotor.advert.adattribution;

import android.os.Binder;

/**
 * Binder handed to clients of VerveSupportService; every call is forwarded to the service without
 * any state of its own.
 */
public class AppStateBinder extends Binder {

    /**
     * hold reference to the service
     */
    protected final VerveSupportService service;

    /**
     * Create AppStateBinder
     *
     * @param service - VerveSupportService
     */
    public AppStateBinder(VerveSupportService service) {
        // Must be non-null, since every method dereferences it.
        this.service = service;
    }

    /**
     * set is app in background or foreground
     *
     * @param background - is in background
     */
    public void setAppInBackground(boolean background) {
        service.setAppInBackground(background);
    }

    /**
     * get session id
     *
     * @return - session id
     */
    public String getSessionId() {
        return service.getSessionId();
    }

    /**
     * set the partner keyword
     *
     * @param partnerKeyword - partner keyword
     * @param signature - signature
     * @param fromApp - whether it is set from the app
     */
    private void setPartnerKeywordInternal(String partnerKeyword, String signature, boolean fromApp) {
        service.overridePartnerKeyword(partnerKeyword, signature, fromApp);
    }

    /**
     * set endpoint to diagnostic json configuration
     *
     * @param endpointIn - url to json configuration file
     */
    private void setDiagnosticConfigEndpoint(String endpointIn) {
        service.setDiagnosticsEndpoint(endpointIn);
    }

}
