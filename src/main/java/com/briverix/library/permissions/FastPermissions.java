/*
 * Checks Android runtime permissions and requests them through a headless fragment added under the
 * tag fast_permissions. The fragment asks the system in its onCreate. It then sorts each answer
 * into granted, denied or never-ask-again on the given action, and removes itself.
 */
package com.briverix.library.permissions;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;

/**
 * 运行时权限：检查与申请（结果由一个不可见的Fragment接收后交给PermissionsResultAction）
 */
public class FastPermissions {

    private static final String TAG = "fast_permissions";
    private static final int REQUEST_CODE = 0x5050;

    /**
     * The holder class is loaded on the first getInstance call, so class initialisation creates
     * the single instance exactly once.
     */
    private static class LazyHolder {
        private static final FastPermissions INSTANCE = new FastPermissions();
    }

    private FastPermissions() {
    }

    public static FastPermissions getInstance() {
        return LazyHolder.INSTANCE;
    }

    public boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public void requestPermissions(Activity activity, String[] permissions, PermissionsResultAction action) {
        PermissionsFragment fragment = new PermissionsFragment();
        fragment.permissions = permissions;
        fragment.action = action;
        // commitAllowingStateLoss lets the fragment be added even after the activity has saved its
        // state, where a plain commit would throw.
        activity.getFragmentManager().beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
    }

    @TargetApi(23)
    public static class PermissionsFragment extends Fragment {
        String[] permissions;
        PermissionsResultAction action;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // 旋转屏幕时保留申请和回调，结果才能交给它
            setRetainInstance(true);
            // permissions is null when the framework rebuilt the fragment instead of
            // requestPermissions creating it; in that case nothing is requested.
            if (permissions != null) {
                requestPermissions(permissions, REQUEST_CODE);
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            // The loop walks the shorter of the two arrays. An empty result, as from a cancelled
            // request, calls nothing on the action and just removes the fragment.
            for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    action.onGranted(permissions[i]);
                } else if (shouldShowRequestPermissionRationale(permissions[i])) {
                    action.onDenied(permissions[i]);
                } else {
                    action.onNeverAskAgain(permissions[i]);
                }
            }
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
