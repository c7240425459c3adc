/*
 * Builds and holds every SDK component for one app token: preferences, the database, the HTTP
 * services in plain and Rx form, the auth repository, analytics, the uploading handler and the
 * camera list. It also exposes methods that open the recorder, player, QR scanner and file
 * selector as activities or fragments. Construction runs in a fixed order: preferences and the
 * database first, then the token-dependent layer that reads both, then the foreground watcher and
 * analytics. Changing the app token rebuilds that whole token-dependent layer and reinstalls the
 * crash handler. Tokens, recorder extra args and upload config are written to preferences each
 * time the app goes to background, and read back once when getInstance first creates the instance.
 */
package com.syrovik.androidsdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.gson.Gson;
import com.syrovik.androidsdk.analytics.AnalyticsManager;
import com.syrovik.androidsdk.callbacks.IAnalyticsManager;
import com.syrovik.androidsdk.camera.Camera;
import com.syrovik.androidsdk.crashtracking.CrashTrackingIntentService;
import com.syrovik.androidsdk.db.IDatabase;
import com.syrovik.androidsdk.db.impl.Database;
import com.syrovik.androidsdk.fileselector.FileSelectorActivity;
import com.syrovik.androidsdk.log.ZLog;
import com.syrovik.androidsdk.net.Api;
import com.syrovik.androidsdk.net.ApiRx;
import com.syrovik.androidsdk.net.ZHttpClient;
import com.syrovik.androidsdk.net.models.crashtracking.CrashInfo;
import com.syrovik.androidsdk.net.repositories.AuthRepository;
import com.syrovik.androidsdk.net.repositories.IAuthRepository;
import com.syrovik.androidsdk.net.services.analitics.AnalyticsService;
import com.syrovik.androidsdk.net.services.analitics.AnalyticsServiceRx;
import com.syrovik.androidsdk.net.services.auth.AuthService;
import com.syrovik.androidsdk.net.services.auth.AuthServiceRx;
import com.syrovik.androidsdk.net.services.auth.IAuthService;
import com.syrovik.androidsdk.net.services.streams.IStreamsService;
import com.syrovik.androidsdk.net.services.streams.StreamsService;
import com.syrovik.androidsdk.net.services.streams.StreamsServiceRx;
import com.syrovik.androidsdk.net.services.videos.IVideosService;
import com.syrovik.androidsdk.net.services.videos.VideosService;
import com.syrovik.androidsdk.net.services.videos.VideosServiceRx;
import com.syrovik.androidsdk.net.uploading.IUploadingHandler;
import com.syrovik.androidsdk.net.uploading.UploadingConfig;
import com.syrovik.androidsdk.net.uploading.impl.UploadingHandler;
import com.syrovik.androidsdk.player.PlayerConfig;
import com.syrovik.androidsdk.preferences.IPreferences;
import com.syrovik.androidsdk.preferences.Preferences;
import com.syrovik.androidsdk.qr.QrScannerConfig;
import com.syrovik.androidsdk.recorder.RecorderConfig;
import com.syrovik.androidsdk.recorder.ZRecorder;
import com.syrovik.androidsdk.ui.activities.AudioRecorderActivity;
import com.syrovik.androidsdk.ui.activities.CameraRecorderActivity;
import com.syrovik.androidsdk.ui.activities.PlayerActivity;
import com.syrovik.androidsdk.ui.activities.QrScannerActivity;
import com.syrovik.androidsdk.ui.activities.ScreenRecorderActivity;
import com.syrovik.androidsdk.ui.fragments.AudioRecorderFragment;
import com.syrovik.androidsdk.ui.fragments.CameraRecorderFragment;
import com.syrovik.androidsdk.ui.fragments.QrScannerFragment;
import com.syrovik.androidsdk.ui.fragments.VideoPlayerFragment;
import com.syrovik.androidsdk.utils.FileUtils;

import io.reactivex.functions.BiFunction;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;

/**
 * Implements AppForeground.Listener so the watcher built in initAppForeground can report
 * foreground and background transitions here, which drive analytics and saveState.
 */
public class Syrovik implements ISyrovik, AppForeground.Listener {

