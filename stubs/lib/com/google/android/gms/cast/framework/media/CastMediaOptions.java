/* Stand-in for Google Cast's media options (Play services are not served here). */
package com.google.android.gms.cast.framework.media;

public class CastMediaOptions {
    private final NotificationOptions notificationOptions;

    private CastMediaOptions(Builder b) { notificationOptions = b.notificationOptions; }

    public NotificationOptions getNotificationOptions() { return notificationOptions; }

    public static class Builder {
        private NotificationOptions notificationOptions;

        public Builder setNotificationOptions(NotificationOptions o) { notificationOptions = o; return this; }
        public CastMediaOptions build() { return new CastMediaOptions(this); }
    }
}
