/*
 * Holds four string resource ids for the stop-recording dialog, set once in the constructor and
 * read through getters. DEFAULT_CONFIG fills them with the SDK's stop_recording strings.
 */
package com.syrovik.androidsdk;

/**
 * Texts of the dialog that confirms stopping a recording. A resource id of 0 leaves that part
 * out of the dialog.
 */
public class StopRecordingConfirmationDialogConfig {

    /**
     * Shared by every user of the default; its fields are final, so it cannot be altered.
     */
    public static final StopRecordingConfirmationDialogConfig DEFAULT_CONFIG = new StopRecordingConfirmationDialogConfig(
            R.string.stop_recording_title, R.string.stop_recording_message, R.string.stop_recording_yes, R.string.stop_recording_no);

    private final int titleResId;
    private final int mesResId;
    private final int posBtnResId;
    private final int negBtnResId;

    /**
     * All four are plain ints, given in the same order as the getters, so swapped arguments still
     * compile.
     */
    public StopRecordingConfirmationDialogConfig(int titleResId, int mesResId, int posBtnResId, int negBtnResId) {
        this.titleResId = titleResId;
        this.mesResId = mesResId;
        this.posBtnResId = posBtnResId;
        this.negBtnResId = negBtnResId;
    }

    public int getTitleResId() {
        return titleResId;
    }

    public int getMesResId() {
        return mesResId;
    }

    public int getPosBtnResId() {
        return posBtnResId;
    }

    public int getNegBtnResId() {
        return negBtnResId;
    }
}
