package com.syrovik.androidsdk.qr;

/**
 * QR scanner settings: the callback that receives decoded codes and whether the scanner closes
 * after the first one.
 */
public class QrScannerConfig {

    public static final QrScannerConfig DEFAULT = new QrScannerConfig(true, null);

    private final boolean closeAfterSuccessfulScan;
    private final IQrScanner.Callback callback;

    public QrScannerConfig(boolean closeAfterSuccessfulScan, IQrScanner.Callback callback) {
        this.closeAfterSuccessfulScan = closeAfterSuccessfulScan;
        this.callback = callback;
    }

    public boolean getCloseAfterSuccessfulScan() {
        return closeAfterSuccessfulScan;
    }

    public IQrScanner.Callback getCallback() {
        return callback;
    }
}
