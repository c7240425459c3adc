/*
 * Acts on the extras of the host activity's launch intent. If one of four "intervention" flags is
 * set, it only shows the matching dialog or view from loadConfigs. Otherwise it reports whether a
 * microphone is present and asks the system for screen capture, hands the result to
 * ScreenRecordingService, and finishes the activity. The launch intent's action is saved before
 * the request and reused as the service action once the result arrives. While started, a DISMISS
 * broadcast also finishes the activity.
 */
package com.syrovik.androidsdk.ui.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaRecorder;
import android.media.projection.MediaProjectionManager;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.syrovik.androidsdk.R;
import com.syrovik.androidsdk.StopRecordingConfirmationDialogConfig;
import com.syrovik.androidsdk.log.ZLog;
import com.syrovik.androidsdk.recorder.ScreenRecordingService;
import com.syrovik.androidsdk.ui.dialogs.CountDownDialog;
import com.syrovik.androidsdk.ui.dialogs.SelectCoverShotDialog;

import io.reactivex.functions.Action;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ScreenRecorderFragment extends BaseRecorderFragment {

    /**
     * Name passed to callback.accessForbidden when the screen capture request comes back with
     * anything but RESULT_OK.
     */
    private static final String PROJECTION_PERM_NAME = "MEDIA_PROJECTION";

    /**
     * Launch-intent flag: loadConfigs then shows a CountDownDialog, and onPermissionsGranted makes
     * no capture request.
     */
    public static final String ARG_SHOW_COUNTDOWN = "ARG_SHOW_COUNTDOWN ";

    /**
     * Launch-intent flag: loadConfigs then shows the preparing-stream progress view instead of
     * starting a capture request.
     */
    public static final String ARG_SHOW_STREAM_CREATING_PROGRESS = "ARG_SHOW_STREAM_CREATING_PROGRESS";

    /**
     * Set only for launches without an intervention flag; requestMediaProjectionPermission depends
     * on it being set first.
     */
    private MediaProjectionManager mProjectionManager;

    private BroadcastReceiver receiver;

    /**
     * Launch intent action, saved before the capture request and set on the service intent in
     * onActivityResult; null if the intent carries none.
     */
    private String action;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_screen_recorder;
    }

    @Override
    protected String[] getNeededPermissionsList() {
        return new String[]{
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE};
    }

    @Override
    protected int getRationaleMessageId() {
        return R.string.screen_record_permission_rationale;
    }

    @Override
    protected void onPermissionsGranted() {
        Intent intent = getActivity().getIntent();
        if (intent == null) {
            return;
        }
        // Any one of the four flags means this launch only shows UI from loadConfigs, so no
        // microphone report and no capture request follow.
        boolean isIntervention = intent.getBooleanExtra("ARG_SHOW_STOP_RECORDING_CONFIRMATION", false)
                || intent.getBooleanExtra("ARG_SHOW_COVER_SHOT_SELECTION_POPUP", false)
                || intent.getBooleanExtra(ARG_SHOW_COUNTDOWN, false)
                || intent.getBooleanExtra(ARG_SHOW_STREAM_CREATING_PROGRESS, false);

        if (!isIntervention) {
            if (hasMicrophone()) {
                if (callback != null) {
                    callback.hasMicrophone();
                }
            } else {
                if (callback != null) {
                    callback.noMicrophone();
                }
            }
            // Saved here because onActivityResult runs later, after the system screen, and needs
            // this action for the service.
            action = intent.getAction();
            mProjectionManager = (MediaProjectionManager) getActivity().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            requestMediaProjectionPermission();
        }
    }

    @Override
    protected void loadConfigs() {
        super.loadConfigs();
        final Intent intent = getActivity().getIntent();
        if (intent == null) {
            return;
        }

        // The flags are tested in a fixed order and the first true one wins, so a launch with both
        // the confirmation and countdown flags shows only the confirmation dialog.
        if (intent.getBooleanExtra("ARG_SHOW_STOP_RECORDING_CONFIRMATION", false)) {
            StopRecordingConfirmationDialogConfig config = syrovik.getRecorderConfig().getStopRecordingConfirmationDialogConfig();
            // When true, the positive button sends the SEND action to the service instead of STOP.
            boolean forceSend = intent.getBooleanExtra("ARG_FORCE_SEND", false);
            AlertDialog dialog = initStopRecordingConfirmationDialog(config, () -> {
                Intent intentService = new Intent(getActivity().getApplicationContext(), ScreenRecordingService.class);
                intentService.setAction(forceSend ? "com.syrovik.intent.action.SEND" : "com.syrovik.intent.action.STOP");
                getActivity().startService(intentService);
                getActivity().finish();
            });
            dialog.show();
        } else if (intent.getBooleanExtra("ARG_SHOW_COVER_SHOT_SELECTION_POPUP", false)) {
            showCoverShotSelectionDialog((File) intent.getSerializableExtra("ARG_PATH"));
        } else if (intent.getBooleanExtra(ARG_SHOW_COUNTDOWN, false)) {
            CountDownDialog countDownDialog = new CountDownDialog();
            // The countdown receives every launch extra as its arguments, and its listener
            // finishes the host activity.
            countDownDialog.setArguments(intent.getExtras());
            countDownDialog.setListener(getActivity()::finish);
            countDownDialog.show(getFragmentManager(), null);
        } else if (intent.getBooleanExtra(ARG_SHOW_STREAM_CREATING_PROGRESS, false)) {
            root.findViewById(R.id.ll_preparing_stream_progress).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected boolean isRecording() {
        // Always throws, so nothing may call this on the screen recording fragment.
        throw new RuntimeException("This method can't be used with screen capture service");
    }

    @Override
    public void onStart() {
        super.onStart();
        // Any DISMISS broadcast closes the host activity. Registered here, as onStop unregisters it.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                getActivity().finish();
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.syrovik.intent.action.DISMISS");
        getActivity().registerReceiver(receiver, intentFilter);
    }

    @Override
    public void onStop() {
        super.onStop();
        getActivity().unregisterReceiver(receiver);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result code other than RESULT_OK, cancel included, is reported as a refusal of
        // PROJECTION_PERM_NAME along with a toast.
        if (resultCode != Activity.RESULT_OK) {
            if (callback != null) {
                List<String> forbiddenList = new ArrayList<String>();
                forbiddenList.add(PROJECTION_PERM_NAME);
                callback.accessForbidden(forbiddenList);
            }
            Toast.makeText(getActivity(), R.string.err_permission_denied_screen_cast, Toast.LENGTH_SHORT)
                    .show();
        } else {
            if (callback != null) {
                callback.accessGranted();
                callback.readyToRecord();
            }

            // The code and data of a granted request go to the service together with the saved
            // launch action.
            Intent intent = new Intent(getActivity(), ScreenRecordingService.class)
                    .putExtra("ARG_RESULT_CODE", resultCode)
                    .putExtra("ARG_RESULT_DATA", data)
                    .setAction(action);
            getActivity().startService(intent);
        }
        // Runs in both branches, so the activity only lives for the length of the request.
        getActivity().finish();
    }

    private void requestMediaProjectionPermission() {
        // Request code 0; onActivityResult does not check it.
        startActivityForResult(mProjectionManager.createScreenCaptureIntent(), 0);
    }

    @Override
    protected MediaRecorder getRecorder() {
        return null;
    }

    /**
     * A part whose resource id in config is 0 is left out, so with no negative button and
     * cancelable set to false only the positive button closes the dialog. Exceptions thrown by the
     * positive Action are logged, not rethrown.
     */
    private AlertDialog initStopRecordingConfirmationDialog(StopRecordingConfirmationDialogConfig config,
                                                            Action onPosBtnClicked) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        if (config.getMesResId() != 0) builder.setMessage(config.getMesResId());
        if (config.getTitleResId() != 0) builder.setTitle(config.getTitleResId());
        if (config.getPosBtnResId() != 0) builder.setPositiveButton(config.getPosBtnResId(), (di, i) -> {
            try {
                onPosBtnClicked.run();
            } catch (Exception e) {
                ZLog.e(e.toString());
            }
        });
        if (config.getNegBtnResId() != 0) builder.setNegativeButton(config.getNegBtnResId(), (di, i) -> getActivity().finish());
        builder.setCancelable(false);
        return builder.create();
    }

    public void showCoverShotSelectionDialog(File videoFile){
        // The system brings a shown dialog back (e.g. after a rotation) without its listener, while
        // the launch intent shows it again: the new one takes its place.
        Fragment restored = getFragmentManager().findFragmentByTag(SelectCoverShotDialog.TAG);
        if (restored instanceof SelectCoverShotDialog) ((SelectCoverShotDialog) restored).dismiss();

        // On selection, the chosen cover path and the original video file go to the service with
        // the COVER_SELECTED action, then the activity finishes.
        SelectCoverShotDialog.getInstance(selectedUrl -> {
            Intent intent = new Intent(getActivity(), ScreenRecordingService.class)
                    .putExtra("ARG_COVER_SHOT_PATH", selectedUrl)
                    .putExtra("ARG_PATH", videoFile)
                    .setAction("com.syrovik.intent.action.COVER_SELECTED");
            getActivity().startService(intent);
            getActivity().finish();
        },  videoFile).show(getFragmentManager(), SelectCoverShotDialog.TAG);
    }
}
