/*
 * Opens a VideoPlayerFragment from the launching intent. A string array under ARG_VIDEO_TOKEN goes
 * to VideoPlayerFragment.getInstance; otherwise the parcelable array under ARG_PATH becomes the
 * fragment's arguments. Every intent extra is then copied into those arguments before the fragment
 * is attached.
 */
package com.syrovik.androidsdk.ui.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.syrovik.androidsdk.log.ZLog;
import com.syrovik.androidsdk.ui.fragments.VideoPlayerFragment;

public class PlayerActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null && getIntent() != null) {
            Intent intent = getIntent();
            Fragment fragment = null;

            if (intent.getStringArrayExtra("ARG_VIDEO_TOKEN") != null) {
                fragment = VideoPlayerFragment.getInstance(intent.getStringArrayExtra("ARG_VIDEO_TOKEN"));
            } else {
                fragment = new VideoPlayerFragment();

                Bundle args = new Bundle();
                // getParcelableArrayExtra gives null when ARG_PATH is absent, so the fragment then
                // receives a null entry under that key.
                args.putParcelableArray("ARG_PATH",
                                        intent.getParcelableArrayExtra("ARG_PATH"));
                fragment.setArguments(args);
            }


            if (fragment != null) {
                addArgsAndAttach(fragment, intent);
            } else {
                ZLog.e("Not enough args in the intent to launch the player.");
                finish();
            }
        }
    }

    private void addArgsAndAttach(Fragment fragment, Intent intent) {
        Bundle bundle = new Bundle();
        if (fragment.getArguments() != null) {
            bundle.putAll(fragment.getArguments());
        }

        bundle.putAll(intent.getExtras());

        // Extras are merged into the fragment's own argument Bundle, so an intent key replaces a
        // same-named argument already there, such as ARG_PATH.
        fragment.getArguments().putAll(intent.getExtras());

        attachFragment(fragment);
    }
}
