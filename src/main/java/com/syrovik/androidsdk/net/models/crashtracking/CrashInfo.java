/*
 * Carries one crash report whose fields Gson maps to the message, lineno, colno, time and source
 * keys. The nested Builder fills a single instance through chained setters and returns it from
 * build.
 */
package com.syrovik.androidsdk.net.models.crashtracking;

import com.google.gson.annotations.SerializedName;
import com.syrovik.androidsdk.net.models.BaseApiModel;

@SuppressWarnings("unused")
public class CrashInfo extends BaseApiModel {

    @SerializedName("message")
    private String message;

    @SerializedName("lineno")
    private int line;

    @SerializedName("colno")
    private int column;

    @SerializedName("time")
    private long timeStamp;

    @SerializedName("source")
    private String source;


    @Override
    public String toString() {
        return "Message: " + message + "\n" +
                "Line:" + line + "\n" +
                "Column:" + column + "\n" +
                "Timestamp:" + timeStamp + "\n" +
                "Source:" + source;
    }

    public static class Builder {
        private CrashInfo crashInfo;

        public Builder() {
            crashInfo = new CrashInfo();
            // Defaults the time to whole seconds; integer division turns 5,250 ms into 5.
            crashInfo.timeStamp = System.currentTimeMillis()/1000;
        }

        public Builder message(String message) {
            crashInfo.message = message;
            return this;
        }

        public Builder line(int line) {
            crashInfo.line = line;
            return this;
        }


        public Builder column(int column) {
            crashInfo.column = column;
            return this;
        }

        /**
         * Replaces the default time; pass seconds to keep the unit the constructor uses.
         */
        public Builder timeStamp(long timeStamp) {
            crashInfo.timeStamp = timeStamp;
            return this;
        }

        public Builder source(String source) {
            crashInfo.source = source;
            return this;
        }

        /**
         * Returns the instance the builder keeps filling, so setters called after build still
         * change that same object.
         */
        public CrashInfo build() {
            return crashInfo;
        }
    }

}
