// Stand-in for AccuWeather's widget feeds (vervemobileweb.accu-weather.com: weather-data.asp, city-find.asp) and its mobile pages (www.accuweather.com/m/*.aspx).
package standin.weather;

import java.io.IOException;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AccuWeatherServer extends WeatherServer {

    public static final String FEED_ADDRESS = "127.0.0.40";
    public static final String PAGES_ADDRESS = "127.0.0.41";

    private static final String ERROR = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<adc_database><error>%s</error></adc_database>";

    AccuWeatherServer() throws IOException {
    }

    /**
     * Feeds on vervemobileweb.accu-weather.com:80 and pages on www.accuweather.com:80 (stubs/hosts).
     */
    public static AccuWeatherServer start() throws IOException {
        AccuWeatherServer server = new AccuWeatherServer();
        server.listen(FEED_ADDRESS, 80, false);
        server.listen(PAGES_ADDRESS, 80, false);
        return server;
    }

    @Override
    Reply answer(String path, Map<String, String> params) {
        if (path.endsWith("/weather-data.asp")) {
            return weatherData(params);
        }
        if (path.endsWith("/city-find.asp")) {
            return cityFind(params.get("location"));
        }
        if (path.startsWith("/m/") && path.endsWith(".aspx")) {
            return page(path.substring(3, path.length() - 5), params.get("loc"));
        }
        return new Reply(404, "text/plain", "not found: " + path);
    }

    /**
     * By coordinates (slat, slon: the nearest city) or by location (a "cityId:N" from city-find, a
     * postal code or a city name: the first match); metric=1 answers in Celsius, km/h and mm.
     */
    private Reply weatherData(Map<String, String> params) {
        WeatherData.City city;
        if (params.containsKey("slat") && params.containsKey("slon")) {
            try {
                city = data.nearest(Double.parseDouble(params.get("slat")), Double.parseDouble(params.get("slon")));
            } catch (NumberFormatException e) {
                return xmlReply(String.format(ERROR, "Invalid coordinates"));
            }
        } else {
            List<WeatherData.City> found = locate(params.get("location"));
            city = found.isEmpty() ? null : found.get(0);
        }
        if (city == null) {
            return xmlReply(String.format(ERROR, "Invalid location"));
        }
        boolean metric = "1".equals(params.get("metric"));
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<adc_database>\n");
        xml.append(metric ? "<units><temp>C</temp><dist>KM</dist><speed>KPH</speed><pres>MB</pres><prec>MM</prec></units>\n"
                : "<units><temp>F</temp><dist>MI</dist><speed>MPH</speed><pres>IN</pres><prec>IN</prec></units>\n");
        xml.append("<local><cityId>").append(city.id).append("</cityId><city>").append(xml(city.name))
                .append("</city><adminArea code=\"").append(city.region).append("\">").append(xml(city.regionName))
                .append("</adminArea><country code=\"").append(city.countryCode).append("\">").append(xml(city.country))
                .append("</country><postalCode>").append(city.postalCode).append("</postalCode><lat>").append(city.lat)
                .append("</lat><lon>").append(city.lon).append("</lon></local>\n");
        WeatherData.Conditions now = city.now;
        xml.append("<currentconditions daylight=\"").append(isDaylight(city)).append("\"><temperature>")
                .append(temperature(now.tempF, metric)).append("</temperature><realfeel>").append(temperature(now.feelsLikeF, metric))
                .append("</realfeel><humidity>").append(now.humidity).append("%</humidity><weathertext>").append(xml(now.text))
                .append("</weathertext><weathericon>").append(now.icon).append("</weathericon><windspeed>")
                .append(metric ? WeatherData.kph(now.windMph) : now.windMph).append("</windspeed><winddirection>")
                .append(now.windDir).append("</winddirection></currentconditions>\n<forecast>\n");
        LocalDate today = LocalDate.now(zone(city));
        for (int i = 0; i < city.days.size(); i++) {
            WeatherData.Day day = city.days.get(i);
            LocalDate date = today.plusDays(i);
            xml.append("<day number=\"").append(i + 1).append("\"><obsdate>").append(date.format(DateTimeFormatter.ofPattern("MM/dd/yyyy")))
                    .append("</obsdate><daycode>").append(date.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.US)).append("</daycode>")
                    .append(halfDay("daytime", day.dayText, day.dayIcon, day, metric))
                    .append(halfDay("nighttime", day.nightText, day.nightIcon, day, metric)).append("</day>\n");
        }
        xml.append("</forecast>\n</adc_database>\n");
        return xmlReply(xml.toString());
    }

    private static String halfDay(String tag, String text, int icon, WeatherData.Day day, boolean metric) {
        return "<" + tag + "><txtshort>" + xml(text) + "</txtshort><txtlong>" + xml(text) + "</txtlong><weathericon>" + icon
                + "</weathericon><hightemperature>" + temperature(day.hiF, metric) + "</hightemperature><lowtemperature>"
                + temperature(day.loF, metric) + "</lowtemperature><realfeelhigh>" + temperature(day.hiF - 3, metric)
                + "</realfeelhigh><realfeellow>" + temperature(day.loF - 5, metric) + "</realfeellow><windspeed>"
                + (metric ? WeatherData.kph(day.windMph) : day.windMph) + "</windspeed><winddirection>" + day.windDir
                + "</winddirection></" + tag + ">";
    }

    private Reply cityFind(String location) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<adc_database>\n<citylist>\n");
        for (WeatherData.City city : locate(location)) {
            xml.append("<location city=\"").append(xml(city.name)).append("\" adminArea=\"").append(xml(city.regionName))
                    .append("\" countryCode=\"").append(city.countryCode).append("\" country=\"").append(xml(city.country))
                    .append("\" location=\"cityId:").append(city.id).append("\" primaryPostalCode=\"").append(city.postalCode)
                    .append("\"/>\n");
        }
        return xmlReply(xml.append("</citylist>\n</adc_database>\n").toString());
    }

    private Reply page(String page, String loc) {
        List<WeatherData.City> found = locate(loc);
        if (found.isEmpty()) {
            return new Reply(404, "text/html", "<html><body><p>Location not found</p></body></html>");
        }
        WeatherData.City city = found.get(0);
        StringBuilder html = new StringBuilder("<html><head><title>").append(xml(city.name)).append(" ").append(page)
                .append("</title></head><body><h1>").append(xml(city.name)).append(", ").append(city.region).append("</h1>");
        if (page.startsWith("radar")) {
            html.append("<p>Radar around ").append(city.lat).append(", ").append(city.lon).append("</p>");
        } else {
            html.append("<p>Now: ").append(city.now.tempF).append("&deg;F, ").append(xml(city.now.text)).append("</p><ul>");
            for (WeatherData.Day day : city.days) {
                html.append("<li>").append(day.hiF).append("/").append(day.loF).append(" ").append(xml(day.dayText)).append("</li>");
            }
            html.append("</ul>");
        }
        return new Reply(200, "text/html", html.append("</body></html>").toString());
    }

    private List<WeatherData.City> locate(String location) {
        if (location == null) {
            return java.util.Collections.emptyList();
        }
        return data.search(location.startsWith("cityId:") ? location.substring("cityId:".length()) : location);
    }

    private static int temperature(int fahrenheit, boolean metric) {
        return metric ? WeatherData.celsius(fahrenheit) : fahrenheit;
    }

    static ZoneOffset zone(WeatherData.City city) {
        return ZoneOffset.ofTotalSeconds((int) (city.utcOffsetHours * 3600));
    }

    private static boolean isDaylight(WeatherData.City city) {
        String time = java.time.LocalTime.now(zone(city)).format(DateTimeFormatter.ofPattern("HH:mm"));
        return time.compareTo(city.now.sunrise) >= 0 && time.compareTo(city.now.sunset) < 0;
    }

    private static Reply xmlReply(String body) {
        return new Reply(200, "text/xml", body);
    }
}
