/*
 * Opens the system content picker for a video. When a pick comes back, it copies the content into
 * the recorder's cache folder on an IO thread. Then, on the main thread, it reports the file's
 * path to the recorder callback, queues a new entry for immediate upload and closes. A cancelled
 * or empty pick closes the activity at once; a failed copy closes it after logging and reporting
 * the error.
 */
package com.syrovik.androidsdk.fileselector;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.syrovik.androidsdk.Syrovik;
import com.syrovik.androidsdk.callbacks.IRecorderCallback;
import com.syrovik.androidsdk.db.impl.room.models.RecordingInfo;
import com.syrovik.androidsdk.log.ZLog;
import com.syrovik.androidsdk.recorder.ZRecorder;
import com.syrovik.androidsdk.ui.activities.BaseActivity;
import com.syrovik.androidsdk.utils.FileUtils;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * Lets the user pick a video with the system's file picker, copies it into the recorder's cache
 * folder and queues it for upload with the "ARG_EXTRA_ARGS" extra args.
 */
public class FileSelectorActivity extends BaseActivity {

    private static final int REQUEST_SELECT_VIDEO = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The picker opens only on a fresh start; after recreation it is already open and its
        // result still arrives here.
        if (savedInstanceState == null) {
            startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("video/*"), REQUEST_SELECT_VIDEO);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_SELECT_VIDEO || resultCode != RESULT_OK || data == null || data.getData() == null) {
            finish();
            return;
        }
        @SuppressWarnings("unchecked")
        HashMap<String, String> extraArgs = (HashMap<String, String>) getIntent().getSerializableExtra("ARG_EXTRA_ARGS");
        Syrovik syrovik = Syrovik.getInstance(this);
        IRecorderCallback callback = syrovik.getRecorderConfig().getCallback();
        Uri uri = data.getData();
        // The copy runs on an IO thread; the callback, the upload start and finish all run on the
        // main thread.
        Single.fromCallable(() -> copy(uri))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(file -> {
                    if (callback != null) callback.uploadSelected(file.getAbsolutePath());
                    syrovik.getUploadingHandler().uploadNow(new RecordingInfo(file, null, extraArgs));
                    finish();
                }, e -> {
                    ZLog.e(e);
                    if (callback != null) callback.error(e);
                    finish();
                });
    }

    private File copy(Uri uri) throws Exception {
        File folder = ZRecorder.DEFAULT_CACHE_CONFIG.getCacheRoot();
        if (!folder.exists() && !folder.mkdirs()) throw new IllegalStateException("Can't create " + folder);
        File file = new File(folder, FileUtils.getVideoFileName());
        try (InputStream in = getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            // openInputStream may return null; try-with-resources skips closing a null resource,
            // and the output stream is still closed.
            if (in == null) throw new IllegalStateException("Can't read " + uri);
            // Copies in 64 KiB (65,536-byte) chunks until read returns -1 at the end of the
            // stream.
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
        }
        return file;
    }
}
