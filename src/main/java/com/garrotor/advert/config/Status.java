package com.garrotor.advert.config;

/**
 * Status of a remote config answer; code 0 is success.
 */
public class Status {

    public int code;
    public String message;
}
