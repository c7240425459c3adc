package com.syrovik.androidsdk.net.models.analitics;

/**
 * Which embedding an analytics event comes from.
 */
public enum EventEmbedType {
    RECORDER("recorder"),
    PLAYER("player");

    private String value;

    EventEmbedType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
