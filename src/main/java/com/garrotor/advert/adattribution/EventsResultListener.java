package com.garrotor.advert.adattribution;

import java.util.List;

/**
 * Result of a request to the attribution servers.
 */
interface EventsResultListener {

    void onSuccess(List<Object> result);

    void onError(Exception e);
}
