package com.ralbevex.permission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.ralbevex.permission.annotation.OnMPermissionDenied;
import com.ralbevex.permission.annotation.OnMPermissionGranted;
import com.ralbevex.permission.annotation.OnMPermissionNeverAskAgain;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Requests runtime permissions for an activity and routes the outcome to the activity's method
 * annotated with the request code: @OnMPermissionGranted when all are granted,
 * @OnMPermissionNeverAskAgain when one is denied for good (falling back to @OnMPermissionDenied
 * if the activity has none), @OnMPermissionDenied otherwise.
 */
public class MPermission {

    private final Activity activity;
    private int requestCode;
    private String[] permissions;

    private MPermission(Activity activity) {
        this.activity = activity;
    }

    public static MPermission with(Activity activity) {
        return new MPermission(activity);
    }

    public MPermission addRequestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    public MPermission permissions(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    /**
     * Asks only for those not yet granted; with none left (or before Android 6) the granted
     * method is called at once.
     */
    public void request() {
        List<String> denied = getDeniedPermissions(activity, permissions);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || denied.isEmpty()) {
            invoke(activity, OnMPermissionGranted.class, requestCode);
            return;
        }
        ActivityCompat.requestPermissions(activity, denied.toArray(new String[0]), requestCode);
    }

    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        List<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied.add(permissions[i]);
            }
        }
        if (denied.isEmpty()) {
            invoke(activity, OnMPermissionGranted.class, requestCode);
            return;
        }
        String[] deniedArray = denied.toArray(new String[0]);
        if (!getNeverAskAgainPermissions(activity, deniedArray).isEmpty()
                && invoke(activity, OnMPermissionNeverAskAgain.class, requestCode)) {
            return;
        }
        invoke(activity, OnMPermissionDenied.class, requestCode);
    }

    public static List<String> getDeniedPermissions(Activity activity, String[] permissions) {
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        return denied;
    }

    /**
     * Denied ones the system will still ask for again.
     */
    public static List<String> getDeniedPermissionsWithoutNeverAskAgain(Activity activity, String[] permissions) {
        List<String> denied = getDeniedPermissions(activity, permissions);
        denied.removeAll(getNeverAskAgainPermissions(activity, permissions));
        return denied;
    }

    /**
     * Denied ones for which the system shows no rationale, which after a request means the user
     * chose never to be asked again.
     */
    public static List<String> getNeverAskAgainPermissions(Activity activity, String[] permissions) {
        List<String> neverAsk = new ArrayList<>();
        for (String permission : getDeniedPermissions(activity, permissions)) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                neverAsk.add(permission);
            }
        }
        return neverAsk;
    }

    /**
     * Calls the method carrying the annotation with this request code; false if there is none.
     */
    private static boolean invoke(Activity activity, Class<? extends Annotation> annotation, int requestCode) {
        for (Class<?> clazz = activity.getClass(); clazz != null && clazz != Activity.class; clazz = clazz.getSuperclass()) {
            for (Method method : clazz.getDeclaredMethods()) {
                if (method.isAnnotationPresent(annotation) && requestCode == codeOf(method, annotation)) {
                    try {
                        method.setAccessible(true);
                        method.invoke(activity);
                        return true;
                    } catch (Exception e) {
                        throw new RuntimeException("invoke " + method.getName() + " failed", e);
                    }
                }
            }
        }
        return false;
    }

    private static int codeOf(Method method, Class<? extends Annotation> annotation) {
        if (annotation == OnMPermissionGranted.class) {
            return method.getAnnotation(OnMPermissionGranted.class).value();
        } else if (annotation == OnMPermissionDenied.class) {
            return method.getAnnotation(OnMPermissionDenied.class).value();
        }
        return method.getAnnotation(OnMPermissionNeverAskAgain.class).value();
    }
}
