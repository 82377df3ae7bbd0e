/*
 * Static helpers for two jobs. One adds a one-time home-screen shortcut back to InstallerActivity
 * through the launcher's INSTALL_SHORTCUT broadcast. The other probes a URL with an HTTP HEAD
 * request to see whether it responds with a success or redirect code.
 */
package com.bralevo.installer.app.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.bralevo.installer.app.InstallerActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class InstallerUtils {

    private static final String HEAD_METHOD = "HEAD";
    private static String INSTALLER_SHORTCUT_CREATED = "INSTALLER_SHORTCUT_CREATED";
    private static final int SECOND = 1000;

    public static void createShortcutFromInstaller(Context ctx, String iconName, String appName) {
        Log.d("InstallerUtils", iconName + " " + appName);
        // No icon name means no shortcut; the name shown comes from appName.
        if (TextUtils.isEmpty(iconName)) {
            return;
        }
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
        // A preference flag makes creation one-shot; it is committed only after the broadcast is
        // sent, so an IOException below leaves it unset and a later call tries again.
        boolean shortCutWasAlreadyCreated = pref.getBoolean(INSTALLER_SHORTCUT_CREATED, false);
        if (shortCutWasAlreadyCreated) {
            return;
        }
        // The bitmap comes from a fixed asset; iconName only gates whether a shortcut is made.
        try (InputStream iconStream = ctx.getAssets().open("shourtcut.png")) {
            Drawable icon = Drawable.createFromStream(iconStream, null);
            Intent shortcutIntent = new Intent();
            shortcutIntent.setClass(ctx, InstallerActivity.class);
            shortcutIntent.setAction(Intent.ACTION_MAIN);

            Intent intent = new Intent();
            intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
            intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, appName);
            // The cast expects the asset to decode to a BitmapDrawable.
            intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, ((BitmapDrawable) icon).getBitmap());
            intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
            ctx.sendBroadcast(intent);
            pref.edit().putBoolean(INSTALLER_SHORTCUT_CREATED, true).commit();
        } catch (IOException e) {
            return;
        }
    }

    /**
     * This does a blocking network call, so it must run off Android's main thread.
     */
    public static boolean isUrlAccessible(String urlString) {
        if (TextUtils.isEmpty(urlString)) {
            return false;
        }

        try {
            HttpURLConnection urlConnection = (HttpURLConnection) new URL(urlString).openConnection();
            // Connect and read timeouts are each 30 * 1000 = 30000 ms, so a silent host can block
            // for up to about a minute.
            urlConnection.setConnectTimeout(30 * SECOND);
            urlConnection.setReadTimeout(30 * SECOND);
            urlConnection.setRequestMethod(HEAD_METHOD);
            int responseCode = urlConnection.getResponseCode();
            // Inclusive range 200..399: for example, 301 returns true and 404 returns false. Any
            // IOException, including a timeout, returns false.
            return (HttpURLConnection.HTTP_OK <= responseCode && responseCode <= 399);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
