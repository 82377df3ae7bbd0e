package com.bralevo.installer.app.navigation;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class Navigator {

    /**
     * Hands the downloaded APK's file Uri to the system package installer.
     */
    public static void navigateToInstall(Activity activity, String installUri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(installUri), "application/vnd.android.package-archive");
        // The package installer is started in a task of its own, apart from the calling activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }
}
