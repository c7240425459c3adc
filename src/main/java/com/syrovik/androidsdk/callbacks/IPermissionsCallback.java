package com.syrovik.androidsdk.callbacks;

import java.util.List;

/**
 * Callback for checking permissions
 */
public interface IPermissionsCallback {
    /**
     * Triggered when all required permissions was granted
     */
    void accessGranted();

    /**
     * Triggered when required permissions was denied
     * @param mandatoryPermissions list of forbidden permissions
     */
    void accessForbidden(List<String> mandatoryPermissions);
}
