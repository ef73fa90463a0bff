package com.belronor.android.framework.map.settings.services;

import com.belronor.android.framework.map.settings.WSIMapSettings;

/**
 * Where the map's data services live, as given by the map configuration.
 */
public class WSIMapServicesSettings implements WSIMapSettings {

    private final String mServicesUrl;
    private final String mServiceId;

    public WSIMapServicesSettings(final String servicesUrl, final String serviceId) {
        mServicesUrl = servicesUrl;
        mServiceId = serviceId;
    }

    public String getServicesUrl() {
        return mServicesUrl;
    }

    public String getServiceId() {
        return mServiceId;
    }
}
