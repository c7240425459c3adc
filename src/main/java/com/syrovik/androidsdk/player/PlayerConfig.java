/*
 * Holds player settings: style, callback, mute and subtitle flags, preload and caching flags and
 * an optional cache configuration. Instances come only from getDefault, with every flag false and
 * no style, callback or cache configuration. They are then filled in through setters or the nested
 * Builder. The stored application context lets getCacheConfig fall back to a default cache
 * configuration.
 */
package com.syrovik.androidsdk.player;

import android.content.Context;

import com.syrovik.androidsdk.BaseConfig;
import com.syrovik.androidsdk.CacheConfig;
import com.syrovik.androidsdk.callbacks.IPlayerCallback;
import com.syrovik.androidsdk.ui.theming.PlayerStyle;

import java.util.HashMap;

public class PlayerConfig extends BaseConfig {
    private PlayerStyle style;
    private IPlayerCallback callback;
    private CacheConfig cacheConfig;
    private boolean isMuted;
    private boolean showSubtitles;
    private boolean preload;
    private boolean cachingEnabled;
    /**
     * Application context, used only to build the default CacheConfig.
     */
    private Context context;


    private PlayerConfig(Context context) {
        // Keeps the application context in place of the one passed in.
        this.context = context.getApplicationContext();
    }

    public static PlayerConfig getDefault(Context context) {
        return new PlayerConfig(context);
    }

    public boolean shouldPreload() {
        return preload;
    }

    public boolean isMuted() {
        return isMuted;
    }

    public void setMuted(boolean muted) {
        isMuted = muted;
    }

    public boolean shouldShowSubtitles() {
        return showSubtitles;
    }

    public PlayerStyle getStyle() {
        return style;
    }

    public void setStyle(PlayerStyle playerStyle) {
        style = playerStyle;
    }

    public IPlayerCallback getCallback() {
        return callback;
    }

    public void setCallback(IPlayerCallback callback) {
        this.callback = callback;
    }


    /**
     * Falls back to CacheConfig.getDefault when preload or caching is on and no cache config was
     * set. The fallback is built anew on each call and is not stored. With both flags off it
     * returns the stored value, which may be null.
     */
    public CacheConfig getCacheConfig() {
        if (!(!preload && !cachingEnabled) && cacheConfig == null) {
            return CacheConfig.getDefault(context);
        }
        return cacheConfig;
    }

    public void setCacheConfig(CacheConfig cacheConfig) {
        this.cacheConfig = cacheConfig;
    }

    public boolean isCachingEnabled() {
        return cachingEnabled;
    }

    public void setShowSubtitles(boolean showSubtitles) {
        this.showSubtitles = showSubtitles;
    }

    /**
     * Builder class for PlayerConfig
     */
    public static class Builder {
        /**
         * Builder(PlayerConfig) edits the passed config itself, not a copy, and build returns that
         * same instance, so every builder call also changes the original.
         */
        PlayerConfig playerConfig;

        public Builder(PlayerConfig config) {
            playerConfig = config;
        }

        public Builder(Context context) {
            playerConfig = PlayerConfig.getDefault(context);
        }

        public Builder showSubtitles(boolean show) {
            playerConfig.showSubtitles = show;
            return this;
        }

        public Builder isMuted(boolean isMuted) {
            playerConfig.isMuted = isMuted;
            return this;
        }

        public Builder style(PlayerStyle playerStyle) {
            playerConfig.style = playerStyle;
            return this;
        }

        /**
         * Sets extraArgs inherited from BaseConfig, storing the given map itself.
         */
        public Builder extraArgs(HashMap<String, String> args) {
            playerConfig.extraArgs = args;
            return this;
        }

        public Builder callback(IPlayerCallback callback) {
            playerConfig.callback = callback;
            return this;
        }

        public Builder cacheConfig(CacheConfig cacheConfig) {
            playerConfig.cacheConfig = cacheConfig;
            return this;
        }

        public Builder enableCaching(boolean cachingEnabled) {
            playerConfig.cachingEnabled = cachingEnabled;
            return this;
        }

        public Builder preload(boolean preload) {
            playerConfig.preload = preload;
            return this;
        }

        /**
         * Returns the config being edited, so further builder calls after build still change it.
         */
        public PlayerConfig build() {
            return playerConfig;
        }
    }
}
