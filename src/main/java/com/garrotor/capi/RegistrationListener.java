package com.garrotor.capi;

import java.util.List;

/**
 * Listener for registration requests.
 */
public interface RegistrationListener extends RegistrationInfoListener {
    /**
     * A locale has to be selected.
     *
     * @param locales The locales applicable for selection
     */
    void onRegistrationLocaleNeeded(final List<Locale> locales);

    /**
     * The method is called after registration has finished.
     */
    void onRegistrationFinished();

    /**
     * Registration has failed to complete.
     * This method is called when there is a registration failure.
     *
     * @param error Error message for details
     */
    void onRegistrationFailed(final VerveError error);
}
