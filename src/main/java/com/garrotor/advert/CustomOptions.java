package com.garrotor.advert;

/**
 * Options an app may set on an ad before requesting it.
 */
public interface CustomOptions {

    void setScheme(String scheme);

    void setCustomQuery(String customQuery);
}
