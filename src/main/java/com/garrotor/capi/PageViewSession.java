/*
 * Describes one session of page views by id, network label, start time and an optional location,
 * and writes them as a session element that wraps the pageview element of each given PageView.
 * Static helpers turn Android network info into a label and store a location as a "lat|lon"
 * string, which decodeLocation reads back when load restores the session.
 */
package com.garrotor.capi;

import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

/**
 * A page view session.
 */
class PageViewSession {
    private long id;
    private String network;
    private Date start;
    private Location location;

    public PageViewSession(long id, final String network) {
        // Starts the session at the current time.
        this(id, network, new Date());
    }

    public PageViewSession(long id, final String network, final Date start) {
        this.id = id;
        this.network = network;
        this.start = start;
    }

    public PageViewSession() {
    }

    public void load(final ValueSource source) {
        // A missing id loads as -1.
        id = source.getLong("id", -1);
        network = source.getValue("network", null);

        final String startIso = source.getValue("start", null);

        // When no start is stored the previous value stays, which is null after the default
        // constructor.
        if (startIso != null) {
            start = VerveUtils.fromIso(startIso);
        }

        location = decodeLocation(source.getValue("location", null));
    }

    public long getId() {
        return id;
    }

    public static String getNetworkName(final NetworkInfo netInfo) {
        final String networkName;

        // No network info, or a network that is not available, counts as OFFLINE.
        if ((netInfo == null) || !netInfo.isAvailable()) {
            networkName = "OFFLINE";

        } else {
            if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                networkName = "WIFI";

            } else if (netInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                // Only EDGE, UMTS and GPRS get their own label; any other mobile subtype is
                // CELLULAR.
                switch (netInfo.getSubtype()) {
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    networkName = "EDGE";
                    break;

                case TelephonyManager.NETWORK_TYPE_UMTS:
                    networkName = "3G";
                    break;

                case TelephonyManager.NETWORK_TYPE_GPRS:
                    networkName = "GPRS";
                    break;

                default:
                    networkName = "CELLULAR";
                    break;
                }
            } else {
                // Any type other than Wi-Fi or mobile.
                networkName = "UNKNOWN";
            }
        }

        return networkName;
    }

    /**
     * Saves the session and the given page views as XML
     * into the provided serializer.
     *
     * @param serializer The serializer to write to
     * @param items The page views of the session
     * @throws IOException if there is an issue writing to the serializer
     */
    public void toXml(final XmlSerializer serializer, final List<PageView> items) throws IOException {
        // Attributes must follow startTag before any child tag, so the session id and start time
        // are written first.
        serializer.startTag(VerveUtils.PAGE_VIEW_HISTORY_NAMESPACE, "session");
        serializer.attribute(null, "session_id", String.valueOf(id));
        serializer.attribute(null, "start_time", VerveUtils.toISO(start));

        serializer.startTag(VerveUtils.PAGE_VIEW_HISTORY_NAMESPACE, "networkType");
        serializer.attribute(null, "network", network);
        serializer.endTag(VerveUtils.PAGE_VIEW_HISTORY_NAMESPACE, "networkType");


        // The location element is always written, with 0.0 for both values when no location is
        // known.
        serializer.startTag(VerveUtils.PAGE_VIEW_HISTORY_NAMESPACE, "location");
        if (getLocation() != null) {
            // ENGLISH keeps a dot as the decimal mark and %f gives six decimals, so 51.5 becomes
            // "51.500000".
            serializer.attribute(null, "latitude", String.format(java.util.Locale.ENGLISH, "%f", location.getLatitude()));
            serializer.attribute(null, "longitude", String.format(java.util.Locale.ENGLISH, "%f", location.getLongitude()));
        } else {
            serializer.attribute(null, "latitude", "0.0");
            serializer.attribute(null, "longitude", "0.0");
        }
        serializer.endTag(VerveUtils.PAGE_VIEW_HISTORY_NAMESPACE, "location");

        for (final PageView pv : items) {
            pv.save(serializer);
        }

        serializer.endTag(VerveUtils.PAGE_VIEW_HISTORY_NAMESPACE, "session");
    }

    public void setLocation(final Location loc) {
        this.location = loc;
    }

    public Location getLocation() {
        return location;
    }

    public static String encodeLocation(final Location location) {
        final String result;

        if (location == null) {
            result = null;
        } else {
            // Latitude 51.5 and longitude -0.1 encode as "51.500000|-0.100000"; a null location
            // stays null.
            result = String.format(java.util.Locale.ENGLISH, "%f|%f", location.getLatitude(), location.getLongitude());
        }

        return result;
    }

    public static Location decodeLocation(final String location) {
        Location result = null;

        if (location != null) {
            // split takes a regular expression, so the pipe is escaped.
            String[] components = location.split("\\|");

            // Fewer than two parts yield null; Location.convert throws on text it cannot parse.
            if (components.length >= 2) {
                // The provider is NETWORK_PROVIDER whatever produced the stored value.
                result = new Location(LocationManager.NETWORK_PROVIDER);

                result.setLatitude(Location.convert(components[0]));
                result.setLongitude(Location.convert(components[1]));
            }
        }

        return result;
    }


}
