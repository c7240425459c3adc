/*
 * Shows a frameless countdown dialog driven by a CountDownHandler. Each tick writes the seconds
 * left into the text view, and the 0 tick closes the dialog and tells the listener. A listener set
 * after the 0 tick is never told.
 */
package com.syrovik.androidsdk.ui.dialogs;

import android.widget.TextView;

import com.syrovik.androidsdk.R;
import com.syrovik.androidsdk.recorder.CountDownHandler;

/**
 * Shows the seconds left before recording starts, from the "ARG_INITIAL_TIME" argument, and
 * closes at 0.
 */
public class CountDownDialog extends BaseNoFrameDialog {

    public interface Listener {
        void onCountDownFinished();
    }

    private final CountDownHandler countDownHandler = new CountDownHandler();
    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_count_down;
    }

    @Override
    public void initViews() {
        super.initViews();
        // Not cancelable, so the user cannot close it before 0 and skip the listener.
        setCancelable(false);
        TextView tvCountDown = root.findViewById(R.id.tv_count_down);
        countDownHandler.addListener(count -> {
            tvCountDown.setText(String.valueOf(count));
            if (count == 0) {
                dismissAllowingStateLoss();
                if (listener != null) listener.onCountDownFinished();
            }
        });
        // Missing arguments count as 0. CountDownHandler then reports 0 at once, so the dialog
        // closes and the listener fires right away.
        int seconds = getArguments() == null ? 0 : getArguments().getInt("ARG_INITIAL_TIME");
        countDownHandler.start(seconds);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes pending ticks so none reach the listener after the view is gone.
        countDownHandler.stop();
    }
}
