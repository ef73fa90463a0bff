package com.garrotor.capi;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Contains the general information about the API's configuration.
 * 
 * This is a model class containing basic information, which can be taken from the android environment, like application id,
 * version and name.
 */
public class ApiInfo {
    //mandatory application identifier -- usually client's java package
    private String applicationId;
    
    //optional application name
    private String applicationName;
    
    //optional application version string
    private String applicationVersion;

    //registration id, null if none was set
    private String registrationId;

    /**
     * Creates a new ApiInfo instance with the given information
     * @param applicationId The mandatory application identifier -- usually the java package
     * @param applicationVersion The optional application version string
     * @param applicationName The optional application name
     */
    public ApiInfo(String applicationId, String applicationVersion, String applicationName) {
        // Only the constructor enforces a non-null id. setApplicationId does not repeat this
        // check, so callers of it must keep the id non-null themselves.
        if ( applicationId == null )
            throw new IllegalArgumentException("id must be non-null");
        this.applicationId = applicationId;
        this.applicationVersion = applicationVersion;
        this.applicationName = applicationName;
    }

    /**
     * Factory method for producing an ApiInfo object from an Android's application context and obtain the needed application info.
     *
     * @param context The Context's object of the running application
     * @return The created {@link ApiInfo} instance
     */
    public static ApiInfo createFromContext( Context context ) {
        ApplicationInfo info = context.getApplicationInfo();
        String version;

        try {
            // Flags 0 request no extra package details, since only versionName is needed.
            // versionName may be null when the manifest declares none, which fits the optional
            // version.
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Looking up the running application's own package is not expected to fail. If it
            // does, the checked exception becomes an unchecked one.
            throw new IllegalStateException("Cannot obtain the version");
        }

        // A null name becomes an empty string, while a null version is passed through unchanged.
        CharSequence label = info.loadLabel(context.getPackageManager());
        return new ApiInfo(info.packageName, version, label != null ? label.toString() : "");
    }

    
    /**
     * A mandatory application identifier -- usually the Java package name of the
     * client's code.
     */
    public String getApplicationId() {
        return applicationId;
    }
    
    /**
     * A mandatory application identifier -- usually the Java package name of the
     * client's code.
     * @param applicationId id is mandatory -- it should be a non-null string
     */
    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }
    
    /**
     * An (optional) application version (if the app uses one)
     * @return The current string containing the application version
     */
    public String getApplicationVersion() {
        return applicationVersion;
    }

    /**
     * A setter for (optional) application version.
     * @param applicationVersion The new application version
     */
    public void setApplicationVersion(String applicationVersion) {
        this.applicationVersion = applicationVersion;
    }
    
    /**
     * An (optional) name of the application (if the app uses one)
     * @return The application name
     */
    public String getApplicationName() {
        return applicationName;
    }
    
    /**
     * A setter for (optional) application name
     * @param applicationName The new application name
     */
    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    /**
     * Sets the registration id.
     * @param registrationId The registration id
     */
    public void setRegistrationId(String registrationId) {
        // Independent of the constructor; stays null until set here.
        this.registrationId = registrationId;
    }

    /**
     * @return The registration id or null if none was set
     */
    public String getRegistrationId() {
        return registrationId;
    }
}
