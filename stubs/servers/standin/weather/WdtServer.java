// Stand-in for the WDT forecast feed (wdt.weather.example, the app's WDTEndpoint): a property list with the nearest city's current, hourly and daily weather.
package standin.weather;

import java.io.IOException;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Locale;
import java.util.Map;

public class WdtServer extends WeatherServer {

    public static final String ADDRESS = "127.0.0.42";

    WdtServer() throws IOException {
    }

    /**
     * On wdt.weather.example:80 (stubs/hosts); any path takes lat, lon and units.
     */
    public static WdtServer start() throws IOException {
        WdtServer server = new WdtServer();
        server.listen(ADDRESS, 80, false);
        return server;
    }

    @Override
    Reply answer(String path, Map<String, String> params) {
        double lat;
        double lon;
        try {
            lat = Double.parseDouble(params.get("lat"));
            lon = Double.parseDouble(params.get("lon"));
        } catch (NullPointerException | NumberFormatException e) {
            return new Reply(400, "text/plain", "lat and lon required");
        }
        WeatherData.City city = data.nearest(lat, lon);
        ZonedDateTime now = ZonedDateTime.now(AccuWeatherServer.zone(city));
        LocalDate today = now.toLocalDate();
        WeatherData.Conditions current = city.now;

        StringBuilder plist = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\">\n<dict>\n");
        plist.append("<key>units</key><dict>").append(string(params.containsKey("units") ? params.get("units") : "us", "F, mph, in")).append("</dict>\n");
        plist.append("<key>location</key><dict>").append(string("city", city.name)).append(string("timezone", city.timezone))
                .append(string("region", city.region)).append(string("country", city.countryCode)).append(real("lat", city.lat))
                .append(real("lon", city.lon)).append(real("utc_offset", city.utcOffsetHours)).append("</dict>\n");
        plist.append("<key>current</key><dict>").append(string("wnd_dir", current.windDir)).append(string("wx", current.text))
                .append(string("icon_code", String.valueOf(current.icon))).append(integer("wnd_spd_mph", current.windMph))
                .append(integer("temp_F", current.tempF)).append(integer("rh", current.humidity))
                .append(integer("apparent_temp_F", current.feelsLikeF)).append(integer("dewp_F", current.dewPointF))
                .append(real("sfc_pres_in", current.pressureIn)).append(string("sunrise", today + " " + current.sunrise + ":00"))
                .append(string("sunset", today + " " + current.sunset + ":00")).append("</dict>\n");

        plist.append("<key>hourly</key><array>\n");
        ZonedDateTime hour = now.truncatedTo(ChronoUnit.HOURS);
        for (int i = 0; i < 24; i++, hour = hour.plusHours(1)) {
            int dayIndex = (int) ChronoUnit.DAYS.between(today, hour.toLocalDate());
            WeatherData.Day day = city.days.get(Math.min(dayIndex, city.days.size() - 1));
            // Coldest at 06:00, warmest at 15:00, linear in between.
            int h = hour.getHour();
            double warmth = h >= 6 && h <= 15 ? (h - 6) / 9.0 : 1 - ((h - 15 + 24) % 24) / 15.0;
            int temp = (int) Math.round(day.loF + (day.hiF - day.loF) * warmth);
            plist.append("<dict>").append(string("shorttime", hour.format(DateTimeFormatter.ofPattern("h a", Locale.US))))
                    .append(string("wnd_dir", day.windDir)).append(string("icon_code", String.valueOf(i == 0 ? current.icon : day.dayIcon)))
                    .append(integer("temp_F", i == 0 ? current.tempF : temp)).append(integer("wnd_spd_mph", day.windMph))
                    .append(string("epoch_UTC", String.valueOf(hour.toEpochSecond()))).append("</dict>\n");
        }
        plist.append("</array>\n<key>daily</key><array>\n");
        for (int i = 0; i < city.days.size(); i++) {
            WeatherData.Day day = city.days.get(i);
            plist.append("<dict>").append(string("summary_date", today.plusDays(i).format(DateTimeFormatter.ofPattern("MM/dd/yyyy"))))
                    .append(string("icon_code", String.valueOf(day.dayIcon))).append(integer("max_temp_F", day.hiF))
                    .append(integer("min_temp_F", day.loF)).append(integer("pop", day.precipChance)).append("</dict>\n");
        }
        plist.append("</array>\n</dict>\n</plist>\n");
        return new Reply(200, "application/x-plist", plist.toString());
    }

    private static String string(String key, String value) {
        return "<key>" + xml(key) + "</key><string>" + xml(value) + "</string>";
    }

    private static String integer(String key, int value) {
        return "<key>" + key + "</key><integer>" + value + "</integer>";
    }

    private static String real(String key, double value) {
        return "<key>" + key + "</key><real>" + value + "</real>";
    }
}
