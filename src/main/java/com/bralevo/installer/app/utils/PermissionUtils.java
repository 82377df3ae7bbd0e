/*
 * Manages the runtime grant of the two external-storage permissions. A shared-preference flag
 * records whether the user has been asked before, so a denial marked "never ask again" can be told
 * apart from the first request. requestPermissions launches the system dialog and sets that flag.
 * canRequestPermissions combines the flag with the caller's rationale state.
 * onRequestPermissionsResult turns the system's answer into one boolean.
 */
package com.bralevo.installer.app.utils;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.Arrays;

public class PermissionUtils {

    /**
     * Request code passed to the system dialog.
     */
    public static final int PERMISSIONS_REQUEST_CODE = 512;
    private static final String[] permissionsArray = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    private static String USER_ASKED_PERMISSIONS_BEFORE = "userAskedPermissionsBefore";
    private static String SHARED_PREFERENCES = "WebviewPermissionHandlerSharedPreferences";

    public static boolean arePermissionsGranted(Activity activity) {
        // Runtime permissions start at API 23 (M); below that, install-time grants mean the answer
        // is always true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Log.d("Permissions", "arePermissionsGranted " + true);
            return true;
        }
        for (int i = 0; i < permissionsArray.length; i++) {
            // Stops at the first denied permission, so a single denial gives false.
            if (ContextCompat.checkSelfPermission(activity, permissionsArray[i]) != PERMISSION_GRANTED) {
                Log.d("Permissions", "arePermissionsGranted " + false);
                return false;
            }
        }
        Log.d("Permissions", "arePermissionsGranted " + true);
        return true;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private static boolean isNeverAskAgainPermission(Activity activity) {
        boolean userAskedPermissionsBefore = activity.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE).getBoolean(USER_ASKED_PERMISSIONS_BEFORE, false);
        // Before the first request, shouldShowRequestPermissionRationale also returns false, so
        // without this flag a first-time user would look like a "never ask again" case.
        if (!userAskedPermissionsBefore) {
            Log.d("Permissions", "isNeverAskAgainPermission " + false);
            return false;
        }
        for (int i = 0; i < permissionsArray.length; i++) {
            // After an earlier request, a permission with no rationale to show is treated as
            // permanently denied; one such permission is enough.
            if (!activity.shouldShowRequestPermissionRationale(permissionsArray[i])) {
                Log.d("Permissions", "isNeverAskAgainPermission " + true);
                return true;
            }
        }
        Log.d("Permissions", "isNeverAskAgainPermission " + false);
        return false;
    }


    public static boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean requestStatus = false;
        // A null or empty array (the system can deliver empty ones when a request is interrupted)
        // counts as not granted.
        if (permissions == null || permissions.length <= 0 || grantResults == null || grantResults.length <= 0) {
            return requestStatus;
        }
        requestStatus = true;
        // Grant results are checked by the index of this class's list only when every returned
        // permission is in that list; otherwise the result stays true.
        if (Arrays.asList(permissionsArray).containsAll(Arrays.asList(permissions))) {
            for (int i = 0; i < permissionsArray.length; i++) {
                if (grantResults[i] != PERMISSION_GRANTED) {
                    requestStatus = false;
                    break;
                }
            }
        }
        return requestStatus;
    }

    public static boolean canRequestPermissions(Activity activity, boolean shouldShowRationale) {
        // True only when nothing is permanently denied and the caller has no rationale to show
        // first.
        return !isNeverAskAgainPermission(activity) && !shouldShowRationale;
    }

    public static void requestPermissions(Activity activity) {
        ActivityCompat.requestPermissions(activity, permissionsArray, PERMISSIONS_REQUEST_CODE);
        // commit writes the flag synchronously, so isNeverAskAgainPermission sees it on the next
        // check.
        activity.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean(USER_ASKED_PERMISSIONS_BEFORE, true).commit();
    }
}
