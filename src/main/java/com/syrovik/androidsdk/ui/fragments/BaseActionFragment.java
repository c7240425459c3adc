/*
 * Handles runtime permissions for action fragments. On each start it checks every permission the
 * subclass lists, then either reports access at once or asks the user through Dexter. After the
 * request, full access leads to onPermissionsGranted, while permanently denied permissions are
 * passed to the callback. Subclasses supply the list and rationale message, and helpers check
 * single permissions and device features.
 */
package com.syrovik.androidsdk.ui.fragments;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.CompositeMultiplePermissionsListener;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.syrovik.androidsdk.callbacks.ICommonCallback;
import com.syrovik.androidsdk.callbacks.IPermissionsCallback;
import com.syrovik.androidsdk.widgets.cameraview.CameraView;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseActionFragment<T extends ICommonCallback
        & IPermissionsCallback> extends BaseFragment<T> {

    /**
     * Set by subclasses; hasCamera reads it.
     */
    protected CameraView cvCamera;

    @Override
    public void onStart() {
        super.onStart();
        // Checked on every start, so returning to the screen after granting access elsewhere goes
        // on without a new request.
        if (!isPermissionsGranted())
            requestActionPermissions();
        else
            onPermissionsGranted();
    }

    protected boolean isPermissionsGranted() {
        // Logical AND over every listed permission; an empty list gives true.
        boolean permitted = true;
        for (String permission : getNeededPermissionsList()) {
            permitted &= isPermissionGranted(permission);
        }
        return permitted;
    }

    protected void requestActionPermissions() {
        // Two listeners are combined: one built from the subclass rationale message, and one that
        // acts on the result.
        Dexter.withActivity(getActivity())
                .withPermissions(getNeededPermissionsList())
                .withListener(new CompositeMultiplePermissionsListener(
                        getRationalePermissionListener(getRationaleMessageId()),
                        new MultiplePermissionsListener() {
                            @Override
                            public void onPermissionsChecked(MultiplePermissionsReport report) {
                                // The live permission state is checked again here instead of
                                // reading grants from the report.
                                if (isPermissionsGranted())
                                    onPermissionsGranted();
                                else if (callback != null) {
                                    List<String> deniedPermissions = new ArrayList<>();
                                    for (PermissionDeniedResponse response : report
                                            .getDeniedPermissionResponses()) {
                                        // Only permanently denied names reach accessForbidden.
                                        // When every denial is temporary, nothing is reported and
                                        // the next start asks again.
                                        if (response.isPermanentlyDenied()) {
                                            deniedPermissions.add(response.getPermissionName());
                                        }
                                    }
                                    if (!deniedPermissions.isEmpty()) {
                                        callback.accessForbidden(deniedPermissions);
                                    }
                                }
                            }

                            @Override
                            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions,
                                                                           PermissionToken token) {
                            }
                        }
                )).onSameThread().check();
    }

    protected abstract String[] getNeededPermissionsList();

    protected abstract int getRationaleMessageId();

    protected void onPermissionsGranted() {
        // Subclasses overriding this call super to keep the accessGranted notice.
        if (callback != null)
            callback.accessGranted();
    }

    protected boolean isCameraAccessGranted() {
        return isPermissionGranted(Manifest.permission.CAMERA);
    }

    protected boolean isRecordAudioGranted() {
        return isPermissionGranted(Manifest.permission.RECORD_AUDIO);
    }

    protected boolean isWriteStorageGranted() {
        return isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    protected boolean isPermissionGranted(String permission) {
        return ActivityCompat.checkSelfPermission(getActivity(), permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    protected boolean hasMicrophone() {
        return getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
    }

    protected boolean hasCamera() {
        // Needs both the system feature and at least one camera counted by cvCamera, which must be
        // set before this call.
        return getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)
                && cvCamera.getNumberOfCameras() > 0;
    }
}
