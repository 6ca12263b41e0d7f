// Stand-in for the HiPermission library (me.weyye.hipermission): asks for runtime permissions (no dialog of its own).
package me.weyye.hipermission;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * The permissions not yet granted are requested through the Android API by a fragment without a view
 * added to the (Fragment)Activity. Then each asked permission gets onGuarantee or onDeny (with its
 * position in the list), and at the end onFinish when all are granted, else onClose.
 */
public class HiPermission {

    private static final String FRAGMENT_TAG = "hipermission";
    private static final int REQUEST_CODE = 0x4850;

    private final Context context;
    private List<PermissonItem> items = new ArrayList<>();

    private HiPermission(Context context) {
        this.context = context;
    }

    public static HiPermission create(Context context) {
        return new HiPermission(context);
    }

    public HiPermission permissions(List<PermissonItem> permissonItems) {
        items = new ArrayList<>(permissonItems);
        return this;
    }

    public void checkMutiPermission(PermissionCallback callback) {
        List<PermissonItem> missing = new ArrayList<>();
        for (PermissonItem item : items) {
            if (ContextCompat.checkSelfPermission(context, item.permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(item);
            }
        }
        if (missing.isEmpty()) {
            callback.onFinish();
        } else if (context instanceof FragmentActivity) {
            RequestFragment fragment = new RequestFragment();
            fragment.items = items;
            fragment.missing = missing;
            fragment.callback = callback;
            ((FragmentActivity) context).getSupportFragmentManager().beginTransaction()
                    .add(fragment, FRAGMENT_TAG).commitNowAllowingStateLoss();
        } else {
            // Without an activity nothing can be asked: the missing ones are denied.
            for (PermissonItem item : missing) {
                callback.onDeny(item.permission, items.indexOf(item));
            }
            callback.onClose();
        }
    }

    /**
     * Requests the missing permissions once and reports the result.
     */
    public static class RequestFragment extends Fragment {

        List<PermissonItem> items;
        List<PermissonItem> missing;
        PermissionCallback callback;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (missing == null) {
                // recreated by the system: the request belonged to the old activity
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
                return;
            }
            String[] permissions = new String[missing.size()];
            for (int i = 0; i < permissions.length; i++) {
                permissions[i] = missing.get(i).permission;
            }
            requestPermissions(permissions, REQUEST_CODE);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            if (requestCode != REQUEST_CODE || callback == null) {
                return;
            }
            boolean allGranted = true;
            for (PermissonItem item : missing) {
                boolean granted = false;
                for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
                    if (item.permission.equals(permissions[i])) {
                        granted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                    }
                }
                if (granted) {
                    callback.onGuarantee(item.permission, items.indexOf(item));
                } else {
                    allGranted = false;
                    callback.onDeny(item.permission, items.indexOf(item));
                }
            }
            PermissionCallback done = callback;
            callback = null;
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            if (allGranted) {
                done.onFinish();
            } else {
                done.onClose();
            }
        }
    }
}
