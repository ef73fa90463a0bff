// Stand-in for the device's geocoding backend behind android.location.Geocoder (a Robolectric shadow): the weather data set's cities as addresses.
package standin.weather;

import android.location.Address;
import android.location.Geocoder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Geocoder.class)
public class GeocoderStandIn {

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    /**
     * Cities whose name starts with the query, or with the postal code or id it gives.
     */
    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) throws IOException {
        return addresses(new WeatherData().search(locationName), maxResults);
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
        if (latitude < -90 || latitude > 90 || longitude < -180 || longitude > 180) {
            throw new IllegalArgumentException("coordinates out of range");
        }
        return addresses(Collections.singletonList(new WeatherData().nearest(latitude, longitude)), maxResults);
    }

    private static List<Address> addresses(List<WeatherData.City> cities, int maxResults) {
        List<Address> addresses = new ArrayList<>();
        for (WeatherData.City city : cities.subList(0, Math.min(maxResults, cities.size()))) {
            Address address = new Address(Locale.ENGLISH);
            address.setLocality(city.name);
            address.setAdminArea(city.regionName);
            address.setPostalCode(city.postalCode);
            address.setCountryCode(city.countryCode);
            address.setCountryName(city.country);
            address.setLatitude(city.lat);
            address.setLongitude(city.lon);
            address.setAddressLine(0, city.name + ", " + city.region + " " + city.postalCode + ", " + city.countryCode);
            addresses.add(address);
        }
        return addresses;
    }
}
