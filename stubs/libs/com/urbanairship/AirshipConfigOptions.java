// Stand-in for Urban Airship's AirshipConfigOptions (obfuscated member names as the app calls them).
package com.urbanairship;

public class AirshipConfigOptions {

    /** productionAppKey */
    public final String c;
    /** productionAppSecret */
    public final String d;
    /** developmentAppKey */
    public final String e;
    /** developmentAppSecret */
    public final String f;
    /** gcmSender */
    public final String j;
    /** inProduction */
    public final boolean m;
    public final boolean analyticsEnabled;

    private AirshipConfigOptions(Builder builder) {
        m = builder.inProduction;
        c = builder.inProduction ? builder.appKey : null;
        d = builder.inProduction ? builder.appSecret : null;
        e = builder.inProduction ? null : builder.appKey;
        f = builder.inProduction ? null : builder.appSecret;
        j = builder.gcmSender;
        analyticsEnabled = builder.analyticsEnabled;
    }

    public String getAppKey() {
        return m ? c : e;
    }

    public String getAppSecret() {
        return m ? d : f;
    }

    boolean isValid() {
        return getAppKey() != null && getAppKey().length() > 0 && getAppSecret() != null && getAppSecret().length() > 0;
    }

    public static class Builder {
        private boolean inProduction;
        private String appKey;
        private String appSecret;
        private String gcmSender;
        private boolean analyticsEnabled = true;

        /** setInProduction */
        public Builder a(boolean inProduction) {
            this.inProduction = inProduction;
            return this;
        }

        /** app key of the chosen (production or development) mode */
        public Builder a(String appKey) {
            this.appKey = appKey;
            return this;
        }

        /** app secret of the chosen mode */
        public Builder b(String appSecret) {
            this.appSecret = appSecret;
            return this;
        }

        /** setGcmSender */
        public Builder h(String gcmSender) {
            this.gcmSender = gcmSender;
            return this;
        }

        /** setAnalyticsEnabled */
        public Builder d(boolean analyticsEnabled) {
            this.analyticsEnabled = analyticsEnabled;
            return this;
        }

        public AirshipConfigOptions build() {
            return new AirshipConfigOptions(this);
        }
    }
}
