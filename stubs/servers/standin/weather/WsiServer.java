// Stand-in for the WSI forecast service that WsiForecastLoader calls (wsi-weather.example): city lookup and a city's forecast, in JSON.
package standin.weather;

import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class WsiServer extends WeatherServer {

    public static final String ADDRESS = "127.0.0.43";

    WsiServer() throws IOException {
    }

    /**
     * On wsi-weather.example:443 (stubs/hosts), with the stand-in certificate.
     */
    public static WsiServer start() throws IOException {
        WsiServer server = new WsiServer();
        server.listen(ADDRESS, 443, true);
        return server;
    }

    @Override
    Reply answer(String path, Map<String, String> params) {
        if (path.equals("/weather/v1/cities")) {
            return cities(params);
        }
        if (path.equals("/weather/v1/forecast")) {
            WeatherData.City city = data.byId(params.get("cityId"));
            return city == null ? json(404, "{\"error\":\"unknown city\"}") : json(200, forecast(city));
        }
        return json(404, "{\"error\":\"not found\"}");
    }

    /**
     * By lat and lon (the nearest city), by zip, or by q (cities whose name starts with it).
     */
    private Reply cities(Map<String, String> params) {
        List<WeatherData.City> found;
        if (params.containsKey("lat") && params.containsKey("lon")) {
            try {
                found = Collections.singletonList(data.nearest(Double.parseDouble(params.get("lat")), Double.parseDouble(params.get("lon"))));
            } catch (NumberFormatException e) {
                return json(400, "{\"error\":\"invalid coordinates\"}");
            }
        } else if (params.containsKey("zip")) {
            found = data.byPostalCode(params.get("zip"));
        } else if (params.containsKey("q")) {
            found = data.byName(params.get("q"));
        } else {
            return json(400, "{\"error\":\"lat and lon, zip or q required\"}");
        }
        StringBuilder json = new StringBuilder("{\"cities\":[");
        for (int i = 0; i < found.size(); i++) {
            WeatherData.City city = found.get(i);
            json.append(i > 0 ? "," : "").append("{\"id\":").append(quote(city.id)).append(",\"name\":").append(quote(city.name))
                    .append(",\"state\":").append(quote(city.regionName)).append(",\"stateAbbr\":").append(quote(city.region))
                    .append(",\"zip\":").append(quote(city.postalCode)).append(",\"country\":").append(quote(city.countryCode)).append("}");
        }
        return json(200, json.append("]}").toString());
    }

    private static String forecast(WeatherData.City city) {
        WeatherData.Conditions now = city.now;
        String time = LocalTime.now(AccuWeatherServer.zone(city)).format(DateTimeFormatter.ofPattern("HH:mm"));
        boolean day = time.compareTo(now.sunrise) >= 0 && time.compareTo(now.sunset) < 0;
        StringBuilder json = new StringBuilder("{\"cityId\":").append(quote(city.id)).append(",\"cityName\":").append(quote(city.name))
                .append(",\"stateAbbr\":").append(quote(city.region)).append(",\"current\":{\"tempF\":").append(now.tempF)
                .append(",\"tempC\":").append(WeatherData.celsius(now.tempF)).append(",\"feelsLikeF\":").append(now.feelsLikeF)
                .append(",\"feelsLikeC\":").append(WeatherData.celsius(now.feelsLikeF)).append(",\"humidity\":").append(now.humidity)
                .append(",\"windSpeedMph\":").append(now.windMph).append(",\"windDirection\":").append(quote(now.windDir))
                .append(",\"precip\":").append(quote(now.precipIn > 0 ? now.precipIn + " in" : "")).append(",\"iconCode\":").append(wsiCode(now.icon, day))
                .append(",\"sky\":").append(quote(now.text)).append(",\"dayNight\":").append(quote(day ? "D" : "N")).append("},\"daily\":[");
        LocalDate today = LocalDate.now(AccuWeatherServer.zone(city));
        for (int i = 0; i < city.days.size(); i++) {
            WeatherData.Day forecast = city.days.get(i);
            json.append(i > 0 ? "," : "").append("{\"date\":").append(quote(today.plusDays(i).toString())).append(",\"hiF\":").append(forecast.hiF)
                    .append(",\"loF\":").append(forecast.loF).append(",\"hiC\":").append(WeatherData.celsius(forecast.hiF))
                    .append(",\"loC\":").append(WeatherData.celsius(forecast.loF)).append(",\"iconCode\":").append(wsiCode(forecast.dayIcon, true))
                    .append(",\"sky\":").append(quote(forecast.dayText)).append("}");
        }
        return json.append("]}").toString();
    }

    /**
     * The WSI code (65 to 116) of the data's condition, an AccuWeather icon number: grouped as the app's AccuWeather
     * backgrounds group those numbers, coded as its WSI backgrounds read the codes, by day or night: clear 65 or 97,
     * clouds 67 or 103, fog 70, rain 75 or 105, snow 74 or 108, wind 78.
     */
    private static int wsiCode(int icon, boolean day) {
        boolean night = !day || icon >= 33;
        if (icon == 11) {
            return 70;
        } else if (icon == 32) {
            return 78;
        } else if (icon >= 12 && icon <= 18 || icon >= 39 && icon <= 42) {
            return night ? 105 : 75;
        } else if (icon >= 19 && icon <= 29 || icon == 31 || icon >= 43) {
            return night ? 108 : 74;
        } else if (icon >= 3 && icon <= 8 || icon >= 34 && icon <= 38 && icon != 37) {
            return night ? 103 : 67;
        }
        return night ? 97 : 65;
    }

    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static Reply json(int status, String body) {
        return new Reply(status, "application/json", body);
    }
}
