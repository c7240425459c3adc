/* Stand-in for Google Cast's options (Play services are not served here). */
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.CastMediaOptions;

public class CastOptions {
    private final String receiverApplicationId;
    private final CastMediaOptions castMediaOptions;

    private CastOptions(Builder b) {
        receiverApplicationId = b.receiverApplicationId;
        castMediaOptions = b.castMediaOptions;
    }

    public String getReceiverApplicationId() { return receiverApplicationId; }
    public CastMediaOptions getCastMediaOptions() { return castMediaOptions; }

    public static class Builder {
        private String receiverApplicationId;
        private CastMediaOptions castMediaOptions;

        public Builder setReceiverApplicationId(String id) { receiverApplicationId = id; return this; }
        public Builder setCastMediaOptions(CastMediaOptions o) { castMediaOptions = o; return this; }
        public CastOptions build() { return new CastOptions(this); }
    }
}
