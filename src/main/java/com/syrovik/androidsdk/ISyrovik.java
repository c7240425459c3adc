/*
 * Declares what the SDK offers: camera lookup, get and set pairs for the player, recorder and
 * upload configs and the three tokens, calls that start or attach the recorders, player and screen
 * recorder, and the auth, videos, streams and analytics services. Because it extends IQrScanner,
 * an implementation also carries the QR scanner's calls.
 */
package com.syrovik.androidsdk;

import android.net.Uri;

import androidx.fragment.app.FragmentManager;

import com.syrovik.androidsdk.callbacks.IAnalyticsManager;
import com.syrovik.androidsdk.camera.Camera;
import com.syrovik.androidsdk.net.services.auth.IAuthService;
import com.syrovik.androidsdk.net.services.streams.IStreamsService;
import com.syrovik.androidsdk.net.services.videos.IVideosService;
import com.syrovik.androidsdk.net.uploading.UploadingConfig;
import com.syrovik.androidsdk.player.PlayerConfig;
import com.syrovik.androidsdk.qr.IQrScanner;
import com.syrovik.androidsdk.recorder.RecorderConfig;

import java.util.List;
import java.util.Map;

/**
 * The SDK's public calls.
 */
public interface ISyrovik extends IQrScanner {

    List<String> getCameraIdList();

    Camera getCamera(String cameraId);

    PlayerConfig getPlayerConfig();

    void setPlayerConfig(PlayerConfig playerConfig);

    RecorderConfig getRecorderConfig();

    void setRecorderConfig(RecorderConfig recorderConfig);

    UploadingConfig getUploadingConfig();

    void setUploadingConfig(UploadingConfig config);

    String getAppToken();

    void setAppToken(String appToken);

    String getClientAuthToken();

    void setClientAuthToken(String clientAuthToken);

    String getServerAuthToken();

    void setServerAuthToken(String serverAuthToken);

    /**
     * The session key can only be read; unlike the tokens it has no setter here.
     */
    String getSessionKey();

    void startAudioRecorder();

    void startCameraRecorder();

    void attachCameraRecorder(FragmentManager fragmentManager, int res);

    void attachAudioRecorder(FragmentManager fragmentManager, int res);

    /**
     * Each player call comes in two forms, one taking URIs and one taking tokens, both as varargs
     * so several can be passed at once.
     */
    void attachPlayer(FragmentManager fragmentManager, int res, Uri... uris);

    void attachPlayer(FragmentManager fragmentManager, int res, String... token);

    void startPlayer(Uri... uris);

    void startPlayer(String... token);

    IAuthService auth();

    IVideosService videos();

    IStreamsService streams();

    IAnalyticsManager analyticsManager();

    /**
     * The callback is SensorManager.Callback, which is told the orientation in degrees each time
     * it changes.
     */
    void setSensorCallback(SensorManager.Callback callback);

    void startScreenRecorder(ScreenRecordServiceNotificationConfig screenRecordServiceNotificationConfig);

    void uploadFromFileSelector(Map<String, String> extraArgs);

    /**
     * Deletes the queued recordings and the recorder's cache folder.
     */
    boolean clearRecorded();
}
