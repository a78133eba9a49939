package com.nordanix.plugins.ajavatools.permissions;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.nordanix.plugins.ajavatools.AJTUI;
import com.nordanix.plugins.ajavatools.AJavaToolsPlatformEnvironment;
import com.nordanix.plugins.ajavatools.AlertCallback;
import com.nordanix.plugins.ajavatools.util.Common;

/**
 * Run-time permissions. A request goes through a headless fragment added to the current activity,
 * which receives the result; the result goes to the callback.
 */
public class Permissions {
    private static final int REQUEST_CODE = 0x4a7;

    public interface Callback {
        void onPermissionRequestCompleted(String permission, boolean success);
    }

    private final AJavaToolsPlatformEnvironment mPlatformEnvironment;
    private final Context mContext;
    private final AJTUI mUI;
    private final Callback mCallback;

    public Permissions(AJavaToolsPlatformEnvironment platformEnvironment, Context context, AJTUI ui,
            Callback callback) {
        mPlatformEnvironment = platformEnvironment;
        mContext = context.getApplicationContext();
        mUI = ui;
        mCallback = callback;
    }

    public boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(mContext, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks for the permission; reports at once when it is granted already. When the system says a
     * rationale should be shown and one is given, it is shown first in an alert.
     */
    public void requestPermission(final String permission, String rationale) {
        if (hasPermission(permission)) {
            mCallback.onPermissionRequestCompleted(permission, true);
            return;
        }
        Activity activity = mPlatformEnvironment.getCurrentActivity();
        if (rationale != null && activity.shouldShowRequestPermissionRationale(permission)) {
            mUI.showAlert(new AlertCallback() {
                @Override
                public void onAlertButtonClicked(int which) {
                    request(permission);
                }
            }, null, rationale, activity.getString(android.R.string.ok), null, null);
        } else {
            request(permission);
        }
    }

    private void request(final String permission) {
        Common.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                RequestFragment fragment = new RequestFragment();
                fragment.mPermission = permission;
                fragment.mCallback = mCallback;
                mPlatformEnvironment.getCurrentActivity().getFragmentManager().beginTransaction()
                        .add(fragment, "ajt-permission").commitAllowingStateLoss();
            }
        });
    }

    /** Asks once it is attached and reports the answer, then removes itself. */
    public static class RequestFragment extends Fragment {
        String mPermission;
        Callback mCallback;
        private boolean mAsked;

        @Override
        public void onStart() {
            super.onStart();
            if (mPermission == null) {
                // recreated by the system without its request: nothing to report to
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            } else if (!mAsked) {
                mAsked = true;
                requestPermissions(new String[]{mPermission}, REQUEST_CODE);
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            if (requestCode != REQUEST_CODE) {
                return;
            }
            boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            mCallback.onPermissionRequestCompleted(mPermission, granted);
        }
    }
}
