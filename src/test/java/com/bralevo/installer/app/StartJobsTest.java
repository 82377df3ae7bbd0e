/*
 * Robolectric tests of what the installer does when it starts: copying and branding from the
 * bundled config, the one-time shortcut broadcast, handing off to an installed client, the
 * storage-permission screen, exporting the config, the remove-record broadcast and the progress
 * dialog. Each test prepares device state first (granted permissions, mounted storage, installed
 * packages, canned replies) and only then calls AppHost.start, since the path the app takes is
 * decided at start. The UrlServer rule's responses map holds replies keyed by URL, and its
 * requests list is checked as "METHOD url" strings.
 */
package com.bralevo.installer.app;

import static com.bralevo.installer.app.AppHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralevo.installer.R;
import com.bralevo.installer.app.dialog.ProgressDialogFragment;
import com.bralevo.installer.app.utils.PermissionUtils;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.util.Arrays;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    @Rule
    public final UrlServer server = new UrlServer();

    /**
     * Counts the launcher install-shortcut broadcasts sent so far in this test; reading it before
     * and after a second start shows whether the shortcut is offered again.
     */
    private static long shortcutBroadcasts() {
        return shadowOf(app()).getBroadcastIntents().stream()
                .filter(i -> "com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())).count();
    }

    @Test
    public void firstStartCopiesConfigBroadcastsShortcutOnceAndShowsBranding() throws Exception {
        // Granting storage first keeps this start on the installer; without it the permissions
        // screen opens instead, as the permission tests below show.
        AppHost.grantStoragePermissions();
        Activity activity = AppHost.start();

        // Both sides are parsed and re-serialized, so whitespace and layout in the asset do not
        // affect the comparison.
        String bundled = AppHost.bundledConfig().toString();
        assertTrue(activity instanceof InstallerActivity);
        // FIRST_LAUNCH reads as true when absent, so false here proves the first start wrote it.
        assertFalse(AndroidApplication.PREF.getBoolean("FIRST_LAUNCH", true));
        assertEquals(new JSONObject(bundled).toString(), new JSONObject(AndroidApplication.PREF.getString("INSTALLER_CONFIG", "")).toString());
        assertTrue(new File(app().getFilesDir(), "config.json").exists());
        assertEquals(1, shortcutBroadcasts());

        assertEquals("Example", ((TextView) activity.findViewById(R.id.tv_licensee)).getText().toString());
        assertEquals("Welcome! Download the app to start playing.", ((TextView) activity.findViewById(R.id.tv_explanation)).getText().toString());
        // The cast to ColorDrawable requires the screen to set a plain color background from the
        // config, not an image.
        assertEquals(0xFF0D47A1, ((ColorDrawable) activity.findViewById(R.id.background).getBackground()).getColor());
        assertEquals(0xFFFFFFFF, ((TextView) activity.findViewById(R.id.tv_licensee)).getCurrentTextColor());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_start_screen).getVisibility());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // A second start in the same test must leave the broadcast count at 1.
        AppHost.start();
        assertEquals(1, shortcutBroadcasts());
    }

    @Test
    public void iconIsLoadedFromConfigUrl() throws Exception {
        // The icon URL is swapped into the config before start, and its reply body is a bundled
        // PNG asset, so the response decodes as a real image.
        JSONObject config = AppHost.bundledConfig();
        config.getJSONObject("data").put("installerIcon", "http://cdn.example.com/icon.png");
        AppHost.useConfig(config);
        server.responses.put("http://cdn.example.com/icon.png", new MockResponse().setHeader("Content-Type", "image/png")
                .setBody(new Buffer().readFrom(app().getAssets().open("shourtcut.png"))));
        AppHost.grantStoragePermissions();
        Activity activity = AppHost.start();

        ImageView icon = activity.findViewById(R.id.iv_installer_icon);
        // The icon arrives asynchronously, so the test waits for a drawable instead of checking
        // right after start.
        AppHost.await(() -> icon.getDrawable() != null);
        assertTrue(server.requests.contains("GET http://cdn.example.com/icon.png"));
    }

    /**
     * Package name under which the tests install the client that the installer hands off to.
     */
    private static final String CLIENT = "com.example.client";

    /**
     * Registers a package with only a name and version code in the shadow PackageManager; calling
     * it again with a higher code stands for an upgrade of the client.
     */
    private static void installClient(int versionCode) {
        PackageInfo client = new PackageInfo();
        client.packageName = CLIENT;
        client.versionCode = versionCode;
        client.applicationInfo = new ApplicationInfo();
        client.applicationInfo.packageName = CLIENT;
        shadowOf(app().getPackageManager()).installPackage(client);
    }

    /**
     * The exported config at the root of external storage: written by a start with mounted
     * storage, removed by a hand-off or by the remove-record broadcast.
     */
    private static File externalConfig() {
        return new File(Environment.getExternalStorageDirectory(), "config.json");
    }

    /**
     * getNextStartedActivity consumes the recorded intent, so this check can be made once per
     * start. The client's splash screen must receive a configJson extra whose domainsList is
     * semicolon-separated, and the installer must finish itself.
     */
    private static void assertClientStartedWithConfig(Activity installer) throws Exception {
        Intent started = shadowOf(installer).getNextStartedActivity();
        assertEquals(new ComponentName(CLIENT, "com.bralevo.unified.splashscreen.SplashScreenActivity"), started.getComponent());
        JSONObject config = new JSONObject(started.getStringExtra("configJson"));
        assertEquals(CLIENT, config.getString("packageName"));
        assertEquals("example.net;example.org", config.getJSONObject("data").getString("domainsList"));
        assertTrue(installer.isFinishing());
    }

    @Test
    public void installedSupportedClientIsStartedWithConfigAndExternalConfigRemoved() throws Exception {
        // Mounting lets the test plant a config file that the hand-off must remove.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(externalConfig().createNewFile());
        // One above SUPPORTED_FROM_VERSION: the client is started at once, and no storage
        // permission is granted in this test.
        installClient(Model.SUPPORTED_FROM_VERSION + 1);
        Activity activity = AppHost.start();

        assertClientStartedWithConfig(activity);
        assertFalse(externalConfig().exists());
    }

    @Test
    public void clientIsStartedOnResumeOnceItsVersionIsSupported() throws Exception {
        // One below the threshold: the installer stays open and starts nothing.
        installClient(Model.SUPPORTED_FROM_VERSION - 1);
        AppHost.grantStoragePermissions();
        Activity activity = AppHost.start();
        // peek leaves the queue untouched; null means no activity was started.
        assertNull(shadowOf(activity).peekNextStartedActivity());
        assertFalse(activity.isFinishing());

        // Exactly SUPPORTED_FROM_VERSION is accepted, so the threshold is inclusive.
        installClient(Model.SUPPORTED_FROM_VERSION);
        // Pause then resume reruns the version check on the same activity without a new start.
        AppHost.controller.pause().resume();
        assertClientStartedWithConfig(activity);
    }

    /**
     * The two storage permissions, in the order the permissions screen requests them and the
     * results arrays below answer them.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Test
    public void withoutPermissionsTheBrandedPermissionsScreenRequestsThemAndGrantedReturnsToInstaller() throws Exception {
        // Nothing granted, so the start lands on PermissionsActivity, branded from the same
        // config.
        Activity activity = AppHost.start();

        assertTrue(activity instanceof PermissionsActivity);
        assertEquals("example", ((TextView) activity.findViewById(R.id.tv_licensee)).getText().toString());
        assertEquals(0xFF0D47A1, ((ColorDrawable) activity.findViewById(R.id.background).getBackground()).getColor());
        // Compared as lists, so both the set of permissions and their order are checked.
        assertEquals(Arrays.asList(STORAGE), Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));

        // The shadow grants are set before the callback is fed, so any recheck of the real grant
        // state agrees with the results array.
        AppHost.grantStoragePermissions();
        activity.onRequestPermissionsResult(PermissionUtils.PERMISSIONS_REQUEST_CODE, STORAGE,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // follow is given the permissions screen and must yield the installer that it started,
        // with its start screen up.
        Activity installer = AppHost.follow(activity);
        assertTrue(installer instanceof InstallerActivity);
        assertEquals(View.VISIBLE, installer.findViewById(R.id.rl_start_screen).getVisibility());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deniedPermissionsShowTheSettingsButtonAndALaterStartShowsThemAtOnce() throws Exception {
        Activity activity = AppHost.start();
        // Both permissions denied: the explanation text must appear.
        activity.onRequestPermissionsResult(PermissionUtils.PERMISSIONS_REQUEST_CODE, STORAGE,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(View.VISIBLE, activity.findViewById(R.id.permissions_tv).getVisibility());

        // The settings button opens this app's details page, addressed by a package Uri built from
        // the app's own package name.
        activity.findViewById(R.id.settings_button).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.fromParts("package", app().getPackageName(), null), settings.getData());

        // A later start after a denial shows the settings button at once and sends no new request,
        // so the denial is remembered across starts.
        Activity later = AppHost.start();
        assertTrue(later instanceof PermissionsActivity);
        assertEquals(View.VISIBLE, later.findViewById(R.id.settings_button).getVisibility());
        assertNull(shadowOf(later).getLastRequestedPermission());
    }

    @Test
    public void anInterruptedPermissionsRequestCountsAsDenied() {
        // Empty permission and result arrays, as delivered when the request is interrupted, must
        // give false rather than counting as all granted.
        assertFalse(PermissionUtils.onRequestPermissionsResult(PermissionUtils.PERMISSIONS_REQUEST_CODE, new String[0], new int[0]));
    }

    @Test
    public void configIsExportedToExternalStorageAndAsAMediaStoreRecordOfTheClient() throws Exception {
        // Mounted storage plus granted permissions let the start export the config both as a file
        // and as a MediaStore record.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppHost.grantStoragePermissions();
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        ShadowContentResolver resolver = shadowOf(app().getContentResolver());
        // Writes to the images row with id 1, the first row inserted in this test, are captured
        // into the buffer; this must be registered before start.
        resolver.registerOutputStream(Uri.parse(Model.getImagesContentUri() + "/1"), record);
        AppHost.start();

        String exported = new String(Files.readAllBytes(externalConfig().toPath()), StandardCharsets.UTF_8);
        // The exported file carries domainsList joined by semicolons, checked on the parsed JSON.
        assertEquals("example.net;example.org", new JSONObject(exported).getJSONObject("data").getString("domainsList"));
        // Before inserting, the export deletes with two arguments: the record name followed by a %
        // pattern character, and this app's package name. The inserted display name is that record
        // name without the %.
        assertEquals(Arrays.asList(CLIENT + "_installer_config_json%", app().getPackageName()),
                Arrays.asList(resolver.getDeleteStatements().get(0).getSelectionArgs()));
        assertEquals(CLIENT + "_installer_config_json",
                resolver.getInsertStatements().get(0).getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        // The MediaStore record must hold exactly the same text as the exported file.
        assertEquals(exported, record.toString("UTF-8"));
    }

    @Test
    public void removeRecordBroadcastDeletesTheClientsConfigAndClosesTheInstaller() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppHost.grantStoragePermissions();
        // The file must exist before the broadcast, otherwise its absence afterwards would prove
        // nothing.
        Activity installer = AppHost.start();
        assertTrue(externalConfig().exists());
        // Deletes already issued during start are counted so that only the broadcast's own delete
        // is checked.
        int deletes = shadowOf(app().getContentResolver()).getDeleteStatements().size();

        SecurityManager securityManager = System.getSecurityManager();
        // Set when the refused exit surfaces as a SecurityException from the broadcast dispatch.
        boolean exited = false;
        // CloseAppReceiver ends the process: the exit is refused here so that the test JVM goes on
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit");
            }

            // An empty checkPermission lets every other guarded operation through, so only the
            // exit is refused while this manager is installed.
            @Override
            public void checkPermission(Permission permission) {
            }
        });
        try {
            // An explicit component targets RemoveRecordReceiver directly, with the client's
            // package in extra_package.
            app().sendBroadcast(new Intent().setComponent(new ComponentName(app(), RemoveRecordReceiver.class))
                    .putExtra("extra_package", CLIENT));
            AppHost.idle();
        } catch (SecurityException e) {
            exited = true;
        } finally {
            // The previous manager is restored even when an assertion or exception escapes, so
            // later tests run without the exit block.
            System.setSecurityManager(securityManager);
        }

        assertFalse(externalConfig().exists());
        List<ShadowContentResolver.DeleteStatement> deleteStatements = shadowOf(app().getContentResolver()).getDeleteStatements();
        assertEquals(deletes + 1, deleteStatements.size());
        // The broadcast's delete uses the same record-name pattern as the export's delete.
        assertEquals(CLIENT + "_installer_config_json%", deleteStatements.get(deletes).getSelectionArgs()[0]);
        // The installer must close and the receiver must also have tried to end the process.
        assertTrue(installer.isFinishing());
        assertTrue(exited);
    }

    @Test
    public void progressDialogBlocksWithItsMessageBackFinishesTheActivityAndHideDismissesIt() throws Exception {
        AppHost.grantStoragePermissions();
        Activity activity = AppHost.start();
        // The fragment is built by hand with a message argument, as a caller would build it.
        ProgressDialogFragment fragment = new ProgressDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putString("message", "Preparing");
        fragment.setArguments(arguments);
        // The tag joins a fixed prefix with the class name; hide is later given only the fragment
        // manager.
        fragment.show(activity.getFragmentManager(), "DIALOG_TAGProgressDialogFragment");
        // Fragment transactions commit asynchronously, so the looper is idled before the dialog is
        // read.
        AppHost.idle();

        ProgressDialog dialog = (ProgressDialog) fragment.getDialog();
        assertTrue(dialog.isShowing());
        // Not cancelable, yet the back key still has an effect: it finishes the whole activity
        // instead of only closing the dialog.
        assertFalse(fragment.isCancelable());
        assertEquals("Preparing", shadowOf(dialog).getMessage().toString());

        // Only the key-up event of back is sent, and that alone must finish the activity.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());

        // hide also goes through a fragment transaction, hence the idle before checking the
        // dialog.
        ProgressDialogFragment.hide(activity.getFragmentManager());
        AppHost.idle();
        assertFalse(dialog.isShowing());
    }
}