  /**
   * Prepended to the app token to form sessionKey, which initTokenRelatedFunctionality recomputes
   * each time the token changes.
   */
  private static final String SESSION_KEY_PREFIX = "i07af2jp98rvoctt26y5egy3";

  /**
   * Volatile so the unlocked first read in getInstance sees a fully built object; the last line of
   * every constructor also overwrites it.
   */
  private static volatile Syrovik instance;
  /**
   * The default uncaught exception handler found before the SDK's own (the platform's, which ends
   * the process), and the SDK's handler last installed.
   */
  private static Thread.UncaughtExceptionHandler platformHandler;
  private static Thread.UncaughtExceptionHandler crashHandler;
  private SyrovikCameraManager cameraManager;
  private Api api;
  private ApiRx apiRx;
  private IAuthRepository authRepository;
  private IAnalyticsManager analyticsManager;
  private String appToken;
  private String clientAuthToken;
  private String serverAuthToken;
  private String sessionKey;
  private Context context;

  private IPreferences preferences;
  private IDatabase db;
  private IUploadingHandler uploadingHandler;
  private SensorManager sensorManager;

  private ScreenRecordServiceNotificationConfig screenRecordServiceNotificationConfig;
  /**
   * Non-null from the start, because restoreState builds a new config on top of this value and
   * setRecorderConfig falls back to DEFAULT on null.
   */
  private RecorderConfig recorderConfig = RecorderConfig.DEFAULT;
  /**
   * Has no field initializer because its default needs a Context, so the constructor fills it.
   */
  private PlayerConfig playerConfig;
  private QrScannerConfig qrScannerConfig = QrScannerConfig.DEFAULT;
  private AppForeground appForeground;

  public Syrovik(String appToken, Context context) {
    // Removes any log trees planted earlier before planting a debug tree, so building another
    // Syrovik does not stack duplicate trees.
    ZLog.uprootAll();
    ZLog.plant(new ZLog.DebugTree());
    this.appToken = appToken;
    // The application context is kept rather than the caller's, so this long-lived object does not
    // hold on to an activity.
    this.context = context.getApplicationContext();
    playerConfig = PlayerConfig.getDefault(context);

    // The database has to exist before initTokenRelatedFunctionality runs, because initApiLayer
    // passes db to the uploading handler.
    db = Database.getInstance(this.context);

    // Preferences come before the token layer, since initApiLayer builds AuthRepository from them.
    initPrefs(this.context);
    initTokenRelatedFunctionality(this.context, this.appToken);
    initAppForeground(this.context);
    // analyticsManager is assigned only inside initApiLayer, so this call must come after
    // initTokenRelatedFunctionality.
    analyticsManager.addInitAnalyticsEventToQueue();
    cameraManager = new SyrovikCameraManager(context);
    // Set last, once every field is built, so the most recently built Syrovik is what getInstance
    // returns, even if it was built directly rather than through getInstance.
    Syrovik.instance = this;
  }

  /**
   * Builds with an empty app token; getInstance uses this form and then swaps in the stored token
   * through restoreState.
   */
  public Syrovik(Context context) {
    this("", context);
  }

  /**
   * Uses double-checked locking, and the context is used only on the call that creates the
   * instance. Only that creating thread runs restoreState; an instance built with the public
   * constructor never restores saved state.
   */
  public static Syrovik getInstance(Context context) {
    Syrovik localInstance = instance;
    if (localInstance == null) {
      synchronized (Syrovik.class) {
        localInstance = instance;
        if (localInstance == null) {
          instance = localInstance = new Syrovik(context);
          // restoreState calls setAppToken, so the services the constructor built with the empty
          // token are rebuilt with the saved one.
          localInstance.restoreState();
        }
      }
    }
    return localInstance;
  }

  private void initAppForeground(Context context) {
    appForeground = new AppForeground(context.getApplicationContext());
    appForeground.addListener(this);
  }

