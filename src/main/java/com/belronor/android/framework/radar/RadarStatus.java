/*
 * Holds one radar site's server status and converts it to and from a seven-field comma-separated
 * line for persistence; createFrom reads what saveToString writes. equals and hashCode compare
 * every field except lastUpdatedStr, so two statuses that differ only in update time count as
 * equal. getBounds builds a lat/lng box around the centre from the radar range and extra padding.
 */
package com.belronor.android.framework.radar;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.belronor.android.framework.utils.ObjUtils;
import com.belronor.android.framework.utils.WSIMapMercatorProjectionUtils;

import java.util.Locale;

/**
 * Contains information with radar status at server. <br/>
 * Radar station and radar animation (radar layer Id) are ones associated together.
 */
public class RadarStatus {
    /**
     * isOnline is true only for an exact match with STATUS_ONLINE; any other value, including
     * STATUS_OFFLINE, reads as not online.
     */
    public static final String STATUS_ONLINE = "online";
    public static final String STATUS_OFFLINE = "offline";

    public String site;
    public String status;
    public String lastUpdatedStr;
    public LatLng center;
    public int rangeKm;
    public String tesseraId;

    /**
     * Returns null for null input, for a field count other than seven, or when a number fails to
     * parse. For example "S1,online,t,45.5,-73.6,229.6,L1" gives centre (45.5, -73.6) and rangeKm
     * 230 after rounding. A comma inside any field shifts the count and rejects the line. split
     * drops trailing empty strings, so a line ending in an empty id yields six fields.
     */
    public static RadarStatus createFrom(String infoStr) {
        RadarStatus radarStatus = null;
        String[] fields = null;

        if (null != infoStr) {
            fields = infoStr.split(",");
        }
        if ((null != fields) && (7 == fields.length)) {
            try {
                radarStatus = new RadarStatus();
                int fieldPos = 0;
                radarStatus.site = fields[fieldPos++];
                radarStatus.status = fields[fieldPos++];

                radarStatus.lastUpdatedStr = fields[fieldPos++];

                double lat = Double.parseDouble(fields[fieldPos++]);
                double lon = Double.parseDouble(fields[fieldPos++]);
                radarStatus.center = new LatLng(lat, lon);
                radarStatus.rangeKm = (int) Math.round(Double.parseDouble(fields[fieldPos++]));
                radarStatus.tesseraId = fields[fieldPos];
            } catch (Exception e) {
                radarStatus = null;
            }
        }

        return radarStatus;
    }

    @Override
    public boolean equals(Object other) {
        boolean result = true;
        if (this == other) {
            result = true;
        } else if ((null == other) || !(other instanceof RadarStatus)) {
            result = false;
        } else {
            RadarStatus o = (RadarStatus) other;
            result = ObjUtils.equals(site, o.site) &&
                     ObjUtils.equals(status, o.status) &&
                     ObjUtils.equals(center, o.center) &&
                     (rangeKm == o.rangeKm) &&
                     ObjUtils.equals(tesseraId, o.tesseraId);
        }

        return result;
    }

    /**
     * The offset is (rangeKm if includeRadarRadius, else 0) plus paddingRadiusKm, converted to
     * metres although the variable keeps its km name. For example, range 230 and padding 20 give
     * 250000 m, applied as +250000 on both axes and again as -250000 on both axes. The box spans
     * the two resulting points. Zero total offset collapses it to the centre, which must be
     * non-null.
     */
    public LatLngBounds getBounds(boolean includeRadarRadius, double paddingRadiusKm) {
        LatLngBounds retval = null;
        double offsetKm = includeRadarRadius ? rangeKm : 0;
        offsetKm += paddingRadiusKm;
        offsetKm *= 1000;

        retval = LatLngBounds.builder()
                           .include(WSIMapMercatorProjectionUtils.getDistancedGeoPointByMetersOffset(center, offsetKm, offsetKm))
                           .include(WSIMapMercatorProjectionUtils.getDistancedGeoPointByMetersOffset(center, -offsetKm, -offsetKm))
                           .build();

        return retval;
    }

    @Override
    public int hashCode() {
        // Sum of the field hashes, leaving out lastUpdatedStr just as equals does, so equal
        // statuses hash alike.
        int hash = ObjUtils.hashCode(site);
        hash += ObjUtils.hashCode(status);
        hash += ObjUtils.hashCode(center);
        hash += ObjUtils.hashCode(rangeKm);
        hash += ObjUtils.hashCode(tesseraId);

        return hash;
    }

    public boolean isOnline() {
        return status.equals(STATUS_ONLINE);
    }

    /**
     * %f writes six decimal places, so coordinates survive the round trip only to that precision;
     * rangeKm is written as an integer that createFrom parses as a double and rounds.
     */
    public String saveToString() {
        // Fixed locale so decimals never contain the field separator
        return String.format(Locale.US, "%s,%s,%s,%f,%f,%d,%s", site, status, lastUpdatedStr, center.latitude,
                center.longitude, rangeKm, tesseraId);
    }
}
