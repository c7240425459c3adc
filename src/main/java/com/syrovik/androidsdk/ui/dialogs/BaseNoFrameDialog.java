package com.syrovik.androidsdk.ui.dialogs;

import android.os.Bundle;

import androidx.annotation.Nullable;

/**
 * A dialog without the window frame and title: only its layout shows.
 */
public abstract class BaseNoFrameDialog extends BaseDialog {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, 0);
    }
}
