/*
 * Lets a caller subclass it and override only the events it needs, such as onQrDecoded, while
 * loading, error, permission and camera or microphone events fall through to empty bodies.
 */
package com.syrovik.androidsdk.qr;

import java.util.List;

/**
 * The simplest implementation of {@link IQrScanner.Callback} where all methods do nothing.
 */
public class QrScannerCallback implements IQrScanner.Callback {

    /**
     * Decoded text is dropped unless a subclass overrides this.
     */
    @Override
    public void onQrDecoded(String data) {
    }

    @Override
    public void loaded() {
    }

    @Override
    public void error(Throwable e) {
    }

    @Override
    public void accessGranted() {
    }

    @Override
    public void accessForbidden(List<String> mandatoryPermissions) {
    }

    @Override
    public void hasCamera() {
    }

    @Override
    public void hasMicrophone() {
    }

    @Override
    public void noCamera() {
    }

    @Override
    public void noMicrophone() {
    }
}
