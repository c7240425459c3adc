/*
 * Checks that SelectCoverShotDialog shows one thumbnail per sampled frame of a video and saves the
 * tapped one as a JPEG in the recorder's cache folder. The video's duration and frames are faked
 * through ShadowMediaMetadataRetriever, each frame in a solid colour, so the saved picture's
 * colour tells which frame was chosen. A pause-to-resume cycle in between checks that the list
 * still holds exactly four items.
 */
package com.syrovik.androidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.syrovik.androidsdk.recorder.ZRecorder;
import com.syrovik.androidsdk.ui.dialogs.SelectCoverShotDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SelectCoverShotDialogTest {

    @Test
    public void thePickedFrameIsSavedAsTheCoverShot() throws Exception {
        File cacheRoot = ZRecorder.DEFAULT_CACHE_CONFIG.getCacheRoot();
        cacheRoot.mkdirs(); // made by the recorder that recorded the video
        File video = new File(cacheRoot, "video.mp4");
        // The file only has to exist; the retriever's answers come from the shadow, keyed by this
        // path.
        Files.write(video.toPath(), new byte[]{1});
        // An 8 s video: frames at 0, 2, 4 and 8 s, each of its own colour.
        ShadowMediaMetadataRetriever.addMetadata(video.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "8000");
        int[] colours = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};
        long[] seconds = {0, 2, 4, 8};
        for (int i = 0; i < 4; i++) {
            Bitmap frame = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
            frame.eraseColor(colours[i]);
            // Frame times are given in microseconds, as MediaMetadataRetriever takes them, so 2 s
            // becomes 2_000_000.
            ShadowMediaMetadataRetriever.addFrame(video.getAbsolutePath(), seconds[i] * 1_000_000, frame);
        }
        // A one-element array lets the lambda, which can only capture effectively final locals,
        // store the picked file.
        File[] chosen = new File[1];
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        FragmentActivity host = controller.get();

        SelectCoverShotDialog dialog = SelectCoverShotDialog.getInstance(image -> chosen[0] = image, video);
        dialog.show(host.getSupportFragmentManager(), SelectCoverShotDialog.TAG);
        host.getSupportFragmentManager().executePendingTransactions();
        RecyclerView thumbnails = dialog.requireView().findViewById(R.id.rv_thumbnails);
        SdkTestSupport.waitFor(() -> thumbnails.getAdapter().getItemCount() == 4);
        controller.pause().stop().start().resume(); // back from the background: the same four frames, once
        // Fifty rounds of about 10 ms give any reload started by the resume time to run. A
        // duplicate load would then show as more than four items, and the wait below would time
        // out.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        SdkTestSupport.waitFor(() -> thumbnails.getAdapter().getItemCount() == 4);
        // Measuring and laying out the list at 320 by 640 makes it bind view holders; without
        // that, findViewHolderForAdapterPosition returns null.
        thumbnails.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
        thumbnails.layout(0, 0, 320, 640);
        thumbnails.findViewHolderForAdapterPosition(1).itemView.performClick();

        assertNotNull(chosen[0]);
        assertEquals(cacheRoot, chosen[0].getParentFile());
        Bitmap saved = BitmapFactory.decodeFile(chosen[0].getAbsolutePath());
        int pixel = saved.getPixel(8, 8); // a JPEG: green, give or take
        // Position 1 holds the frame at 2 s, painted green, so high green with low red and blue
        // shows that this frame was the one saved.
        assertTrue(Color.green(pixel) > 200 && Color.red(pixel) < 50 && Color.blue(pixel) < 50);
    }
}
