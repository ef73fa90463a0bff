// The weather stand-ins' data set (stubs/data/weather): cities, their current conditions and five-day forecasts.
package standin.weather;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class WeatherData {

    static final class City {
        String id, name, region, regionName, countryCode, country, postalCode, timezone;
        double lat, lon, utcOffsetHours;
        Conditions now;
        final List<Day> days = new ArrayList<>();
    }

    static final class Conditions {
        int tempF, feelsLikeF, dewPointF, humidity, icon, windMph;
        String text, windDir, sunrise, sunset;
        double pressureIn, precipIn;
    }

    static final class Day {
        int hiF, loF, dayIcon, nightIcon, precipChance, windMph;
        String dayText, nightText, windDir;
    }

    final Map<String, City> cities = new LinkedHashMap<>();

    WeatherData() throws IOException {
        for (String[] row : rows("cities.csv")) {
            City city = new City();
            city.id = row[0];
            city.name = row[1];
            city.region = row[2];
            city.regionName = row[3];
            city.countryCode = row[4];
            city.country = row[5];
            city.postalCode = row[6];
            city.lat = Double.parseDouble(row[7]);
            city.lon = Double.parseDouble(row[8]);
            city.utcOffsetHours = Double.parseDouble(row[9]);
            city.timezone = row[10];
            cities.put(city.id, city);
        }
        for (String[] row : rows("conditions.csv")) {
            Conditions now = new Conditions();
            now.tempF = Integer.parseInt(row[1]);
            now.feelsLikeF = Integer.parseInt(row[2]);
            now.dewPointF = Integer.parseInt(row[3]);
            now.humidity = Integer.parseInt(row[4]);
            now.text = row[5];
            now.icon = Integer.parseInt(row[6]);
            now.windMph = Integer.parseInt(row[7]);
            now.windDir = row[8];
            now.pressureIn = Double.parseDouble(row[9]);
            now.precipIn = Double.parseDouble(row[10]);
            now.sunrise = row[11];
            now.sunset = row[12];
            cities.get(row[0]).now = now;
        }
        for (String[] row : rows("forecast.csv")) {
            Day day = new Day();
            day.hiF = Integer.parseInt(row[2]);
            day.loF = Integer.parseInt(row[3]);
            day.dayText = row[4];
            day.nightText = row[5];
            day.dayIcon = Integer.parseInt(row[6]);
            day.nightIcon = Integer.parseInt(row[7]);
            day.precipChance = Integer.parseInt(row[8]);
            day.windMph = Integer.parseInt(row[9]);
            day.windDir = row[10];
            cities.get(row[0]).days.add(Integer.parseInt(row[1]), day);
        }
    }

    private static List<String[]> rows(String file) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get("stubs/data/weather", file), StandardCharsets.UTF_8)) {
            if (!line.isEmpty() && !line.startsWith("#")) {
                rows.add(line.split("\\|", -1));
            }
        }
        return rows;
    }

    City byId(String id) {
        return id == null ? null : cities.get(id);
    }

    List<City> byPostalCode(String postalCode) {
        List<City> found = new ArrayList<>();
        for (City city : cities.values()) {
            if (city.postalCode.equals(postalCode)) {
                found.add(city);
            }
        }
        return found;
    }

    /**
     * Cities whose name starts with the query, case-insensitively ("spring" finds both Springfields).
     */
    List<City> byName(String query) {
        String prefix = query.trim().toLowerCase(Locale.US);
        List<City> found = new ArrayList<>();
        for (City city : cities.values()) {
            if (!prefix.isEmpty() && city.name.toLowerCase(Locale.US).startsWith(prefix)) {
                found.add(city);
            }
        }
        return found;
    }

    /**
     * A postal code, a city id or a city name.
     */
    List<City> search(String query) {
        City city = byId(query);
        if (city != null) {
            List<City> found = new ArrayList<>();
            found.add(city);
            return found;
        }
        return query.matches("\\d+") ? byPostalCode(query) : byName(query);
    }

    /**
     * The nearest city, by great-circle distance.
     */
    City nearest(double lat, double lon) {
        City nearest = null;
        double best = Double.MAX_VALUE;
        for (City city : cities.values()) {
            double dLat = Math.toRadians(city.lat - lat);
            double dLon = Math.toRadians(city.lon - lon);
            double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat))
                    * Math.cos(Math.toRadians(city.lat)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
            double distance = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
            if (distance < best) {
                best = distance;
                nearest = city;
            }
        }
        return nearest;
    }

    static int celsius(int fahrenheit) {
        return (int) Math.round((fahrenheit - 32) * 5 / 9.0);
    }

    static int kph(int mph) {
        return (int) Math.round(mph * 1.609344);
    }
}
