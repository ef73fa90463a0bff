package com.garrotor.advert.internal;

import android.graphics.Point;

import com.garrotor.advert.Size;

/**
 * A zone of an ad, in dips relative to the ad's current position, whose touches do not reach the
 * ad's page.
 */
public class ScrollRegion {

    private final Point position;
    private final Size size;

    public ScrollRegion(Point position, Size size) {
        this.position = position;
        this.size = size;
    }

    public Point getPosition() {
        return position;
    }

    public Size getView() {
        return size;
    }
}
