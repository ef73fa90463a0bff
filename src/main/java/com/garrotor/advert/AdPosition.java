package com.garrotor.advert;

/**
 * Position of an ad on the screen, sent with the request.
 */
public enum AdPosition {
    UNKNOWN("unknown"), TOP("top"), BOTTOM("bottom"), INLINE("inline"), LISTING("listing");

    private final String name;

    AdPosition(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
