package com.garrotor.capi;

/**
 * Receives the registration information.
 */
interface RegistrationInfoListener {
    /**
     * Setup RegistrationInfo
     *
     * @param registration Object for the registration info
     */
    void setupRegistrationInfo(final RegistrationInfo registration);
}
