/*
 * Robolectric tests of the update path: reading the update info, enqueuing the APK with
 * DownloadManager, resuming a stored download across starts, checking its size, installing through
 * a content Uri, the support page, the error dialog and the offline case. Each test points
 * updateURL at an address answered by the UrlServer rule, starts with storage granted, then drives
 * clicks or broadcasts and waits with AppHost.await wherever the result arrives later. Download
 * state lives in the shadow DownloadManager and in the APK_ENQUEUE_ID, UPDATE_FILE_URL and
 * UPDATE_FILE_SIZE preferences, which storedDownload fills in as an earlier run would.
 */
package com.bralevo.installer.app;

import static com.bralevo.installer.app.AppHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.bralevo.installer.R;
import com.bralevo.installer.app.support.FragmentSupport;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import okhttp3.mockwebserver.MockResponse;

@RunWith(RobolectricTestRunner.class)
public class UpdateJobsTest {

    /**
     * APK address that the update info points to and that the enqueued request must carry.
     */
    private static final String APK = "http://cdn.example.com/client.apk";

    @Rule
    public final UrlServer server = new UrlServer();

    /**
     * Shadow of the application's DownloadManager, where the enqueued requests and their ids are
     * kept.
     */
    private static ShadowDownloadManager downloads() {
        return shadowOf(AndroidApplication.DOWNLOAD_MANAGER);
    }

    /**
     * Shadow of the request with this id, giving the test access to its status, sizes, Uri and
     * destination.
     */
    private static ShadowDownloadManager.ShadowRequest download(long id) {
        return Shadow.extract(downloads().getRequest(id));
    }

    /**
     * GONE and INVISIBLE both count as not shown.
     */
    private static boolean shown(Activity activity, int screen) {
        return activity.findViewById(screen).getVisibility() == View.VISIBLE;
    }

