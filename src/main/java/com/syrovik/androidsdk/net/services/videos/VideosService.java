/*
 * Calls the video endpoints. create and createReadyForStreaming post a form made of the caller's
 * extra arguments plus the auth tokens set on Syrovik. get fetches one video by token. upload
 * sends the recording as multipart form data, through a body that streams the file in 64 KiB
 * chunks. The upload's progress callback also serves as the request's Callback, so it receives
 * both the byte counts and the response. All requests go through BaseService and are enqueued at
 * once.
 */
package com.syrovik.androidsdk.net.services.videos;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.syrovik.androidsdk.Syrovik;
import com.syrovik.androidsdk.net.callbacks.IProgressCallback;
import com.syrovik.androidsdk.net.services.BaseService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okio.BufferedSink;

public class VideosService extends BaseService implements IVideosService {

    /**
     * Content type of the upload part; the part name and file name are set in upload.
     */
    private static final MediaType OCTET_STREAM = MediaType.parse("application/octet-stream");

    public VideosService(Context context, String appToken, OkHttpClient client, Gson gson) {
        super(context, appToken, client, gson);
    }

    @Override
    public Call create(Map<String, String> extraArgs, Callback callback) {
        // form drops null values from extraArgs before the auth tokens are appended; if extraArgs
        // already holds "server_auth" or "client_auth", both copies are sent.
        return httpPost("videos", withAuthTokens(form(extraArgs)).build(), callback);
    }

    @Override
    public Call get(String videoToken, Callback callback) {
        return httpGet("videos/" + videoToken, callback);
    }

    @Override
    public Call upload(String videoToken, File file, IProgressCallback callback) {
        // This one path is both the request's target and, expanded by url(path), the label passed
        // with every progress report.
        String path = "videos/" + videoToken + "/file";
        RequestBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", file.getName(), new ProgressRequestBody(url(path), file, callback))
                .build();
        return httpPost(path, body, callback);
    }

    @Override
    public Call createReadyForStreaming(Map<String, String> extraArgs, Callback callback) {
        // Same form as create, sent to the "videos/streaming" path instead.
        return httpPost("videos/streaming", withAuthTokens(form(extraArgs)).build(), callback);
    }

    /**
     * The server and client auth tokens the app set on Syrovik authorize creating videos.
     */
    private FormBody.Builder withAuthTokens(FormBody.Builder form) {
        // The tokens are read on every request, so a token changed on Syrovik applies to the next
        // create.
        Syrovik syrovik = Syrovik.getInstance(context);
        // A null or empty token is left out rather than sent blank.
        if (!TextUtils.isEmpty(syrovik.getServerAuthToken())) form.add("server_auth", syrovik.getServerAuthToken());
        if (!TextUtils.isEmpty(syrovik.getClientAuthToken())) form.add("client_auth", syrovik.getClientAuthToken());
        return form;
    }

    /**
     * The file's bytes, reporting to the callback after each chunk written.
     */
    private static class ProgressRequestBody extends RequestBody {
        /**
         * With 64 KiB chunks, a 1 MiB file gives 16 progress reports.
         */
        private static final int CHUNK = 64 * 1024;

        private final String url;
        private final File file;
        private final IProgressCallback callback;

        ProgressRequestBody(String url, File file, IProgressCallback callback) {
            this.url = url;
            this.file = file;
            this.callback = callback;
        }

        @Override
        public MediaType contentType() {
            return OCTET_STREAM;
        }

        @Override
        public long contentLength() {
            // Knowing the length in advance lets the multipart body compute its own total length.
            return file.length();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            // The count starts again at 0 with a new stream whenever the body is written, and
            // total is the file's length at that moment.
            long total = file.length();
            long written = 0;
            byte[] buffer = new byte[CHUNK];
            try (InputStream in = new FileInputStream(file)) {
                int read;
                while ((read = in.read(buffer)) != -1) {
                    sink.write(buffer, 0, read);
                    written += read;
                    // A report is made after each chunk reaches the sink, on the thread writing
                    // the request; a 150 KiB file gives reports at 65536, 131072 and 153600 bytes,
                    // each against a total of 153600.
                    callback.onProgressUpdate(url, file, written, total);
                }
            }
        }
    }
}
