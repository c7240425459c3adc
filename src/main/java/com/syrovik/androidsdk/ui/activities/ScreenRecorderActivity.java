/*
 * Hosts ScreenRecorderFragment with the activity's arguments. When an intent is delivered to an
 * existing instance, it is forwarded to the visible fragment if that fragment is a BaseFragment,
 * so the fragment can react to it.
 */
package com.syrovik.androidsdk.ui.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.syrovik.androidsdk.ui.fragments.BaseFragment;
import com.syrovik.androidsdk.ui.fragments.ScreenRecorderFragment;

public class ScreenRecorderActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            attachFragmentWithActivityArgs(new ScreenRecorderFragment());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Fragments of other types never see the new intent.
        Fragment currentFragment = getCurrentFragment();
        if (currentFragment instanceof BaseFragment) {
            ((BaseFragment) currentFragment).onNewIntent(intent);
        }
    }
}
