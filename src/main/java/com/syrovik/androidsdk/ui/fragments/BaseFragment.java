package com.syrovik.androidsdk.ui.fragments;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.syrovik.androidsdk.Syrovik;
import com.syrovik.androidsdk.callbacks.IAnalyticsManager;

import java.util.List;

/**
 * Base of the SDK's fragments. The view is made in three steps: the layout is inflated, the
 * configs are loaded, then the views are set up.
 *
 * @param <T> the callback the fragment reports to
 */
public abstract class BaseFragment<T> extends Fragment {

    protected View root;
    protected T callback;
    protected Syrovik syrovik;
    protected IAnalyticsManager analyticsManager;
    protected FragmentActivity activity;
    /**
     * Id of the view holding this fragment, for fragments added over it.
     */
    protected int containerId;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        syrovik = Syrovik.getInstance(requireContext());
        analyticsManager = syrovik.analyticsManager();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        activity = getActivity();
        containerId = container != null ? container.getId() : 0;
        root = inflater.inflate(getLayoutId(), container, false);
        loadConfigs();
        initViews();
        return root;
    }

    protected abstract int getLayoutId();

    protected void loadConfigs() {
    }

    protected void initViews() {
    }

    /**
     * The host activity got a new intent: the configs are loaded again from it.
     */
    public void onNewIntent(Intent intent) {
        activity.setIntent(intent);
        loadConfigs();
    }

    /**
     * Explains, with the given message, why permissions are asked for before asking again; the
     * user may go on or cancel the request.
     */
    protected MultiplePermissionsListener getRationalePermissionListener(int messageId) {
        return new MultiplePermissionsListener() {
            @Override
            public void onPermissionsChecked(MultiplePermissionsReport report) {
            }

            @Override
            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                new AlertDialog.Builder(getActivity())
                        .setMessage(messageId)
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> token.continuePermissionRequest())
                        .setNegativeButton(android.R.string.cancel, (dialog, which) -> token.cancelPermissionRequest())
                        .setOnCancelListener(dialog -> token.cancelPermissionRequest())
                        .show();
            }
        };
    }
}
