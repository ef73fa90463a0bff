/*
 * Compact weather badge: an icon and a temperature. On construction it picks a provider by
 * checking cached blocks in the order AccuWeather, WSI, WDT. It then builds its image and text
 * children and fills them from that provider's cached data, hiding itself when there is none. A
 * tap is reported to CAPI and then either goes to a listener (FRAGMENT mode) or opens
 * WeatherActivity (CUSTOM mode, the default). refreshWeatherIcon asks CAPI to load data with this
 * view as the WeatherDataListener, and success and failure both redraw from cache.
 */
package com.garrotor.droid.lockerroom.v2.weather;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.common.Logger;
import com.garrotor.droid.lockerroom.managers.SettingsManager;
import com.garrotor.droid.lockerroom.v2.VerveApplication;
import com.garrotor.droid.lockerroom.v2.VerveUtils;
import com.garrotor.droid.lockerroom.v2.accuweather.AccuWeatherData;
import com.garrotor.droid.lockerroom.v2.flexibleui.CSSElement;
import com.garrotor.droid.lockerroom.v2.flexibleui.ScalingMode;
import com.garrotor.droid.lockerroom.v2.flexibleui.cssviews.CssImageView;
import com.garrotor.droid.lockerroom.v2.flexibleui.cssviews.CssLinearLayout;
import com.garrotor.droid.lockerroom.v2.flexibleui.cssviews.CssTextView;
import com.garrotor.droid.lockerroom.v2.wdt.activities.WDTForecastLocationActivity;
import com.garrotor.droid.lockerroom.v2.wdt.helpers.WDTUnitConvertBuilder;
import com.garrotor.droid.lockerroom.v2.wdt.model.WDTWeatherData;
import com.garrotor.droid.lockerroom.v2.wsiweather.WsiForecast;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class WeatherIconView extends CssLinearLayout implements WeatherDataListener {

    /**
     * Receives taps when intentMode is FRAGMENT.
     */
    public interface OnWeatherIconViewClick {
        void onClick(@WeatherProvider int weatherProvider);
    }

    /**
     * Source retention, so the constants are checked by tools only and are plain ints at runtime.
     * UNKNOWN is -1 so showWeatherScreen's "> UNKNOWN" test accepts 0, 1 and 2.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface WeatherProvider {
        int UNKNOWN = -1;
        int ACCUWEATHER = 0;
        int WSI = 1;
        int WDT = 2;
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface IntentMode {
        int CUSTOM = 0;
        int FRAGMENT = 1;
    }

    private OnWeatherIconViewClick weatherProviderListener;

    /**
     * In this class, only initView assigns the provider, so it stays fixed after construction.
     */
    private int weatherProvider = WeatherProvider.UNKNOWN;
    private CssImageView weatherImage;
    private CssTextView weatherTemperature;
    /**
     * The default CUSTOM mode opens WeatherActivity itself on tap.
     */
    private int intentMode = IntentMode.CUSTOM;

    public WeatherIconView(Context context) {
        super(context);
        initView();
    }

    public WeatherIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        // The first cached block wins. For example, with AccuWeather and WDT both cached, the
        // provider is ACCUWEATHER.
        if (VerveApplication.getInstance().getCAPI().getAccuWeatherBlock().isCached()) {
            weatherProvider = WeatherProvider.ACCUWEATHER;
        } else if (VerveApplication.getInstance().getCAPI().getWsiForecastBlock().isCached()) {
            weatherProvider = WeatherProvider.WSI;
        } else if (VerveApplication.getInstance().getCAPI().getWDTForecastBlock().isCached()) {
            weatherProvider = WeatherProvider.WDT;
        } else {
            weatherProvider = WeatherProvider.UNKNOWN;
        }

        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);

        weatherImage = new CssImageView(getContext());
        weatherImage.setId(VerveUtils.generateViewId());
        weatherImage.setScalingMode(ScalingMode.FIT_CENTER);
        // Square icon, 30dp on each side, converted to pixels.
        addView(weatherImage, new LinearLayout.LayoutParams(VerveUtils.pixFromDip(30, getContext()), VerveUtils.pixFromDip(30, getContext())));
        weatherImage.setElement(CSSElement.createWithClass("imageView", "weather-icon"));
        int topColor = ContextCompat.getColor(getContext(), R.color.appv2_primary);
        // Chooses the text color for contrast with the primary color: white on a dark primary,
        // black otherwise.
        boolean dark = VerveUtils.isColorDark(topColor);
        weatherTemperature = new CssTextView(getContext());
        weatherTemperature.setId(VerveUtils.generateViewId());
        weatherTemperature.setPadding(VerveUtils.pixFromDip(5, getContext()), 0, 0, 0);
        weatherTemperature.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        weatherTemperature.setTextColor(ContextCompat.getColor(getContext(), dark ? R.color.solid_white : R.color.solid_black));
        addView(weatherTemperature, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        weatherTemperature.setElement(CSSElement.createWithClass("label", "weather-temperature"));

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reported on every tap, before the mode is checked. FRAGMENT mode with no
                // listener does nothing more.
                VerveApplication.getInstance().getCAPI().reportWeatherIconTapped();
                if (intentMode == IntentMode.FRAGMENT) {
                    if (weatherProviderListener != null) {
                        weatherProviderListener.onClick(weatherProvider);
                    }
                } else if (intentMode == IntentMode.CUSTOM) {
                    showWeatherScreen(getContext());
                }
            }
        });

        // First render uses whatever is already cached.
        updateViewFromCache();
    }

    public void setWeatherProviderListener(OnWeatherIconViewClick weatherProviderListener) {
        this.weatherProviderListener = weatherProviderListener;
    }

    public void setIntentMode(@IntentMode int intentMode) {
        this.intentMode = intentMode;
    }

    public int getWeatherProvider() {
        return weatherProvider;
    }

    public void refreshWeatherIcon() {
        // Requests a load for the chosen provider. The result comes back through
        // onWeatherDataReady or onWeatherDataFailed; UNKNOWN requests nothing.
        switch (weatherProvider) {
            case WeatherProvider.ACCUWEATHER:
                VerveApplication.getInstance().getCAPI().loadAccuWeatherData(false, this);
                break;
            case WeatherProvider.WSI:
                VerveApplication.getInstance().getCAPI().loadWsiWeatherData(false, this);
                break;
            case WeatherProvider.WDT:
                VerveApplication.getInstance().getCAPI().loadWDTWeatherData(false, this);
                break;
            case WeatherProvider.UNKNOWN:
                break;
            default:
                break;
        }
    }

    public void refreshWeatherIconFromCache() {
        updateViewFromCache();
    }

    public void showWeatherScreen(Context context) {
        // Does nothing for UNKNOWN. Inside WDTForecastLocationActivity it closes that activity
        // instead of opening a new screen.
        if (weatherProvider > WeatherProvider.UNKNOWN) {
            if (context instanceof WDTForecastLocationActivity) {
                WDTForecastLocationActivity activity = (WDTForecastLocationActivity) context;
                activity.finish();
            } else {
                // Opens the weather screen with no custom location.
                Intent intent = WeatherActivity.createIntent(weatherProvider, null, context);
                context.startActivity(intent);
            }
        }
    }

    public CssImageView getWeatherImage() {
        return weatherImage;
    }

    public CssTextView getWeatherTemperature() {
        return weatherTemperature;
    }

    /**
     * Renders cached data for the provider. A null cache entry hides the view.
     */
    private void updateViewFromCache() {
        switch (weatherProvider) {
            case WeatherProvider.ACCUWEATHER:
                AccuWeatherData data = VerveApplication.getInstance().getCAPI().getCachedAccuWeatherData();
                if (data == null) {
                    setVisibility(GONE);
                    return;
                }
                weatherImage.setImageDrawable(VerveUtils.getAccuWeatherSmallIcon(data.getCurrentCondWeatherIcon(), getContext()));
                weatherTemperature.setText(String.format(getResources().getString(R.string.accu_weather_temperature), data.getCurrentCondTemperature()));
                setVisibility(VISIBLE);
                break;
            case WeatherProvider.WSI:
                WsiForecast wsiForecast = VerveApplication.getInstance().getCAPI().getCachedWsiWeatherData();
                if (wsiForecast == null) {
                    setVisibility(GONE);
                    return;
                }
                final int units = SettingsManager.getInstance().getWsiWeatherUnitsMode();
                weatherImage.setImageDrawable(VerveUtils.getWsiWeatherIcon(wsiForecast.getIconCode(), getContext()));
                // units mode 0 shows Fahrenheit, any other mode Celsius
                weatherTemperature.setText(String.format(getResources().getString(R.string.accu_weather_temperature),
                        (units == 0) ? wsiForecast.getTempF() : wsiForecast.getTempC()));
                setVisibility(VISIBLE);
                break;
            case WeatherProvider.WDT:
                final WDTWeatherData wdtWeatherData = VerveApplication.getInstance().getCAPI().getCachedWDTWeatherData();
                if (wdtWeatherData == null) {
                    setVisibility(GONE);
                    return;
                }

                // The WDT icon and temperature need a current forecast, a non-empty icon code and
                // a non-empty temperature.
                int unit = SettingsManager.getInstance().getWDTWeatherUnitsMode();
                if (wdtWeatherData.getWdtCurrentForecast() != null) {
                    String iconCodeString = wdtWeatherData.getWdtCurrentForecast().getIcon_code();
                    if (!TextUtils.isEmpty(iconCodeString) && !WDTWeatherData.isEmpty(wdtWeatherData.getWdtCurrentForecast().getTemp())) {
                        try {
                            // The icon code must parse as an int. A value such as "abc" throws
                            // NumberFormatException, which is logged, and the view is not updated.
                            int iconCode = Integer.parseInt(iconCodeString);
                            weatherImage.setImageDrawable(VerveUtils.getDefaultWdtWeatherIcon(iconCode, getContext()));

                            // The temperature string is built by the unit converter from the WDT
                            // units setting.
                            weatherTemperature.setText(WDTUnitConvertBuilder.toDegrees(getContext(), wdtWeatherData.getWdtCurrentForecast().getTemp(), unit));
                            setVisibility(VISIBLE);
                        } catch (NumberFormatException e) {
                            Logger.logDebug("WeatherIconView - WDT weather icon cannot be shown.");
                        }
                    }
                }

                break;
            case WeatherProvider.UNKNOWN:
                // No known provider, so the badge is hidden.
                setVisibility(GONE);
                break;
            default:
                setVisibility(GONE);
                break;
        }
    }

    @Override
    public void onWeatherDataReady() {
        // Success and failure both redraw from cache, so a failed load still shows the last cached
        // values, or hides the view if there are none.
        updateViewFromCache();
    }

    @Override
    public void onWeatherDataFailed(Exception ex) {
        updateViewFromCache();
    }
}
