// Stand-in for Play services' Geofence: a circular region with a request id.
package com.google.android.gms.location;

import android.location.Location;

public interface Geofence {
    int GEOFENCE_TRANSITION_ENTER = 1;
    int GEOFENCE_TRANSITION_EXIT = 2;
    long NEVER_EXPIRE = -1L;

    String getRequestId();

    final class Builder {
        private String requestId;
        private int transitionTypes;
        private double latitude;
        private double longitude;
        private float radius;
        private long expirationDuration = NEVER_EXPIRE;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            return this;
        }

        public Builder setExpirationDuration(long durationMillis) {
            this.expirationDuration = durationMillis;
            return this;
        }

        public Geofence build() {
            if (requestId == null || transitionTypes == 0) {
                throw new IllegalArgumentException("Geofence needs a request id and transition types");
            }
            long expiresAt = expirationDuration < 0 ? Long.MAX_VALUE : System.currentTimeMillis() + expirationDuration;
            return new Circle(requestId, transitionTypes, latitude, longitude, radius, expiresAt);
        }
    }

    final class Circle implements Geofence {
        final String requestId;
        final int transitionTypes;
        final double latitude;
        final double longitude;
        final float radius;
        final long expiresAt;

        Circle(String requestId, int transitionTypes, double latitude, double longitude, float radius, long expiresAt) {
            this.requestId = requestId;
            this.transitionTypes = transitionTypes;
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            this.expiresAt = expiresAt;
        }

        @Override
        public String getRequestId() {
            return requestId;
        }

        boolean contains(Location location) {
            float[] distance = new float[1];
            Location.distanceBetween(latitude, longitude, location.getLatitude(), location.getLongitude(), distance);
            return distance[0] <= radius;
        }
    }
}
