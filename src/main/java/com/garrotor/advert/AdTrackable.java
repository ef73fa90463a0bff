package com.garrotor.advert;

import java.util.Map;

/**
 * Interface marking that an Ad supports tracking information
 */
public interface AdTrackable {
    /**
     * Sets Ad parameters that will be used to identify a request.
     *
     * @param params Ad tracking parameters. Supported parameters <br>
     *               r   - request id, <br>
     *               adnet- network that provided the ad. <br>
     */
    void setAdTrackParams(final Map<String, String> params);
}
