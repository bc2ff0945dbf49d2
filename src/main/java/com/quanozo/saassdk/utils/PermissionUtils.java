/*
 * The request passes from request() to PermissionActivity through the static pending field, so a
 * later request made before an answer replaces it. request() answers at once when every permission
 * is already granted. Otherwise the activity asks for the whole list and splits the user's answer
 * into granted and denied-forever lists.
 */
package com.quanozo.saassdk.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Process;

import com.quanozo.saassdk.SaasApp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Asks for runtime permissions: permission(permissions) makes the request, callback(callback)
 * sets its callback, request() runs it. Permissions not yet granted are asked of the user through
 * PermissionActivity.
 */
public class PermissionUtils {
    private static PermissionUtils pending;
    private final String[] permissions;
    /**
     * Must be set before request(), because both outcomes call it without a null check.
     */
    private FullCallback callback;

    private PermissionUtils(String... permissions) {
        this.permissions = permissions;
    }

    public static PermissionUtils permission(String... permissions) {
        return new PermissionUtils(permissions);
    }

    public PermissionUtils callback(FullCallback callback) {
        this.callback = callback;
        return this;
    }

    public void request() {
        Context context = SaasApp.getContext();
        List<String> granted = new ArrayList<>();
        for (String permission : permissions) {
            // Checked for this process's pid and uid through SaasApp's context, so
            // EllaReaderApi.init must already have run.
            if (context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED) {
                granted.add(permission);
            }
        }
        // An empty permission list counts as all granted and calls onGranted with an empty list.
        if (granted.size() == permissions.length) {
            callback.onGranted(granted);
            return;
        }
        pending = this;
        // FLAG_ACTIVITY_NEW_TASK is required because the application context is not an activity.
        context.startActivity(new Intent(context, PermissionActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public interface FullCallback {
        void onGranted(List<String> granted);

        void onDenied(List<String> granted, List<String> deniedForever);
    }

    /** Shows the system's permission request and reports the user's answer. */
    public static class PermissionActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (pending == null) {
                finish();
                return;
            }
            // Asks for the whole list, including permissions already held, which the system
            // reports back as granted.
            requestPermissions(pending.permissions, 1);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] names, int[] results) {
            PermissionUtils request = pending;
            // pending is cleared before the callback runs, so a request started from inside the
            // callback is kept.
            pending = null;
            List<String> granted = new ArrayList<>();
            List<String> deniedForever = new ArrayList<>();
            for (int i = 0; i < names.length; i++) {
                if (results[i] == PackageManager.PERMISSION_GRANTED) {
                    granted.add(names[i]);
                } else if (!shouldShowRequestPermissionRationale(names[i])) {
                    deniedForever.add(names[i]);
                }
            }
            if (request != null) {
                // Success needs every requested name among the granted ones. For a non-empty
                // request, an interrupted dialog with empty arrays therefore reports onDenied with
                // two empty lists.
                if (granted.containsAll(Arrays.asList(request.permissions))) {
                    request.callback.onGranted(granted);
                } else {
                    request.callback.onDenied(granted, deniedForever);
                }
            }
            finish();
        }
    }
}