  private void initPrefs(Context context) {
    preferences = new Preferences(context);
  }
  /**
   * Replaces the process-wide default uncaught exception handler; once the crash report is queued,
   * the handler set before the SDK's is called, so the platform still ends the process. It runs
   * again on every setAppToken, each time replacing the SDK's previous one.
   */
  private void initCrashTracking(Context context) {
    // If the current default is already the SDK's handler from an earlier call, platformHandler
    // keeps its old value. Without this check the SDK handler would be stored as platformHandler,
    // and because that static is read at crash time, the chain would loop back into the SDK
    // handler instead of reaching the platform's.
    if (Thread.getDefaultUncaughtExceptionHandler() != crashHandler) {
      platformHandler = Thread.getDefaultUncaughtExceptionHandler();
    }
    Thread.setDefaultUncaughtExceptionHandler(crashHandler = (t, e) -> {
      e.printStackTrace();
      String message = e.toString();
      String className = e.getCause() == null ? message : e.getCause().getStackTrace()[0].getClassName();
      // -1 marks that no line is known because there is no cause.
      int line = e.getCause() == null ? -1 : e.getCause().getStackTrace()[0].getLineNumber();
      CrashInfo crashInfo = new CrashInfo.Builder()
              .source( "SDK:0.82.1 Api:" + Build.VERSION.SDK_INT + " Device/Model" + Build.DEVICE +"/"+ Build.MODEL + " File:" + className)
              .message(e.getMessage())
              .line(line)
              .column(0)
              .build();
      // The report is handed to the intent service before delegating, because the platform handler
      // ends the process.
      CrashTrackingIntentService.postCrashInfo(context.getApplicationContext(), crashInfo);
      if (platformHandler != null) platformHandler.uncaughtException(t, e);
    });
  }

  /**
   * Runs on every background transition; it relies on uploadingHandler already being set, which
   * initApiLayer ensures from the constructor on.
   */
  private void saveState() {
    preferences.putAppToken(appToken);
    preferences.putClientAuthToken(clientAuthToken);
    preferences.putServerAuthToken(serverAuthToken);
    preferences.putExtraArgs(recorderConfig.getExtraArgs());
    preferences.putUploadingHandlerConfig(uploadingHandler.getConfig());
  }

  /**
   * Order matters here: setAppToken rebuilds the token layer, including uploadingHandler, so the
   * stored upload config is applied only after it. The recorder config keeps every current setting
   * except the extra args, which are replaced.
   */
  private void restoreState() {
    setAppToken(preferences.getAppToken());
    clientAuthToken = preferences.getClientAuthToken();
    serverAuthToken = preferences.getServerAuthToken();
    recorderConfig = new RecorderConfig.Builder(recorderConfig).extraArgs(preferences.getExtraArgs()).build();
    setUploadingConfig(preferences.getUploadingHandlerConfig());
  }

  @Override
  @Nullable
  public List<String> getCameraIdList() {
    return cameraManager.getCameraIdList();
  }

  @Override
  @Nullable
  public Camera getCamera(String cameraId) {
    return cameraManager.getCamera(cameraId);
  }

  @Override
  @NonNull
  public PlayerConfig getPlayerConfig() {
      return playerConfig;
  }

  @Override
  public void setPlayerConfig(@Nullable PlayerConfig playerConfig) {
      // A null argument resets to the context-based default instead of being stored.
      if (playerConfig == null) {
          this.playerConfig = PlayerConfig.getDefault(context);
      } else {
          this.playerConfig = playerConfig;
      }
  }

  @Override
  @NonNull
  public RecorderConfig getRecorderConfig() {
    return recorderConfig;
  }

  @Override
  public void setRecorderConfig(@Nullable RecorderConfig recorderConfig) {
    // A null argument resets to RecorderConfig.DEFAULT, so the getter never hands out null.
    if (recorderConfig == null) {
      this.recorderConfig = RecorderConfig.DEFAULT;
    } else {
      this.recorderConfig = recorderConfig;
    }
  }

  @Override
  public void setQrScannerConfig(QrScannerConfig qrScannerConfig) {
      this.qrScannerConfig = qrScannerConfig;
  }

  @Override
  public QrScannerConfig getQrScannerConfig() {
    return qrScannerConfig;
  }

  @Override
  public void startQrScanner() {
    // FLAG_ACTIVITY_NEW_TASK is needed because context is the application context, not an
    // Activity.
    Intent intent = new Intent(context, QrScannerActivity.class)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(intent);
  }

