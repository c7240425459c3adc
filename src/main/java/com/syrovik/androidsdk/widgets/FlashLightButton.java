package com.syrovik.androidsdk.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

/**
 * Turns the camera's flash light on and off; the button shows as activated while it is on.
 */
public class FlashLightButton extends ImageButton {

    public interface OnStateChangeListener {
        void onStateChanged(View view, boolean on);
    }

    private OnStateChangeListener listener;
    private boolean on;

    public FlashLightButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(v -> {
            on = !on;
            setActivated(on);
            if (listener != null) listener.onStateChanged(this, on);
        });
    }

    public void setOnStateChangeListener(OnStateChangeListener listener) {
        this.listener = listener;
    }
}
