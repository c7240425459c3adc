/*
 * Base for dialog fragments: a subclass supplies the layout, which is inflated into root, and
 * initViews then sets up the content once the view exists.
 */
package com.syrovik.androidsdk.ui.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

public abstract class BaseDialog extends DialogFragment {

    protected View root;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Passing false leaves attaching to the fragment framework; root stays shared with
        // subclasses for their view lookups.
        root = inflater.inflate(getLayoutId(), container, false);
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews();
    }

    @LayoutRes
    public abstract int getLayoutId();

    /**
     * Empty by default; it runs only after root is inflated.
     */
    public void initViews() {}
}
