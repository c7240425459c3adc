package com.syrovik.androidsdk.qr;

import androidx.fragment.app.FragmentManager;

import com.syrovik.androidsdk.callbacks.ICommonCallback;
import com.syrovik.androidsdk.callbacks.IHarwareCheckCallback;
import com.syrovik.androidsdk.callbacks.IPermissionsCallback;

/**
 * QR code scanning: as its own activity or as a fragment in the app's layout.
 */
public interface IQrScanner {

    void setQrScannerConfig(QrScannerConfig qrScannerConfig);

    QrScannerConfig getQrScannerConfig();

    void startQrScanner();

    void attachQrScanner(FragmentManager fragmentManager, int res);

    interface Callback extends ICommonCallback, IPermissionsCallback, IHarwareCheckCallback {
        /**
         * Called with the text of each decoded QR code.
         */
        void onQrDecoded(String data);
    }
}
