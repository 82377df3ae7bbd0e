package com.bralevo.installer.app;

import static com.bralevo.installer.app.AppHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ProgressBar;

import com.bralevo.installer.R;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import okhttp3.mockwebserver.MockResponse;

@RunWith(RobolectricTestRunner.class)
public class UpdateJobsTest {

    private static final String APK = "http://cdn.example.com/client.apk";

    @Rule
    public final UrlServer server = new UrlServer();

    private static ShadowDownloadManager downloads() {
        return shadowOf(AndroidApplication.DOWNLOAD_MANAGER);
    }

    private static ShadowDownloadManager.ShadowRequest download(long id) {
        return Shadow.extract(downloads().getRequest(id));
    }

    private static boolean shown(Activity activity, int screen) {
        return activity.findViewById(screen).getVisibility() == View.VISIBLE;
    }

    private static boolean errorDialogShown(Activity activity) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing()
                && activity.getString(R.string.error_processing_updates).equals(shadowOf(dialog).getMessage().toString());
    }

    /** Starts the app with storage permissions and a config whose update server is the given URL. */
    private static Activity start(String updateUrl) throws Exception {
        JSONObject config = AppHost.bundledConfig().put("updateURL", updateUrl);
        AppHost.useConfig(config);
        AppHost.grantStoragePermissions();
        return AppHost.start();
    }

    private void serveUpdateInfo(String url, String apkUrl, long size) {
        server.responses.put(url, new MockResponse().setBody("{\"downloadUrl\": \"" + apkUrl + "\", \"size\": " + size + "}"));
    }

    @Test
    public void downloadReadsTheUpdateInfoAndEnqueuesTheApk() throws Exception {
        serveUpdateInfo("http://updates.example.com/client/update.json", APK, 4);
        server.responses.put(APK, new MockResponse());
        Activity activity = start("http://updates.example.com/client");

        activity.findViewById(R.id.btn_download).performClick();
        assertTrue(shown(activity, R.id.rl_checking_for_updates));
        AppHost.await(() -> downloads().getRequestCount() == 1);
        AppHost.idle();

        assertTrue(shown(activity, R.id.rl_loading_screen));
        assertEquals(APK, download(AndroidApplication.PREF.getLong("APK_ENQUEUE_ID", -1)).getUri().toString());
        assertEquals(APK, AndroidApplication.PREF.getString("UPDATE_FILE_URL", ""));
        assertEquals(4, AndroidApplication.PREF.getLong("UPDATE_FILE_SIZE", -1));
    }

    @Test
    public void whenTheMainHostFailsTheFallbackDomainsAndTheirPrefixedFormsAreTried() throws Exception {
        serveUpdateInfo("http://m.example.org/client/update.json", "http://m.updates.example.com/client.apk", 4);
        server.responses.put("http://m.example.org/client.apk", new MockResponse());
        Activity activity = start("http://m.updates.example.com/client/");

        activity.findViewById(R.id.btn_download).performClick();
        AppHost.await(() -> downloads().getRequestCount() == 1);

        assertEquals("http://m.example.org/client.apk", download(AndroidApplication.PREF.getLong("APK_ENQUEUE_ID", -1)).getUri().toString());
        assertEquals(Arrays.asList("GET http://m.updates.example.com/client/update.json", "GET http://example.net/client/update.json",
                "GET http://example.org/client/update.json", "GET http://m.example.net/client/update.json",
                "GET http://m.example.org/client/update.json"), server.requests.subList(0, 5));
    }

    @Test
    public void noUpdateInfoOrNoReachableApkShowsTheErrorDialog() throws Exception {
        Activity activity = start("http://updates.example.com/client/");
        activity.findViewById(R.id.btn_download).performClick();
        AppHost.await(() -> errorDialogShown(activity));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        serveUpdateInfo("http://updates.example.com/client/update.json", APK, 4);
        activity.findViewById(R.id.btn_download).performClick();
        AppHost.await(() -> errorDialogShown(activity));
        assertEquals(0, downloads().getRequestCount());
    }

    /** A download that an earlier start enqueued, with the update info that it stored. */
    private static ShadowDownloadManager.ShadowRequest storedDownload(int status) {
        long id = AndroidApplication.DOWNLOAD_MANAGER.enqueue(new DownloadManager.Request(Uri.parse(APK))
                .setDestinationInExternalFilesDir(app(), null, "Client.apk"));
        AndroidApplication.PREF.edit().putLong("APK_ENQUEUE_ID", id).putString("UPDATE_FILE_URL", APK)
                .putLong("UPDATE_FILE_SIZE", 4).putBoolean("UPDATE_INFO_DOWNLOADED", true).commit();
        download(id).setStatus(status);
        return download(id);
    }

    /** Does DownloadManager's part: the file at the download's local Uri. */
    private static File downloaded(ShadowDownloadManager.ShadowRequest request, int bytes) throws Exception {
        File file = new File(request.getDestination().getPath());
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[bytes]);
        return file;
    }

    @Test
    public void aRunningDownloadShowsTheLoadingScreenAndTheBarFollowsItsBytes() throws Exception {
        ShadowDownloadManager.ShadowRequest request = storedDownload(DownloadManager.STATUS_RUNNING);
        request.setTotalSize(200);
        request.setBytesSoFar(50);
        Activity activity = start("http://updates.example.com/client/");
        assertTrue(shown(activity, R.id.rl_loading_screen));

        ProgressBar bar = activity.findViewById(R.id.pb_loading);
        AppHost.await(() -> bar.getProgress() == 25);
        request.setBytesSoFar(150);
        AppHost.await(() -> bar.getProgress() == 75);
    }

    @Test
    public void aFinishedDownloadOfTheInfosSizeShowsTheInstallScreenAndOfAnotherSizeTheErrorDialog() throws Exception {
        ShadowDownloadManager.ShadowRequest request = storedDownload(DownloadManager.STATUS_RUNNING);
        Activity activity = start("http://updates.example.com/client/");

        downloaded(request, 3);
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        AppHost.await(() -> errorDialogShown(activity));
        assertTrue(shown(activity, R.id.rl_empty_screen));

        downloaded(request, 4);
        app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        AppHost.await(() -> shown(activity, R.id.rl_install_screen));
    }
}
