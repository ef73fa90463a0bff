package com.garrotor.advert.payload;

import org.json.JSONObject;

/**
 * Every field is a string so that a disabled or failed reading can be sent as "N/A". Space values
 * are whole megabytes.
 */
class DeviceItem extends DataItem {

    // free space on the data partition, in MB
    String availableSpace = "N/A";

    // free space on external storage, in MB
    String availableExternalSpace = "N/A";

    // 1: mounted, 0: not mounted SD
    String sdCard = "N/A";

    String osVersion = "N/A";

    String type = "N/A";

    // Google Play Services version code
    String googlePlayServices = "N/A";

    String mobileCarrier = "N/A";

    DeviceItem(String session) {
        super(session);
    }

    @Override
    protected JSONObject toJsonFields() throws Exception {
        JSONObject payload = new JSONObject();

        payload.put("availableSpace", availableSpace);
        payload.put("availableExternalSpace", availableExternalSpace);
        payload.put("sdCard", sdCard);
        payload.put("osVersion", osVersion);
        payload.put("type", type);
        payload.put("googlePlayServices", googlePlayServices);
        payload.put("mobileCarrier", mobileCarrier);

        return payload;
    }
}
