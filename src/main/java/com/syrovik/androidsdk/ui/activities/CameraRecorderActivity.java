/*
 * Hosts CameraRecorderFragment without the activity's arguments, adding it only on first creation
 * because the fragment manager restores it after recreation.
 */
package com.syrovik.androidsdk.ui.activities;

import android.os.Bundle;

import com.syrovik.androidsdk.ui.fragments.CameraRecorderFragment;

public class CameraRecorderActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            attachFragment(new CameraRecorderFragment());
        }
    }
}
