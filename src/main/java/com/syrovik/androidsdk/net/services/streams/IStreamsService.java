package com.syrovik.androidsdk.net.services.streams;

import java.io.File;

import okhttp3.Call;
import okhttp3.Callback;

public interface IStreamsService {

    /**
     * Makes a finished live stream the video's content.
     */
    Call bind(String videoToken, String streamToken, Callback callback);

    /**
     * Sets the image as the stream's cover shot.
     */
    Call attachImage(String videoToken, String streamToken, File image, Callback callback);
}
