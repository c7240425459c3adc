package com.syrovik.androidsdk;

/**
 * Title and small icon of the screen recorder's notification. A resource id of 0 keeps the
 * SDK's own.
 */
public class ScreenRecordServiceNotificationConfig {

    private final int titleRes;
    private final int smallIconRes;

    public ScreenRecordServiceNotificationConfig(int titleRes, int smallIconRes) {
        this.titleRes = titleRes;
        this.smallIconRes = smallIconRes;
    }

    public int getTitleRes() {
        return titleRes;
    }

    public int getSmallIconRes() {
        return smallIconRes;
    }
}
