/*
 * Publishes the running Application, its default SharedPreferences and the system DownloadManager
 * as static fields set in onCreate. All three stay null until the system has created the
 * application, so any reader must run after that.
 */
package com.bralevo.installer.app;

import android.app.Application;
import android.app.DownloadManager;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The application: holds the context, preferences and DownloadManager that every Model uses.
 */
public class AndroidApplication extends Application {

    public static AndroidApplication INSTANCE;
    public static SharedPreferences PREF;
    public static DownloadManager DOWNLOAD_MANAGER;

    @Override
    public void onCreate() {
        super.onCreate();
        INSTANCE = this;
        PREF = PreferenceManager.getDefaultSharedPreferences(this);
        DOWNLOAD_MANAGER = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
    }
}
