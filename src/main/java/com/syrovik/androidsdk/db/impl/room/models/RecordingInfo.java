package com.syrovik.androidsdk.db.impl.room.models;

import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;
import androidx.room.TypeConverters;

import com.syrovik.androidsdk.db.impl.room.RoomConverters;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;

/**
 * One recording in the upload queue: its file, optional cover shot, extra args, the video token
 * once the video exists on the server, and how far its upload got. Serializable, so it travels in
 * the uploading service's intents.
 */
@Entity(tableName = "recordings_info")
@TypeConverters(RoomConverters.class)
public class RecordingInfo implements Serializable {

    @PrimaryKey(autoGenerate = true)
    private int id;
    private String token;
    private boolean uploaded;
    private boolean verified;
    private boolean processed;
    private boolean failed;
    private File recording;
    private File coverShot;
    private HashMap<String, String> extraArgs;

    public RecordingInfo(int id, String token, boolean uploaded, boolean verified, boolean processed,
                         boolean failed, File recording, File coverShot, HashMap<String, String> extraArgs) {
        this.id = id;
        this.token = token;
        this.uploaded = uploaded;
        this.verified = verified;
        this.processed = processed;
        this.failed = failed;
        this.recording = recording;
        this.coverShot = coverShot;
        this.extraArgs = extraArgs;
    }

    /**
     * A new recording, not yet in the queue (id 0 lets the database pick one).
     */
    @Ignore
    public RecordingInfo(File recording, File coverShot, HashMap<String, String> extraArgs) {
        this(0, null, false, false, false, false, recording, coverShot, extraArgs);
    }

    public int getId() {
        return id;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public boolean isUploaded() {
        return uploaded;
    }

    public void setUploaded(boolean uploaded) {
        this.uploaded = uploaded;
    }

    public boolean isVerified() {
        return verified;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public boolean isProcessed() {
        return processed;
    }

    public void setProcessed(boolean processed) {
        this.processed = processed;
    }

    public boolean isFailed() {
        return failed;
    }

    public void setFailed(boolean failed) {
        this.failed = failed;
    }

    public File getRecording() {
        return recording;
    }

    public File getCoverShot() {
        return coverShot;
    }

    public HashMap<String, String> getExtraArgs() {
        return extraArgs;
    }
}
