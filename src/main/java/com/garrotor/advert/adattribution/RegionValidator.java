package com.garrotor.advert.adattribution;

/**
 * Base class for validating regions
 *
 *
 */
abstract class RegionValidator {

    /**
     * @param id - region id
     * @param latitude - center latitude
     * @param longitude - center longitude
     */
    void validateRegion(String id, double latitude, double longitude) throws IllegalArgumentException {
        // Bounds are inclusive, so -90, 90, -180 and 180 pass. The checks run in order, so only
        // the first problem is reported.
        if (id == null || id.length() == 0) {
            throw new IllegalArgumentException("invalid id");
        } else if (latitude < -90 || latitude > 90) {
            throw new IllegalArgumentException("invalid latitude: " + latitude);
        } else if (longitude < -180 || longitude > 180) {
            throw new IllegalArgumentException("invalid longitude: " + longitude);
        }
    }


}
