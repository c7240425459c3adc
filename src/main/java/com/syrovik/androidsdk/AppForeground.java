package com.syrovik.androidsdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Follows the app's activities: the app is in the foreground while at least one of them is
 * started. Listeners hear each change between the two states.
 */
public class AppForeground implements Application.ActivityLifecycleCallbacks {

    public interface Listener {
        void onBecomeForeground();

        void onBecameBackground();
    }

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    /**
     * The started activities seen since this was registered; stops of activities started before
     * are not counted.
     */
    private final Set<Activity> startedActivities = new HashSet<>();
    private boolean foreground;

    public AppForeground(Context context) {
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(this);
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities.add(activity);
        if (!foreground) {
            foreground = true;
            for (Listener listener : listeners) listener.onBecomeForeground();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // A configuration change stops the activity and starts its new instance: the app stays.
        if (startedActivities.remove(activity) && startedActivities.isEmpty() && !activity.isChangingConfigurations()) {
            foreground = false;
            for (Listener listener : listeners) listener.onBecameBackground();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
