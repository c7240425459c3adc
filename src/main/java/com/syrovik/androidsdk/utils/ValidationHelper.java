/*
 * Treats a missing Bundle and an empty one alike: either yields true.
 */
package com.syrovik.androidsdk.utils;

import android.os.Bundle;

public final class ValidationHelper {

    private ValidationHelper() {
    }

    public static boolean isNullOrEmpty(Bundle bundle) {
        return bundle == null || bundle.isEmpty();
    }
}
