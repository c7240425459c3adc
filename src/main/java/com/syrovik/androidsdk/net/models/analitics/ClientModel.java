/*
 * Identifies the sending client in an analytics event. Its type is fixed as "android", and its SDK
 * version defaults to DeviceInfo.SDK_VERSION_FOR_TYPE but can be overwritten.
 */
package com.syrovik.androidsdk.net.models.analitics;

import com.google.gson.annotations.SerializedName;
import com.syrovik.androidsdk.net.models.BaseApiModel;
import com.syrovik.androidsdk.net.models.DeviceInfo;

public class ClientModel extends BaseApiModel {
    @SerializedName("type")
    private final String type = "android";
    @SerializedName("sdk_version")
    private String sdkVersion;

    public ClientModel(){
        sdkVersion = DeviceInfo.SDK_VERSION_FOR_TYPE;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public String getType() {
        return type;
    }
}