  @Override
  public void attachQrScanner(FragmentManager fragmentManager, int res) {
    processFragmentTransaction(fragmentManager, new QrScannerFragment(), res, QrScannerFragment.TAG);
  }

  public IDatabase getDb() {
    return db;
  }

  @Override
  @NonNull
  public UploadingConfig getUploadingConfig() {
    return uploadingHandler.getConfig();
  }

  @Override
  public void setUploadingConfig(@Nullable UploadingConfig config) {
    uploadingHandler.setConfig(config);
  }

  public IUploadingHandler getUploadingHandler() { return uploadingHandler; }

  /**
   * Gathers everything that depends on the token: the session key, the service layer and the crash
   * handler. It is called from the constructor and from every setAppToken.
   */
  private void initTokenRelatedFunctionality(@NonNull Context context, String appToken) {
    sessionKey = SESSION_KEY_PREFIX + appToken;
    initApiLayer(context, appToken);
    initCrashTracking(context);
  }

  /**
   * One Gson and one OkHttpClient are shared by all four services. Each Rx service wraps the plain
   * service object built here, so api and apiRx go through the same service instances.
   */
  private void initApiLayer(@NonNull Context context, String appToken) {
    Gson gson = new Gson();
    OkHttpClient requestClient = ZHttpClient.getDefaultClient(context);
    AuthService auth = new AuthService(context, appToken, requestClient, gson);
    VideosService videos = new VideosService(context, appToken, requestClient, gson);
    StreamsService streams = new StreamsService(context, appToken, requestClient, gson);
    AnalyticsService analytics = new AnalyticsService(context, appToken, requestClient, gson);
    api = new Api(auth, videos, streams, analytics);
    AuthServiceRx authRx = new AuthServiceRx(auth, gson);
    VideosServiceRx videosRx = new VideosServiceRx(videos, gson);
    StreamsServiceRx streamsRx = new StreamsServiceRx(streams, gson);
    AnalyticsServiceRx analyticsRx = new AnalyticsServiceRx(analytics, gson);
    apiRx = new ApiRx(authRx, videosRx, streamsRx, analyticsRx);
    authRepository = new AuthRepository(preferences, authRx);
    analyticsManager = new AnalyticsManager(context, analytics, appToken);
    // Receives the Rx video and stream services so uploads run through the wrappers built just
    // above.
    uploadingHandler = UploadingHandler.getInstance(context, db, videosRx, streamsRx);

  }

  @Override
  public String getAppToken() {
    return appToken;
  }

  @Override
  public void setAppToken(String appToken) {
    this.appToken = appToken;
    // Rebuilds the services, auth repository, analytics manager and crash handler with the new
    // token. The token is persisted only at the next background transition.
    if (context != null) initTokenRelatedFunctionality(context, appToken);
  }

  @Override
  public String getClientAuthToken() {
    return clientAuthToken;
  }

  @Override
  public void setClientAuthToken(String clientAuthToken) {
    // Held only in memory until saveState runs on the next background transition.
    this.clientAuthToken = clientAuthToken;
  }

  @Override
  public String getServerAuthToken() {
    return serverAuthToken;
  }

  @Override
  public void setServerAuthToken(String serverAuthToken) {
    this.serverAuthToken = serverAuthToken;
  }

  @Override
  public String getSessionKey() {
    return sessionKey;
  }

  @Nullable
  public ScreenRecordServiceNotificationConfig getScreenRecordServiceNotificationConfig() {
    return screenRecordServiceNotificationConfig;
  }

  @Override
  public void startAudioRecorder() {
    Intent intent = new Intent(context, AudioRecorderActivity.class)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(intent);
  }

  @Override
  public void startCameraRecorder() {
    Intent intent = new Intent(context, CameraRecorderActivity.class)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(intent);
  }

  @Override
  public void attachCameraRecorder(FragmentManager fragmentManager, int res) {
    processFragmentTransaction(fragmentManager, new CameraRecorderFragment(), res, CameraRecorderFragment.TAG);
  }

  @Override
  public void attachAudioRecorder(FragmentManager fragmentManager, int res) {
    processFragmentTransaction(fragmentManager, new AudioRecorderFragment(), res, AudioRecorderFragment.TAG);
  }

