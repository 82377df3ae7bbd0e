/*
 * Handles a broadcast carrying a package name in extra_package: it deletes that package's config
 * from external storage, then broadcasts CLOSE_APP_ACTION.
 */
package com.bralevo.installer.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class RemoveRecordReceiver extends BroadcastReceiver {

    public static final String CLOSE_APP_ACTION = "com.bralevo.CLOSE_APP";
    private static final String EXTRA_PACKAGE = "extra_package";

    @Override
    public void onReceive(Context context, Intent intent) {
        String packageName = intent.getStringExtra(EXTRA_PACKAGE);
        Log.d("Installer", "Receive Broadcast from app: " + packageName);
        Model.deleteConfigFromExternalStorage(context, packageName);
        Intent newIntent = new Intent(CLOSE_APP_ACTION);
        // Limits delivery of the close broadcast to receivers inside this app's own package.
        newIntent.setPackage(context.getPackageName());
        Log.d("Installer", "Receive Broadcast from app package: " + intent.getPackage());
        context.sendBroadcast(newIntent);
    }
}
