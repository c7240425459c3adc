/*
 * An immutable value of one subtitle word with its start and end times in seconds, set once in the
 * constructor.
 */
package com.syrovik.androidsdk.net.models.videos;

import com.syrovik.androidsdk.net.models.BaseApiModel;

/**
 * One subtitle: a word shown from start to end, in seconds.
 */
public class SubtitleModel extends BaseApiModel {
    private final String word;
    private final double start;
    private final double end;

    /**
     * Nothing checks that start comes before end; the values are kept as given.
     */
    public SubtitleModel(String word, double start, double end) {
        this.word = word;
        this.start = start;
        this.end = end;
    }

    public String getWord() {
        return word;
    }

    public double getStart() {
        return start;
    }

    public double getEnd() {
        return end;
    }
}
