/*
 * Carries fixed facts about the running device and the SDK. Vendor, model and API level are read
 * from android.os.Build when an instance is created; the remaining fields hold constant strings.
 */
package com.syrovik.androidsdk.net.models;

import android.os.Build;

public class DeviceInfo extends BaseApiModel {
    /**
     * ClientModel also uses this as its default sdk_version.
     */
    public static final String SDK_VERSION_FOR_TYPE = "0.82.1";
    public static final String SDK_TYPE = "Android Native";
    /**
     * os, sdkType and syrovikSdkVer hold constant expressions, so their getters return these
     * literals whatever Gson writes into the fields.
     */
    private final String syrovikSdkVer = SDK_VERSION_FOR_TYPE;
    /**
     * These initializers are not constant expressions, so their getters return whatever value is
     * stored in the field, including one set by deserialization.
     */
    private final String deviceVendor = Build.MANUFACTURER;
    private final String deviceName = Build.MODEL;
    private final int androidApiLevel = Build.VERSION.SDK_INT;
    private final String os = "Android";
    private final String sdkType = "Android Native";

    public String getSyrovikSdkVer() {
        return syrovikSdkVer;
    }

    public String getDeviceVendor() {
        return deviceVendor;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public int getAndroidApiLevel() {
        return androidApiLevel;
    }

    public String getOs() {
        return os;
    }

    public String getSdkType() {
        return sdkType;
    }
}
