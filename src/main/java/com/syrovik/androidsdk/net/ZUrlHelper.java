package com.syrovik.androidsdk.net;

import android.net.Uri;

import java.util.Map;

public final class ZUrlHelper {

    private ZUrlHelper() {
    }

    /**
     * URL of a video's file for the player: the extra args as query parameters, and the session
     * token under the session key.
     */
    public static Uri.Builder preparePlaybackUrl(String appToken, String videoToken, Map<String, String> extraArgs,
                                                 String sessionKey, String sessionToken) {
        Uri.Builder builder = Uri.parse(ZHttpClient.getBaseUrl()).buildUpon()
                .appendEncodedPath("v1/applications").appendPath(appToken)
                .appendPath("videos").appendPath(videoToken).appendPath("video.mp4");
        if (extraArgs != null) {
            for (Map.Entry<String, String> arg : extraArgs.entrySet()) {
                builder.appendQueryParameter(arg.getKey(), arg.getValue());
            }
        }
        return builder.appendQueryParameter(sessionKey, sessionToken);
    }
}