    /**
     * Matches only a dialog that is still showing and carries the update-error message, so the
     * network dialog or a dismissed error dialog does not count.
     */
    private static boolean errorDialogShown(Activity activity) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing()
                && activity.getString(R.string.error_processing_updates).equals(shadowOf(dialog).getMessage().toString());
    }

    /** Starts the app with storage permissions and a config whose update server is the given URL. */
    private static Activity start(String updateUrl) throws Exception {
        // put returns the same JSONObject, so the edited bundled config goes straight into start.
        return start(AppHost.bundledConfig().put("updateURL", updateUrl));
    }

    /**
     * Config and grants are set before start so that the first screen already uses them.
     */
    private static Activity start(JSONObject config) throws Exception {
        AppHost.useConfig(config);
        AppHost.grantStoragePermissions();
        return AppHost.start();
    }

    /**
     * Serves a minimal update info with the APK address and its expected size in bytes; size 4
     * pairs with the 4-byte files written below.
     */
    private void serveUpdateInfo(String url, String apkUrl, long size) {
        server.responses.put(url, new MockResponse().setBody("{\"downloadUrl\": \"" + apkUrl + "\", \"size\": " + size + "}"));
    }

    @Test
    public void downloadReadsTheUpdateInfoAndEnqueuesTheApk() throws Exception {
        // The update URL here has no trailing slash, yet the info is fetched from it with a slash
        // and the file name from the bundled config's updateConfigFile appended.
        serveUpdateInfo("http://updates.example.com/client/client_update.json", APK, 4);
        // The APK address must answer too; without it the error dialog appears and nothing is
        // enqueued, as the error test shows.
        server.responses.put(APK, new MockResponse());
        Activity activity = start("http://updates.example.com/client");

        activity.findViewById(R.id.btn_download).performClick();
        // Right after the click the checking screen is up, before any reply has been handled.
        assertTrue(shown(activity, R.id.rl_checking_for_updates));
        // Waits until exactly one request is enqueued, then idles so the switch to the loading
        // screen has run before it is checked.
        AppHost.await(() -> downloads().getRequestCount() == 1);
        AppHost.idle();

        assertTrue(shown(activity, R.id.rl_loading_screen));
        // The enqueue id, APK address and size are stored in preferences; a later start reads them
        // back to resume the download, as the stored-download tests rely on.
        assertEquals(APK, download(AndroidApplication.PREF.getLong("APK_ENQUEUE_ID", -1)).getUri().toString());
        assertEquals(APK, AndroidApplication.PREF.getString("UPDATE_FILE_URL", ""));
        assertEquals(4, AndroidApplication.PREF.getLong("UPDATE_FILE_SIZE", -1));
    }

    @Test
    public void whenTheMainHostFailsTheFallbackDomainsAndTheirPrefixedFormsAreTried() throws Exception {
        // Only the last of the five info addresses tried answers, and the info names the APK on
        // the failing main host.
        serveUpdateInfo("http://m.example.org/client/update.json", "http://m.updates.example.com/client.apk", 4);
        server.responses.put("http://m.example.org/client.apk", new MockResponse());
        // without a name in the config, the update info file is the string resource's
        JSONObject config = AppHost.bundledConfig().put("updateURL", "http://m.updates.example.com/client/");
        config.remove("updateConfigFile");
        Activity activity = start(config);

        activity.findViewById(R.id.btn_download).performClick();
        AppHost.await(() -> downloads().getRequestCount() == 1);

        // The enqueued APK keeps the path from the info but takes the host whose info request
        // succeeded.
        assertEquals("http://m.example.org/client.apk", download(AndroidApplication.PREF.getLong("APK_ENQUEUE_ID", -1)).getUri().toString());
        // Order of attempts: the main host, then each fallback domain in config order, then the
        // same domains with an m. prefix. Only the first five requests are compared.
        assertEquals(Arrays.asList("GET http://m.updates.example.com/client/update.json", "GET http://example.net/client/update.json",
                "GET http://example.org/client/update.json", "GET http://m.example.net/client/update.json",
                "GET http://m.example.org/client/update.json"), server.requests.subList(0, 5));
    }

    @Test
    public void noUpdateInfoOrNoReachableApkShowsTheErrorDialog() throws Exception {
        // Nothing is served, so the info request fails and the error dialog must appear.
        Activity activity = start("http://updates.example.com/client/");
        activity.findViewById(R.id.btn_download).performClick();
        AppHost.await(() -> errorDialogShown(activity));
        // Dismissed so that the next wait needs a newly shown dialog rather than matching this
        // one.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // The info now answers but the APK address has no reply, which must also end in the error
        // dialog with no download enqueued.
        serveUpdateInfo("http://updates.example.com/client/client_update.json", APK, 4);
        activity.findViewById(R.id.btn_download).performClick();
        AppHost.await(() -> errorDialogShown(activity));
        assertEquals(0, downloads().getRequestCount());
    }

    /** A download that an earlier start enqueued, with the update info that it stored. */
    private static ShadowDownloadManager.ShadowRequest storedDownload(int status) {
        // Enqueues directly on DownloadManager into the app's external files directory as
        // Client.apk, then writes the preferences a real enqueue leaves, with
        // UPDATE_INFO_DOWNLOADED set. commit is synchronous, so the values are stored before the
        // app starts reading them.
        long id = AndroidApplication.DOWNLOAD_MANAGER.enqueue(new DownloadManager.Request(Uri.parse(APK))
                .setDestinationInExternalFilesDir(app(), null, "Client.apk"));
        AndroidApplication.PREF.edit().putLong("APK_ENQUEUE_ID", id).putString("UPDATE_FILE_URL", APK)
                .putLong("UPDATE_FILE_SIZE", 4).putBoolean("UPDATE_INFO_DOWNLOADED", true).commit();
        // Status is set on the shadow request, because the shadow DownloadManager performs no real
        // transfer.
        download(id).setStatus(status);
        return download(id);
    }

    /** Does DownloadManager's part: the file at the download's local Uri. */
    private static File downloaded(ShadowDownloadManager.ShadowRequest request, int bytes) throws Exception {
        // The file goes where the request's destination Uri points, with parent directories
        // created first.
        File file = new File(request.getDestination().getPath());
        file.getParentFile().mkdirs();
        // The content is zero bytes; only the length matters, compared with the stored size of 4.
        Files.write(file.toPath(), new byte[bytes]);
        return file;
    }

    @Test
    public void aRunningDownloadShowsTheLoadingScreenAndTheBarFollowsItsBytes() throws Exception {
        // Running with 50 of 200 bytes: the bar should read 50 * 100 / 200 = 25.
        ShadowDownloadManager.ShadowRequest request = storedDownload(DownloadManager.STATUS_RUNNING);
        request.setTotalSize(200);
        request.setBytesSoFar(50);
        Activity activity = start("http://updates.example.com/client/");
        assertTrue(shown(activity, R.id.rl_loading_screen));

        ProgressBar bar = activity.findViewById(R.id.pb_loading);
        AppHost.await(() -> bar.getProgress() == 25);
        // 150 of 200 gives 75, so the bar must keep following the request after its first value.
        request.setBytesSoFar(150);
        AppHost.await(() -> bar.getProgress() == 75);
    }

    @Test
    public void aFinishedDownloadOfTheInfosSizeShowsTheInstallScreenAndOfAnotherSizeTheErrorDialog() throws Exception {
        ShadowDownloadManager.ShadowRequest request = storedDownload(DownloadManager.STATUS_RUNNING);
        Activity activity = start("http://updates.example.com/client/");

        // Three bytes against the stored size 4: the finished download is rejected with the error
        // dialog over the empty screen.
        downloaded(request, 3);
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The download-complete broadcast is sent after the status change so that the app sees the
        // finished state when it checks.
        app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        AppHost.await(() -> errorDialogShown(activity));
        assertTrue(shown(activity, R.id.rl_empty_screen));

        // The same request is rewritten at four bytes and announced again; the size now matches
        // and the install screen appears.
        downloaded(request, 4);
        app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        AppHost.await(() -> shown(activity, R.id.rl_install_screen));
    }

    @Test
    public void okCopiesTheApkAndHandsItsContentUriToThePackageInstaller() throws Exception {
        // A successful four-byte download from an earlier start goes straight to the install
        // screen.
        downloaded(storedDownload(DownloadManager.STATUS_SUCCESSFUL), 4);
        Activity activity = start("http://updates.example.com/client/");
        AppHost.await(() -> shown(activity, R.id.rl_install_screen));

        View ok = activity.findViewById(R.id.btn_ok);
        ok.performClick();
        AppHost.await(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The APK is copied into the app's files directory and offered through a content Uri with
        // read permission granted, not as a file Uri.
        assertEquals(Uri.parse("content://com.bralevo.installer/files/Client.apk"), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(4, new File(app().getFilesDir(), "Client.apk").length());
        // The OK button must end up clickable again after the hand-off; await allows that to
        // happen after the intent is sent.
        AppHost.await(ok::isClickable);
    }

    /**
     * Idles so that pending fragment transactions commit, then returns the support fragment's
     * view, or null when the container holds another fragment or none.
     */
    private static View supportPage(Activity activity) {
        AppHost.idle();
        Fragment fragment = activity.getFragmentManager().findFragmentById(R.id.fragmentContainer);
        return fragment instanceof FragmentSupport ? fragment.getView() : null;
    }

    @Test
    public void supportLinksOpenTheBrandedSupportPageBackReturnsAndCloseEndsTheInstaller() throws Exception {
        Activity activity = start("http://updates.example.com/client/");
        activity.findViewById(R.id.tv_support_start_screen).performClick();

        View page = supportPage(activity);
        // The WebView loads the config's support address; the action bar takes the licensee color
        // and the back button is tinted through a color filter on its background.
        assertEquals("https://support.example.com/", shadowOf((WebView) page.findViewById(R.id.wv_support)).getLastLoadedUrl());
        assertEquals(0xFF0D47A1, ((ColorDrawable) page.findViewById(R.id.action_bar).getBackground()).getColor());
        assertNotNull(page.findViewById(R.id.btn_back).getBackground().getCurrent().getColorFilter());
        // Back removes the page and leaves the installer open.
        page.findViewById(R.id.btn_back).performClick();
        assertNull(supportPage(activity));
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.tv_support_install_screen).performClick();
        // Close on the page opened from the install-screen link ends the installer.
        supportPage(activity).findViewById(R.id.btn_close).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theErrorDialogsButtonOpensSupportDropsTheDownloadAndShowsTheStartScreen() throws Exception {
        // Three bytes against the stored size 4 make the start show the error dialog without any
        // click.
        downloaded(storedDownload(DownloadManager.STATUS_SUCCESSFUL), 3);
        Activity activity = start("http://updates.example.com/client/");
        AppHost.await(() -> errorDialogShown(activity));

        // The dialog's single button opens support, removes the stored download from
        // DownloadManager and returns to the start screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertNotNull(supportPage(activity));
        assertEquals(0, downloads().getRequestCount());
        assertTrue(shown(activity, R.id.rl_start_screen));
    }

    @Test
    public void withoutNetworkTheEmptyScreenShowsTheNetworkDialogAndRetryReadsTheStatusAgain() throws Exception {
        // The original active network is kept so that it can be restored before the retry.
        ConnectivityManager manager = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager connectivity = shadowOf(manager);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // A null active network is the case getConnectivityStatus reports as TYPE_NOT_CONNECTED.
        connectivity.setActiveNetworkInfo(null);
        Activity activity = start("http://updates.example.com/client/");

        assertTrue(shown(activity, R.id.rl_empty_screen));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.network_is_not_available), shadowOf(dialog).getMessage().toString());

        // Restoring the network before Retry lets the second status read find a connection, so the
        // start screen appears and the dialog closes.
        connectivity.setActiveNetworkInfo(network);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.await(() -> shown(activity, R.id.rl_start_screen));
        assertFalse(dialog.isShowing());
    }
}
