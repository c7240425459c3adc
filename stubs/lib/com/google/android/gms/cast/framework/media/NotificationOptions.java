/* Stand-in for Google Cast's media notification options (Play services are not served here). */
package com.google.android.gms.cast.framework.media;

import java.util.List;

public class NotificationOptions {
    private final List<String> actions;
    private final int[] compatActionIndices;
    private final String targetActivityClassName;

    private NotificationOptions(Builder b) {
        actions = b.actions;
        compatActionIndices = b.compatActionIndices;
        targetActivityClassName = b.targetActivityClassName;
    }

    public List<String> getActions() { return actions; }
    public int[] getCompatActionIndices() { return compatActionIndices; }
    public String getTargetActivityClassName() { return targetActivityClassName; }

    public static class Builder {
        private List<String> actions;
        private int[] compatActionIndices;
        private String targetActivityClassName;

        /**
         * Unlike the real builder, setActions checks no counts or indices, and unset actions stay
         * null, not the defaults.
         */
        public Builder setActions(List<String> actions, int[] compatActionIndices) {
            this.actions = actions;
            this.compatActionIndices = compatActionIndices;
            return this;
        }

        public Builder setTargetActivityClassName(String name) { targetActivityClassName = name; return this; }
        public NotificationOptions build() { return new NotificationOptions(this); }
    }
}
