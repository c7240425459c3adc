package com.syrovik.androidsdk.ui.activities;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

/**
 * Base of the SDK's activities: each shows one fragment filling the window.
 */
public abstract class BaseActivity extends AppCompatActivity {

    protected void attachFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, fragment)
                .commit();
    }

    /**
     * The fragment gets the activity's extras as its arguments.
     */
    protected void attachFragmentWithActivityArgs(Fragment fragment) {
        if (getIntent() != null && getIntent().getExtras() != null) {
            fragment.setArguments(getIntent().getExtras());
        }
        attachFragment(fragment);
    }

    protected Fragment getCurrentFragment() {
        return getSupportFragmentManager().findFragmentById(android.R.id.content);
    }
}
