/*
 * Turns an ACTION_VIEW link into an SDK call. The URI authority picks the action, play or record.
 * The first query parameter's name picks the media type and its value is the id, while the app
 * parameter is stored as the app token. All remaining query parameters become extra args on the
 * player or recorder config before the matching screen starts.
 */
package com.syrovik.androidsdk.ui.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.syrovik.androidsdk.Syrovik;
import com.syrovik.androidsdk.log.ZLog;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;

public class UriParserActivity extends BaseActivity {

    private static final String TAG = UriParserActivity.class.getSimpleName();

    private static final String PLAY = "play";
    private static final String RECORD = "record";
    private static final String APP_TOKEN = "app";

    private static final String IMAGE = "i";
    private static final String VIDEO = "v";
    private static final String AUDIO = "a";
    private static final String SCREEN = "s";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null && getIntent() != null) {
            Intent intent = getIntent();
            if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
                Uri uri = intent.getData();
                // Copied into a LinkedHashSet so the removals below work on a changeable set that
                // keeps the parameters' first-occurrence order, which decides the media type.
                Set<String> queryParams = new LinkedHashSet<>(uri.getQueryParameterNames());
                String action = uri.getAuthority();

                // A link without query parameters has no media type and no id.
                String mediaType = queryParams.isEmpty() ? "" : queryParams.iterator().next();
                // For the query v=abc&app=tok&x=1 this gives mediaType "v", id "abc" and appToken
                // "tok", and the extras below become {x=1}.
                String id = uri.getQueryParameter(mediaType);
                String appToken = uri.getQueryParameter(APP_TOKEN);

                // The token is stored before the action is checked, so it is set even for links
                // that start nothing.
                Syrovik.getInstance(this)
                    .setAppToken(appToken);

                queryParams.remove(mediaType);
                queryParams.remove(APP_TOKEN);

                HashMap<String, String> extras = new HashMap<>();
                // getQueryParameter returns only the first value, so a repeated parameter
                // contributes one entry.
                for (String queryParam : queryParams) {
                    extras.put(queryParam, uri.getQueryParameter(queryParam));
                }

                if (PLAY.equalsIgnoreCase(action)) {

                    // Only play requires an id; without one the activity logs an error and closes
                    // itself.
                    if (!TextUtils.isEmpty(id)) {
                        Syrovik.getInstance(this)
                            .getPlayerConfig()
                            .setExtraArgs(extras);

                        if (IMAGE.equalsIgnoreCase(mediaType)) {
                            // Image playback is not handled
                        } else if (VIDEO.equalsIgnoreCase(mediaType)) {
                            Syrovik.getInstance(this).startPlayer(id);
                        } else if (AUDIO.equalsIgnoreCase(mediaType)) {
                            // Audio playback is not handled
                        }
                    } else {
                        ZLog.e("Not enough args in the intent to launch the player.");
                        finish();
                    }
                } else if (RECORD.equalsIgnoreCase(action)) {

                    Syrovik.getInstance(this)
                        .getRecorderConfig()
                        .setExtraArgs(extras);

                    // Record ignores the id: only v and s start a screen, and any other type, or
                    // an action other than play or record, starts nothing.
                    if (IMAGE.equalsIgnoreCase(mediaType)) {
                        // Image recording is not handled
                    } else if (VIDEO.equalsIgnoreCase(mediaType)) {
                        Syrovik.getInstance(this).startCameraRecorder();
                    } else if (AUDIO.equalsIgnoreCase(mediaType)) {
                        // Audio recording is not handled
                    } else if (SCREEN.equalsIgnoreCase(mediaType)) {
                        Syrovik.getInstance(this).startScreenRecorder(null);
                    }
                }
            }
        }
    }
}
