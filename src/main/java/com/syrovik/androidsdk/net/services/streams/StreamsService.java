/*
 * Calls the endpoints of one stream of a video, under videos/{videoToken}/streams/{streamToken}.
 * bind POSTs an empty form to the stream's "bind" path. attachImage uploads an image file as
 * multipart form data to its "image" path. Both requests are enqueued on the shared client and
 * answered through the given callback.
 */
package com.syrovik.androidsdk.net.services.streams;

import android.content.Context;

import com.google.gson.Gson;
import com.syrovik.androidsdk.net.services.BaseService;

import java.io.File;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

public class StreamsService extends BaseService implements IStreamsService {

    public StreamsService(Context context, String appToken, OkHttpClient client, Gson gson) {
        super(context, appToken, client, gson);
    }

    @Override
    public Call bind(String videoToken, String streamToken, Callback callback) {
        // OkHttp requires a body for POST, so an empty form body is sent.
        return httpPost(streamPath(videoToken, streamToken) + "/bind", new FormBody.Builder().build(), callback);
    }

    @Override
    public Call attachImage(String videoToken, String streamToken, File image, Callback callback) {
        RequestBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", image.getName(), RequestBody.create(MediaType.parse("image/jpeg"), image))
                .build();
        return httpPost(streamPath(videoToken, streamToken) + "/image", body, callback);
    }

    private static String streamPath(String videoToken, String streamToken) {
        // Video "a" and stream "b" give "videos/a/streams/b".
        return "videos/" + videoToken + "/streams/" + streamToken;
    }
}
