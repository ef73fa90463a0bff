package com.garrotor.advert.config;

/**
 * The SDK's remote configuration: the answer's status and config strings, parsed into their
 * parts by {@link #parseConfigs()}.
 */
public class RemoteConfig {

    public Status status;
    public Configs configs;

    private LocationConfig2 locationConfig;
    private BatteryConfig batteryConfig;
    private DailyCacheConfig deviceConfig;
    private DemographicsConfig demographicsConfig;
    private FeatureConfig settingsConfig;
    private HeadingConfig headingConfig;
    private ZeroLongSetting processesConfig;
    private DeliveryConfig deliveryConfig;
    private ViewabilityConfig viewabilityConfig;
    private DailyRefreshConfig refreshConfig;
    private LocationConfig adAttributionConfig;
    private SwirlConfig swirlConfig;
    private LogLevel logConfig;
    private ProximityConfig elnotecConfig;
    private JsErrorConfig reportConfig;
    private FeatureConfig proxyConfig;
    private AdViewConfig templateBaseUrlConfig;

    public void parseConfigs() {
        Configs c = configs != null ? configs : new Configs();
        locationConfig = new LocationConfig2(c.locationConfig);
        batteryConfig = new BatteryConfig(c.batteryConfig);
        deviceConfig = new DailyCacheConfig(c.deviceConfig);
        demographicsConfig = new DemographicsConfig(c.demographicsConfig);
        settingsConfig = new FeatureConfig(c.settingsConfig);
        headingConfig = new HeadingConfig(c.headingConfig);
        processesConfig = new ZeroLongSetting(c.processesConfig);
        deliveryConfig = new DeliveryConfig(c.suppDataConfig);
        viewabilityConfig = new ViewabilityConfig(c.viewabilityConfig);
        refreshConfig = new DailyRefreshConfig(c.refreshConfig);
        adAttributionConfig = new LocationConfig(c.adAttributionConfig);
        swirlConfig = new SwirlConfig(c.swirlConfig);
        logConfig = new LogLevel(c.logConfig);
        elnotecConfig = new ProximityConfig(c.elnotecConfig);
        reportConfig = new JsErrorConfig(c.reportConfig);
        proxyConfig = new FeatureConfig(c.proxyConfig);
        templateBaseUrlConfig = new AdViewConfig(c.templateBaseUrlConfig);
    }

    public LocationConfig2 getLocationConfig() {
        return locationConfig;
    }

    public BatteryConfig getBatteryConfig() {
        return batteryConfig;
    }

    public DailyCacheConfig getDeviceConfig() {
        return deviceConfig;
    }

    public DemographicsConfig getDemographicsConfig() {
        return demographicsConfig;
    }

    public FeatureConfig getSettingsConfig() {
        return settingsConfig;
    }

    public HeadingConfig getHeadingConfig() {
        return headingConfig;
    }

    public ZeroLongSetting getProcessesConfig() {
        return processesConfig;
    }

    public DeliveryConfig getSuppDataConfig() {
        return deliveryConfig;
    }

    public DeliveryConfig getDeliverConfig() {
        return deliveryConfig;
    }

    public ViewabilityConfig getViewabilityConfig() {
        return viewabilityConfig;
    }

    public DailyRefreshConfig getRefreshConfig() {
        return refreshConfig;
    }

    public DailyRefreshConfig getRequestConfig() {
        return refreshConfig;
    }

    public LocationConfig getAdAttributionConfig() {
        return adAttributionConfig;
    }

    public LocationConfig getGeofenceConfig() {
        return adAttributionConfig;
    }

    public LocationConfig getAttributionSettings() {
        return adAttributionConfig;
    }

    public SwirlConfig getSwirlConfig() {
        return swirlConfig;
    }

    public LogLevel getLogConfig() {
        return logConfig;
    }

    public ProximityConfig getElnotecConfig() {
        return elnotecConfig;
    }

    public ProximityConfig getProximityConfig() {
        return elnotecConfig;
    }

    public JsErrorConfig getReportConfig() {
        return reportConfig;
    }

    public FeatureConfig getProxyConfig() {
        return proxyConfig;
    }

    public FeatureConfig getConnectionConfig() {
        return proxyConfig;
    }

    public AdViewConfig getTemplateBaseUrlConfig() {
        return templateBaseUrlConfig;
    }

    public AdViewConfig getAdViewConfig() {
        return templateBaseUrlConfig;
    }
}
