package com.bralevo.installer.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;

import com.bralevo.installer.app.utils.InputStreamUtils;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Does under Robolectric what Android does when a user starts the app from the launcher: creates the
 * manifest's content providers, starts the launcher activity and the activities of this app that
 * it starts in turn.
 */
final class AppHost {

    private AppHost() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void grantStoragePermissions() {
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** The bundled config.json. */
    static JSONObject bundledConfig() throws Exception {
        return new JSONObject(InputStreamUtils.convertStreamToString(app().getAssets().open("config.json")));
    }

    /** Stores a config as the first start does, so that the app uses it instead of the bundled one. */
    static void useConfig(JSONObject config) {
        // commit() writes synchronously, so the values are in place before start() reads them.
        AndroidApplication.PREF.edit().putBoolean("FIRST_LAUNCH", false).putString("INSTALLER_CONFIG", config.toString()).commit();
    }

    /** The controller of the activity that start() or follow() returned last. */
    static ActivityController<? extends Activity> controller;

    /** Starts the app from its launcher intent and returns the activity the user ends up on. */
    static Activity start() throws Exception {
        // Providers are created before the launcher activity, as Android does at process start.
        // Code that resolves their authorities needs them to exist.
        for (ProviderInfo provider : app().getPackageManager()
                .getPackageInfo(app().getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
        }
        return launch(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
    }

    private static Activity launch(Intent intent) throws Exception {
        // The class is loaded by name, so follow() only passes intents whose component is in this
        // app's package.
        controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        // setup() drives create, start, resume and makes the window visible. follow() then chains
        // on to any activity that this one starts.
        return follow(controller.setup().get());
    }

    /** Starts the activity of this app that the given one started, if any, and returns the last. */
    static Activity follow(Activity activity) throws Exception {
        // The start of the next activity may be posted to the looper, so the looper runs before
        // the peek.
        idle();
        Intent next = shadowOf(activity).peekNextStartedActivity();
        // Intents for other packages, such as the settings app, the package installer or the
        // client, stay queued for the test to inspect.
        if (next == null || next.getComponent() == null
                || !app().getPackageName().equals(next.getComponent().getPackageName())) {
            return activity;
        }
        // getNextStartedActivity consumes the intent that peek left in place. The recursion
        // follows a chain of redirects to its end.
        return launch(shadowOf(activity).getNextStartedActivity());
    }

    /** Runs the main looper's pending work, animations included. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Runs the main looper until the condition holds, while the app's background threads work. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // The limit is 10 s of wall-clock time, because background threads run in real time while
        // the looper runs on paused time.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Sleeping lets background threads make progress, and idle() then runs what they
            // posted to the main thread.
            Thread.sleep(20);
            idle();
        }
    }
}
