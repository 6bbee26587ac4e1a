// Stand-in for XXPermissions (not served by any registry here): only the members this app calls.
// MANAGE_EXTERNAL_STORAGE is asked on the system's all-files-access screen, the others as runtime
// permissions; when the activity resumes after that, the callback hears how they then stand.
package com.hjq.permissions;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

public final class XXPermissions {
    private static final int REQUEST_CODE = 0x5850;

    private final Activity activity;
    private final List<String> permissions = new ArrayList<>();

    private XXPermissions(Activity activity) {
        this.activity = activity;
    }

    public static XXPermissions with(Activity activity) {
        return new XXPermissions(activity);
    }

    public static boolean isGranted(Context context, String permission) {
        if (Permission.MANAGE_EXTERNAL_STORAGE.equals(permission)) {
            return Environment.isExternalStorageManager();
        }
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public XXPermissions permission(String permission) {
        permissions.add(permission);
        return this;
    }

    public void request(OnPermissionCallback callback) {
        List<String> denied = denied();
        if (denied.isEmpty()) {
            callback.onGranted(new ArrayList<>(permissions), true);
            return;
        }
        activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            private boolean paused = false;

            @Override
            public void onActivityPaused(Activity a) {
                paused |= a == activity;
            }

            @Override
            public void onActivityResumed(Activity a) {
                if (a != activity || !paused) {
                    return;
                }
                activity.getApplication().unregisterActivityLifecycleCallbacks(this);
                List<String> stillDenied = denied();
                List<String> granted = new ArrayList<>(permissions);
                granted.removeAll(stillDenied);
                if (!granted.isEmpty()) {
                    callback.onGranted(granted, stillDenied.isEmpty());
                }
                if (!stillDenied.isEmpty()) {
                    // In this stub never is always false, unlike XXPermissions, which sets it when
                    // a permission was denied for good and the user will not be asked again.
                    callback.onDenied(stillDenied, false);
                }
            }

            @Override public void onActivityCreated(Activity a, Bundle b) { }
            @Override public void onActivityStarted(Activity a) { }
            @Override public void onActivityStopped(Activity a) { }
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            @Override public void onActivityDestroyed(Activity a) { }
        });
        List<String> runtime = new ArrayList<>(denied);
        if (runtime.remove(Permission.MANAGE_EXTERNAL_STORAGE)) {
            activity.startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:" + activity.getPackageName())));
        }
        if (!runtime.isEmpty()) {
            activity.requestPermissions(runtime.toArray(new String[0]), REQUEST_CODE);
        }
    }

    private List<String> denied() {
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (!isGranted(activity, permission)) {
                denied.add(permission);
            }
        }
        return denied;
    }
}
