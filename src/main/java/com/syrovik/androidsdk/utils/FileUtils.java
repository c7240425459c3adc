package com.syrovik.androidsdk.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import com.syrovik.androidsdk.log.ZLog;
import com.syrovik.androidsdk.recorder.ZRecorder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * File names, sizes and media helpers for the recorders' cache folder.
 */
public final class FileUtils {

    private static final int JPEG_QUALITY = 90;

    private FileUtils() {
    }

    public static String getVideoFileName() {
        return "video_" + System.currentTimeMillis() + ".mp4";
    }

    public static String getAudioFileName() {
        return "audio_" + System.currentTimeMillis() + ".3gp";
    }

    public static String getSnapshotFileName() {
        return "snapshot_" + System.currentTimeMillis() + ".jpg";
    }

    /**
     * Deletes the folder and everything in it. A missing folder counts as deleted.
     */
    public static boolean deleteFolder(File folder) {
        if (folder == null || !folder.exists()) return true;
        File[] children = folder.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory() ? !deleteFolder(child) : !child.delete()) return false;
            }
        }
        return folder.delete();
    }

    /**
     * True when the recordings in the folder take the recorder cache's whole allowance.
     */
    public static boolean isCacheFilled(File folder) {
        return getSize(folder) >= ZRecorder.DEFAULT_CACHE_CONFIG.getMaxCacheSize();
    }

    /**
     * Deletes the oldest file of the folder. False when there is none or it cannot be deleted.
     */
    public static boolean deleteLastFile(File folder) {
        File[] files = folder.listFiles(File::isFile);
        if (files == null || files.length == 0) return false;
        File oldest = files[0];
        for (File file : files) {
            if (file.lastModified() < oldest.lastModified()) oldest = file;
        }
        return oldest.delete();
    }

    private static long getSize(File file) {
        if (file == null || !file.exists()) return 0;
        if (file.isFile()) return file.length();
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) size += getSize(child);
        }
        return size;
    }

    public static long getDurationMillis(String path, Context context) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration == null ? 0 : Long.parseLong(duration);
        } catch (RuntimeException e) {
            ZLog.e(e);
            return 0;
        } finally {
            release(retriever);
        }
    }

    public static long getDurationSeconds(String path, Context context) {
        return getDurationMillis(path, context) / 1000;
    }

    /**
     * The frame nearest to the given time of the video. Throws when the video has none there, so
     * the caller's stream reports it.
     */
    public static Bitmap loadVideoThumb(File video, long timeMillis) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(video.getAbsolutePath());
            Bitmap frame = retriever.getFrameAtTime(timeMillis * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            if (frame == null) {
                throw new IllegalStateException("No frame at " + timeMillis + " ms of " + video);
            }
            return frame;
        } finally {
            release(retriever);
        }
    }

    /**
     * Writes the bitmap as a JPEG. False when it cannot be written.
     */
    public static boolean saveImage(Bitmap bitmap, String path) {
        try (OutputStream out = new FileOutputStream(path)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
        } catch (IOException e) {
            ZLog.e(e);
            return false;
        }
    }

    private static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException | RuntimeException e) {
            ZLog.e(e);
        }
    }
}
