/*
 * Lets the user pick a cover image for a video. On each start it extracts four frames from the
 * video at path on an IO thread and adds them to a two-column grid. Tapping a frame writes it to
 * an image file in the recorder cache, hands that file to the listener and dismisses the dialog.
 * The path comes through the fragment arguments, while the listener is set directly on the
 * instance.
 */
package com.syrovik.androidsdk.ui.dialogs;

import android.os.Bundle;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syrovik.androidsdk.R;
import com.syrovik.androidsdk.log.ZLog;
import com.syrovik.androidsdk.recorder.ZRecorder;
import com.syrovik.androidsdk.utils.FileUtils;
import com.syrovik.androidsdk.utils.ValidationHelper;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;

public class SelectCoverShotDialog extends BaseNoFrameDialog {

    @SuppressWarnings("WeakerAccess")
    public static final String TAG = SelectCoverShotDialog.class.getSimpleName();

    private CoverShotAdapter adapter;
    private Disposable thumbLoader;
    private File path;
    private OnCoverSelectedListener listener;

    public interface OnCoverSelectedListener {
        void onCoverSelected(File image);
    }

    /**
     * The path goes into the arguments under ARG_PATH, the same key initViews reads back.
     */
    public static SelectCoverShotDialog getInstance(OnCoverSelectedListener listener, File path) {
        SelectCoverShotDialog dialog = new SelectCoverShotDialog();
        dialog.setOnCoverSelectedListener(listener);
        Bundle args = new Bundle();
        args.putSerializable("ARG_PATH", path);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_select_cover_shot;
    }

    @Override
    public void initViews() {
        super.initViews();
        // Width and height use the same dimension, so the window is square.
        getDialog().getWindow().setLayout(
                getResources().getDimensionPixelSize(R.dimen.select_cover_shot_dialog_size),
                getResources().getDimensionPixelSize(R.dimen.select_cover_shot_dialog_size));
        RecyclerView rvThumbnails = root.findViewById(R.id.rv_thumbnails);
        GridLayoutManager lm = new GridLayoutManager(getContext(), 2);
        rvThumbnails.setLayoutManager(lm);
        rvThumbnails.setAdapter(adapter = new CoverShotAdapter());
        adapter.setOnItemClickListener((item, pos) -> {
            // Dismiss runs whether or not saving worked; only a successful save recycles the
            // bitmap and notifies the listener.
            File outFile = new File(ZRecorder.DEFAULT_CACHE_CONFIG.getCacheRoot(), FileUtils.getSnapshotFileName());
            if (FileUtils.saveImage(item, outFile.getAbsolutePath())) {
                item.recycle();
                listener.onCoverSelected(outFile);
            }
            dismiss();
        });
        Bundle arguments = getArguments();
        if (!ValidationHelper.isNullOrEmpty(arguments))
            path = (File) arguments.getSerializable("ARG_PATH");
    }

    @Override
    public void onStart() {
        super.onStart();
        // With no path in the arguments nothing loads and the grid stays empty.
        if (path != null)
            loadCoverShots();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels frame extraction still running when the dialog stops; the next start loads
        // again.
        if (thumbLoader != null)
            thumbLoader.dispose();
    }

    public void setOnCoverSelectedListener(OnCoverSelectedListener listener) {
        this.listener = listener;
    }

    private void loadCoverShots() {
        long duration = FileUtils.getDurationMillis(path.getAbsolutePath(), getContext());
        // Each start loads the four frames anew, so those of an earlier start go first.
        adapter.clear();

        // Frames are taken at 0, a quarter, half and the full duration; for example, 20000 ms
        // gives 0, 5000, 10000 and 20000. Each frame is added on the main thread as it arrives,
        // and an error is logged and ends the stream.
        thumbLoader = Observable
                .fromCallable(() -> FileUtils.loadVideoThumb(path, 0L))
                .mergeWith(Observable.fromCallable(() -> FileUtils.loadVideoThumb(path, duration / 4)))
                .mergeWith(Observable.fromCallable(() -> FileUtils.loadVideoThumb(path, duration / 2)))
                .mergeWith(Observable.fromCallable(() -> FileUtils.loadVideoThumb(path, duration)))
                .doFinally(() -> setCancelable(true))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(adapter::addItem, ZLog::e);
    }
}
