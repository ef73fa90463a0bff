package com.garrotor.droid.lockerroom.v2.wsiweather;

import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.garrotor.droid.lockerroom.common.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Loads the WSI forecast of a city and looks cities up by device location, zip code or name. Each
 * request runs on its own thread; the listener is called on the main thread.
 */
public class WsiForecastLoader {

  private static final String baseUrl = "https://wsi-weather.example/weather/v1/";
  private static final String forecastUrl = baseUrl + "forecast?cityId=%s";
  private static final String citiesByCoordinatesUrl = baseUrl + "cities?lat=%f&lon=%f";
  private static final String citiesByZipUrl = baseUrl + "cities?zip=%s";
  private static final String citiesByQueryUrl = baseUrl + "cities?q=%s";

  private static final int TIMEOUT_MS = 15000;

  private final Handler handler = new Handler(Looper.getMainLooper());

  public void loadForecast(String cityId, final WsiForecastLoadListener listener) {
    final String url = String.format(Locale.US, forecastUrl, Uri.encode(cityId));
    Logger.logDebug("Loading WSI forecast from: " + url);
    new Thread() {
      @Override
      public void run() {
        try {
          final WsiForecast forecast = parseForecast(new JSONObject(download(url)));
          handler.post(new Runnable() {
            @Override
            public void run() {
              listener.finished(forecast);
            }
          });
        } catch (Exception e) {
          postFailure(listener, e);
        }
      }
    }.start();
  }

  public void searchCities(Location location, WsiForecastLoadListener listener) {
    // Locale.ENGLISH keeps a dot as the decimal mark.
    loadCities(String.format(Locale.ENGLISH, citiesByCoordinatesUrl, location.getLatitude(), location.getLongitude()), listener);
  }

  /**
   * A query of digits only is taken as a zip code, anything else as a city name.
   */
  public void searchCities(String zipOrQuery, WsiForecastLoadListener listener) {
    if (TextUtils.isEmpty(zipOrQuery)) {
      postFailure(listener, new IllegalArgumentException("no location to search for"));
      return;
    }
    String query = zipOrQuery.trim();
    loadCities(String.format(Locale.US, TextUtils.isDigitsOnly(query) ? citiesByZipUrl : citiesByQueryUrl, Uri.encode(query)), listener);
  }

  private void loadCities(final String url, final WsiForecastLoadListener listener) {
    Logger.logDebug("Loading WSI cities from: " + url);
    new Thread() {
      @Override
      public void run() {
        try {
          JSONArray items = new JSONObject(download(url)).getJSONArray("cities");
          final List<WsiForecastCity> cities = new ArrayList<WsiForecastCity>();
          for (int i = 0; i < items.length(); i++) {
            cities.add(parseCity(items.getJSONObject(i)));
          }
          handler.post(new Runnable() {
            @Override
            public void run() {
              listener.retrievedCities(cities);
            }
          });
        } catch (Exception e) {
          postFailure(listener, e);
        }
      }
    }.start();
  }

  private void postFailure(final WsiForecastLoadListener listener, final Exception e) {
    Logger.logDebug("WSI request failed: " + e.getMessage());
    handler.post(new Runnable() {
      @Override
      public void run() {
        listener.failed(e);
      }
    });
  }

  private static String download(String url) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    try {
      connection.setConnectTimeout(TIMEOUT_MS);
      connection.setReadTimeout(TIMEOUT_MS);
      int status = connection.getResponseCode();
      if (status != HttpURLConnection.HTTP_OK) {
        throw new IOException("Invalid response from server. Status: " + status);
      }
      InputStream in = connection.getInputStream();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      int read;
      while ((read = in.read(buffer)) != -1) {
        out.write(buffer, 0, read);
      }
      in.close();
      return out.toString("UTF-8");
    } finally {
      connection.disconnect();
    }
  }

  private static WsiForecastCity parseCity(JSONObject item) throws JSONException {
    WsiForecastCity city = new WsiForecastCity();
    city.setCityId(item.getString("id"));
    city.setCityName(item.getString("name"));
    city.setStateName(item.optString("state", null));
    city.setStateAbbr(item.optString("stateAbbr", null));
    city.setZipCode(item.optString("zip", null));
    city.setCountryCode(item.optString("country", null));
    return city;
  }

  private static WsiForecast parseForecast(JSONObject json) throws JSONException, ParseException {
    WsiForecast forecast = new WsiForecast();
    forecast.setCityId(json.getString("cityId"));
    forecast.setCityName(json.getString("cityName"));
    forecast.setStateAbbr(json.optString("stateAbbr", null));

    JSONObject current = json.getJSONObject("current");
    forecast.setTempF(current.getInt("tempF"));
    forecast.setTempC(current.getInt("tempC"));
    forecast.setFeelsLikeF(current.getInt("feelsLikeF"));
    forecast.setFeelsLikeC(current.getInt("feelsLikeC"));
    forecast.setHumidity(current.getInt("humidity"));
    forecast.setWndSpdMph(current.getInt("windSpeedMph"));
    forecast.setWndDirCardinal(current.optString("windDirection", null));
    forecast.setPrecip(current.optString("precip", ""));
    forecast.setIconCode(current.getInt("iconCode"));
    forecast.setSky(current.optString("sky", null));
    forecast.setDayNight(current.optString("dayNight", null));

    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    List<WsiForecastDay> days = new ArrayList<WsiForecastDay>();
    JSONArray daily = json.getJSONArray("daily");
    for (int i = 0; i < daily.length(); i++) {
      JSONObject item = daily.getJSONObject(i);
      WsiForecastDay day = new WsiForecastDay();
      day.setDateUtc(dateFormat.parse(item.getString("date")));
      day.setHiTempF(item.getInt("hiF"));
      day.setLoTempF(item.getInt("loF"));
      day.setHiTempC(item.getInt("hiC"));
      day.setLoTempC(item.getInt("loC"));
      day.setIconCode(item.getInt("iconCode"));
      day.setSky(item.optString("sky", null));
      days.add(day);
    }
    forecast.setDailyForecast(days);
    return forecast;
  }
}
