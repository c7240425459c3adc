package com.syrovik.androidsdk.log;

import android.util.Log;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The SDK's own logger. It keeps its own list of trees, so uprooting them never touches the
 * logging of the app that embeds the SDK.
 */
public final class ZLog {

    private static final String TAG = "Syrovik";
    private static final List<Tree> TREES = new CopyOnWriteArrayList<>();

    private ZLog() {
    }

    public static void plant(Tree tree) {
        TREES.add(tree);
    }

    public static void uprootAll() {
        TREES.clear();
    }

    public static void d(String message, Object... args) {
        log(Log.DEBUG, null, message, args);
    }

    public static void e(String message, Object... args) {
        log(Log.ERROR, null, message, args);
    }

    public static void e(Throwable t) {
        log(Log.ERROR, t, null);
    }

    public static void e(Throwable t, String message, Object... args) {
        log(Log.ERROR, t, message, args);
    }

    private static void log(int priority, Throwable t, String message, Object... args) {
        if (TREES.isEmpty()) return;
        // Args are formatted only when some tree will receive the line.
        String text = message == null ? "" : (args.length == 0 ? message : String.format(Locale.US, message, args));
        if (t != null) {
            text = text.isEmpty() ? Log.getStackTraceString(t) : text + "\n" + Log.getStackTraceString(t);
        }
        for (Tree tree : TREES) {
            tree.log(priority, TAG, text);
        }
    }

    public interface Tree {
        void log(int priority, String tag, String message);
    }

    /**
     * Writes every line to logcat.
     */
    public static class DebugTree implements Tree {
        @Override
        public void log(int priority, String tag, String message) {
            Log.println(priority, tag, message);
        }
    }
}
