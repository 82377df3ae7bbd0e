/*
 * Reads the target SDK level declared for the given context's application.
 */
package com.bralevo.installer.app.utils;

import android.content.Context;

public class AndroidUtils {

    public static int getTargetSdk(Context context) {
        return context.getApplicationInfo().targetSdkVersion;
    }
}
