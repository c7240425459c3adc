package com.syrovik.androidsdk;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base of the SDK's foreground services: the "syrovik" notification channel, the notification
 * manager and the Syrovik instance, all ready when initService runs from onCreate.
 */
public abstract class BaseForegroundService extends Service {

    /**
     * Shared by every service of the SDK, so their notifications never take each other's id.
     */
    protected static final AtomicInteger NOTIFICATION_ID_COUNTER = new AtomicInteger();
    protected static final String CHANNEL_ID = "syrovik";

    protected NotificationManager notificationManager;
    protected Syrovik syrovik;

    @Override
    public void onCreate() {
        super.onCreate();
        initService();
    }

    protected void initService() {
        syrovik = Syrovik.getInstance(getApplicationContext());
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(getNotificationChannelName()), NotificationManager.IMPORTANCE_LOW));
        }
    }

    /**
     * String resource of the channel's name as users see it in the system settings.
     */
    protected abstract int getNotificationChannelName();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
