/*
 * Gives every IRecorderCallback method an empty body. This covers the callbacks it inherits for
 * loading, errors, microphone level, live streaming, uploads, permissions and hardware checks. An
 * app can subclass it and override only the events it needs, without writing empty bodies for the
 * rest.
 */
package com.syrovik.androidsdk.callbacks;

import com.syrovik.androidsdk.recorder.MicSoundLevel;

import java.io.File;
import java.util.List;

/**
 * The simplest implementation of {@link IRecorderCallback} interface where all methods do nothing,
 * it is made for convenience, to specify some particular behavior.
 */
public class RecorderCallback implements IRecorderCallback {

    /**
     * Each override here returns immediately without side effects, so a subclass overriding one
     * need not call super.
     */
    @Override
    public void loaded() {
    }

    @Override
    public void error(Throwable e) {
    }

    @Override
    public void microphoneHealth(MicSoundLevel level) {
    }

    @Override
    public void streamingStarted() {
    }

    @Override
    public void streamingStopped() {
    }

    @Override
    public void readyToRecord() {
    }

    @Override
    public void recordingStarted() {
    }

    /**
     * The countdown value in seconds is ignored by default.
     */
    @Override
    public void countdown(int seconds) {
    }

    @Override
    public void recordingStopped(String responseText) {
    }

    @Override
    public void uploadSelected(String... paths) {
    }

    @Override
    public void manuallySubmitted() {
    }

    @Override
    public void canceledByUser() {
    }

    @Override
    public void onPictureTaken(String coverImage) {
    }

    @Override
    public void recordingProgress(long millisUntilFinished) {
    }

    @Override
    public void uploadingStarted(String token) {
    }

    /**
     * Per IUploadingCallback, now ranges from 0 up to total bytes. The default ignores both
     * values.
     */
    @Override
    public void uploadProgress(String token, File file, long now, long total) {
    }

    @Override
    public void uploaded(String path, String token) {
    }

    @Override
    public void processing(String token) {
    }

    @Override
    public void processed(String token) {
    }

    @Override
    public void verified(String token) {
    }

    @Override
    public void accessGranted() {
    }

    /**
     * The default drops the list of denied permissions. Override this method to react when access
     * is refused.
     */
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

    /**
     * Hardware-check results default to doing nothing, so a missing camera or microphone goes
     * unnoticed unless a subclass overrides these methods.
     */
    @Override
    public void noMicrophone() {

    }
}
