/*
 * Draws WaveSample amplitudes as white vertical bars centred on the middle line, with the last
 * sample at the right edge and earlier ones leftward until the width runs out. The list given to
 * setMasterList is kept by reference, so samples its owner appends appear on the next draw.
 * Between startPlotting and stopPlotting the view invalidates itself every 50 ms.
 */
package com.syrovik.androidsdk.widgets.soundgraph;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The waveform of a recording: one bar per sample, newest at the right, redrawn while plotting as
 * samples are added to the master list.
 */
public class GraphView extends View {

    private static final float MAX_AMPLITUDE = 32767f;
    private static final long REDRAW_INTERVAL = 50;
    private static final float BAR_WIDTH_DP = 3;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float barWidth;
    private List<WaveSample> samples = Collections.emptyList();
    private boolean plotting;

    private final Runnable redraw = new Runnable() {
        @Override
        public void run() {
            invalidate();
            if (plotting) postDelayed(this, REDRAW_INTERVAL);
        }
    };

    public GraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        // Bars sit 3 dp apart and are drawn half that wide, so at density 2 that means 6 px
        // spacing with 3 px strokes.
        barWidth = BAR_WIDTH_DP * getResources().getDisplayMetrics().density;
        paint.setStrokeWidth(barWidth / 2);
    }

    public void setMasterList(List<WaveSample> samples) {
        this.samples = samples;
    }

    public void startPlotting() {
        plotting = true;
        post(redraw);
    }

    public void stopPlotting() {
        plotting = false;
        removeCallbacks(redraw);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float middle = getHeight() / 2f;
        List<WaveSample> shown = new ArrayList<>(samples);
        float x = getWidth() - barWidth / 2;
        for (int i = shown.size() - 1; i >= 0 && x >= 0; i--, x -= barWidth) {
            // Full scale 32767 reaches both edges; in a 200 px tall view, 16384 gives half ≈ 50
            // px, a bar from 50 to 150.
            float half = shown.get(i).getAmplitude() / MAX_AMPLITUDE * middle;
            canvas.drawLine(x, middle - half, x, middle + half, paint);
        }
    }
}
