/*
 * Shows the camera in QR-scanning mode and passes its events to the callback held by the QR
 * scanner config. loadConfigs fetches that config and its callback, and initViews turns on
 * scanning and registers a forwarder that sends each camera event on to the config callback.
 * onPermissionsGranted then starts the camera when one exists, and only the camera permission is
 * requested.
 */
package com.syrovik.androidsdk.ui.fragments;

import android.Manifest;

import com.syrovik.androidsdk.R;
import com.syrovik.androidsdk.qr.IQrScanner;
import com.syrovik.androidsdk.qr.QrScannerCallback;
import com.syrovik.androidsdk.qr.QrScannerConfig;

import java.util.List;

public class QrScannerFragment extends BaseActionFragment<IQrScanner.Callback> {

    /**
     * Built from the simple class name, so it stays correct if the class is renamed.
     */
    public static final String TAG = QrScannerFragment.class.getSimpleName();

    private QrScannerConfig config;

    @Override
    protected String[] getNeededPermissionsList() {
        return new String[]{Manifest.permission.CAMERA};
    }

    @Override
    protected int getRationaleMessageId() {
        return com.syrovik.androidsdk.R.string.qr_permission_rationale;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_qr_scanner;
    }

    @Override
    protected void loadConfigs() {
        super.loadConfigs();
        // Config and callback come from the Syrovik instance, after the base configs have loaded.
        config = syrovik.getQrScannerConfig();
        // The same callback object gets the hasCamera and noCamera reports made in
        // onPermissionsGranted.
        callback = config.getCallback();
    }

    @Override
    protected void initViews() {
        super.initViews();
        cvCamera = root.findViewById(R.id.cv_qr_scanner);
        cvCamera.setEnableQrScanner(true);
        cvCamera.setQrScannerCallback(new QrScannerCallback() {
            @Override
            public void onQrDecoded(String data) {
                super.onQrDecoded(data);
                // Each forwarded event reads the callback from config at the time it fires and
                // skips it when it is null.
                if (config.getCallback() != null) {
                    config.getCallback().onQrDecoded(data);
                }
                // When configured to close, the scanner callback is removed first so that further
                // decodes are not delivered, and then the activity finishes.
                if (config.getCloseAfterSuccessfulScan()) {
                    cvCamera.setQrScannerCallback(null);
                    getActivity().finish();
                }
            }

            @Override
            public void loaded() {
                super.loaded();
                if (config.getCallback() != null) {
                    config.getCallback().loaded();
                }
            }

            @Override
            public void error(Throwable e) {
                super.error(e);
                if (config.getCallback() != null) {
                    config.getCallback().error(e);
                }
            }

            @Override
            public void accessForbidden(List<String> permissionsList) {
                super.accessForbidden(permissionsList);
                if (config.getCallback() != null) {
                    config.getCallback().accessForbidden(permissionsList);
                }
            }

            @Override
            public void accessGranted() {
                super.accessGranted();
                if (config.getCallback() != null) {
                    config.getCallback().accessGranted();
                }
            }

            @Override
            public void noCamera() {
                super.noCamera();
                if (config.getCallback() != null) {
                    config.getCallback().noCamera();
                }
            }

            @Override
            public void noMicrophone() {
                super.noMicrophone();
                if (config.getCallback() != null) {
                    config.getCallback().noMicrophone();
                }
            }

            @Override
            public void hasCamera() {
                super.hasCamera();
                if (config.getCallback() != null) {
                    config.getCallback().hasCamera();
                }
            }

            @Override
            public void hasMicrophone() {
                super.hasMicrophone();
                if (config.getCallback() != null) {
                    config.getCallback().hasMicrophone();
                }
            }
        });
    }

    @Override
    protected void onPermissionsGranted() {
        super.onPermissionsGranted();

        // The camera starts only when a camera exists; either way the callback hears whether one
        // was found.
        if (hasCamera()) {
            if (null != callback) {
                callback.hasCamera();
            }
            cvCamera.start();
        } else {
            if (null != callback) {
                callback.noCamera();
            }
        }
    }
}