  /**
   * replace swaps out whatever fragment sits in container res. Adding it to the back stack under
   * the same name lets Back pop the transaction and bring the previous fragment back.
   */
  private void processFragmentTransaction(FragmentManager fragmentManager, Fragment fragment, int res, String name) {
    fragmentManager.beginTransaction()
            .replace(res, fragment, name)
            .addToBackStack(name)
            .commit();
  }

  @Override
  public void attachPlayer(FragmentManager fragmentManager, int res, Uri... uris) {
    VideoPlayerFragment videoPlayerFragment = VideoPlayerFragment.getInstance(uris);
    fragmentManager.beginTransaction()
            .replace(res, videoPlayerFragment, VideoPlayerFragment.TAG)
            .addToBackStack(CameraRecorderFragment.TAG)
            .commit();
  }

  @Override
  public void attachPlayer(FragmentManager fragmentManager, int res, String... token) {
    VideoPlayerFragment videoPlayerFragment = VideoPlayerFragment.getInstance(token);
    fragmentManager.beginTransaction()
            .replace(res, videoPlayerFragment, VideoPlayerFragment.TAG)
            .addToBackStack(CameraRecorderFragment.TAG)
            .commit();
  }

  @Override
  public void startPlayer(Uri... uris) {
    Intent intent = new Intent(context, PlayerActivity.class)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra("ARG_PATH", uris);
    context.startActivity(intent);
  }

  @Override
  public void startPlayer(String... token) {
    Intent intent = new Intent(context, PlayerActivity.class)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra("ARG_VIDEO_TOKEN", token);
    context.startActivity(intent);
  }

  @Override
  public IAuthService auth() {
    return api.auth();
  }

  @Override
  public IVideosService videos() {
    return api.videos();
  }

  @Override
  public IStreamsService streams() {
    return api.streams();
  }

  @Override
  public IAnalyticsManager analyticsManager() {
    return analyticsManager;
  }

  @Override
  public void setSensorCallback(SensorManager.Callback callback) {
    // Each call builds a new SensorManager bound to the callback, replacing the previous one.
    this.sensorManager = new SensorManager(context, callback);
  }

  @Override
  public void startScreenRecorder(ScreenRecordServiceNotificationConfig screenRecordServiceNotificationConfig) {
    // Stored before the activity starts so the screen-recording side can read it back through
    // getScreenRecordServiceNotificationConfig.
    this.screenRecordServiceNotificationConfig = screenRecordServiceNotificationConfig;
    Intent intent = new Intent(context, ScreenRecorderActivity.class)
            .setAction("com.syrovik.intent.action.START")
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(intent);
  }

  @Override
  public void uploadFromFileSelector(Map<String, String> extraArgs) {
    Intent intent = new Intent(context, FileSelectorActivity.class);
    // The map is copied into a HashMap because Intent extras need a Serializable value; a null map
    // just leaves the extra out.
    if (extraArgs != null) intent.putExtra("ARG_EXTRA_ARGS", new HashMap<>(extraArgs));
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(intent);
  }

  // region Listener implementation
  @Override
  public void onBecomeForeground() {
    analyticsManager().onBecomeForeground();
  }

  @Override
  public void onBecameBackground() {
    analyticsManager().onBecomeBackground();
    // Persisting on every move to background is what lets restoreState pick up tokens and configs
    // in a later process.
    saveState();
  }
  // endregion

  @Override
  public boolean clearRecorded() {
    // subscribe is called with no handlers, so the returned boolean reflects only the folder
    // deletion below.
    db.recordingInfoDao().deleteAll().subscribe();
    return FileUtils.deleteFolder(ZRecorder.DEFAULT_CACHE_CONFIG.getCacheRoot());
  }

  public IPreferences prefs() {
    return preferences;
  }

  public ApiRx apiRx() {
    return apiRx;
  }

  public IAuthRepository getAuthRepository() {
    return authRepository;
  }

  @Deprecated
  public BiFunction<Long,Long,String> getTimeFormatFunction(){
    // Delegates to the current recorder config, so the result follows whatever setRecorderConfig
    // or restoreState last installed.
    return recorderConfig.getTimeFormatFunction();
  }
}
