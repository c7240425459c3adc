/*
 * Hosts QrScannerFragment with the activity's arguments, adding it only on first creation so a
 * restored instance is not duplicated.
 */
package com.syrovik.androidsdk.ui.activities;

import android.os.Bundle;

import com.syrovik.androidsdk.ui.fragments.QrScannerFragment;

public class QrScannerActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            attachFragmentWithActivityArgs(new QrScannerFragment());
        }
    }

}
