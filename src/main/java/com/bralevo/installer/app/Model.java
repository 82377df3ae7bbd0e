/*
 * Holds the installer's configuration and runs its update flow. The constructor loads a JSON
 * config (copied from the bundled asset into private storage and preferences on first launch) and
 * registers two system receivers. The update steps are linked through SharedPreferences keys, so
 * they must run in this order: downloadUpdateInfo stores the APK URL and expected size,
 * downloadUpdate enqueues the APK with DownloadManager and stores the enqueue id, observeProgress
 * polls that download, and validateUpdate checks the file length. Both network fetches can retry
 * on other hosts taken from the config. onDestroy must be called to unregister the receivers.
 */
package com.bralevo.installer.app;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.bralevo.installer.R;
import com.bralevo.installer.app.json.Config;
import com.bralevo.installer.app.utils.AndroidUtils;
import com.bralevo.installer.app.utils.InputStreamUtils;
import com.bralevo.installer.app.utils.InstallerUtils;
import com.bralevo.installer.app.utils.NetworkUtil;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class Model {

    /**
     * Bundle keys written by getBundle and read back by PermissionsActivity.initViews.
     */
    public static final String LICENSEE_NAME = "licensee_name";
    public static final String IMAGE_URL = "image_url";
    public static final String TEXT_COLOR = "text_color";
    public static final String BACKGROUND_COLOR = "background_color";
    /**
     * Lowest installed versionCode that isApplicationInstalledAndVersionSupported accepts.
     */
    public static final int SUPPORTED_FROM_VERSION = 91;

    /**
     * One name serves the bundled asset, the private copy and the file written to external
     * storage.
     */
    private static final String CONFIG_JSON = "config.json";
    /**
     * Keys of the update descriptor JSON. A descriptor is accepted only with a non-empty
     * downloadUrl, and downloadUpdateInfo also reads size.
     */
    private static final String DOWNLOAD_URL = "downloadUrl";
    private static final String SIZE = "size";

    /**
     * Host prefixes: when the primary host starts with one of these, each fallback domain is also
     * tried with that prefix added.
     */
    private static final String M_PREFIX = "m.";
    private static final String GAMES_AM_PREFIX = "games-am.";
    /**
     * Suffix of the MediaStore display name built by getConfigName.
     */
    private static final String CONFIG_JSON_JPG = "installer_config_json";

    private String CLASS_NAME = "Model";
    private Context context;
    /**
     * Shared DownloadManager instance taken from the application class.
     */
    private DownloadManager downloadManager = AndroidApplication.DOWNLOAD_MANAGER;
    private SharedPreferences sharedPref;
    private Config config;
    /**
     * Read from preferences only in readConfig. downloadUpdateInfo writes the preference but does
     * not update this field, so it keeps the value from construction.
     */
    private boolean updateInfoDownloaded;
    /**
     * Outside callbacks that the internal receivers forward each broadcast to. Either may be null.
     */
    private BroadcastReceiver receiverDownload, receiverNetwork;
    /**
     * Volatile because the receivers set it on the main thread while the observeProgress loop
     * reads it on a worker thread.
     */
    private volatile boolean isInterrupted;
    private BroadcastReceiver downloadManagerReceiver;
    private BroadcastReceiver networkStateReceiver;
    /**
     * Config text handed to the launched app and written to storage. If domainList was present, it
     * is re-serialized after normalization.
     */
    private String configJson;

    OkHttpClient client = new OkHttpClient();

    /**
     * Order matters: the asset copy must land in INSTALLER_CONFIG before readConfig reads it, and
     * initReceivers must fill the receiver fields before they are registered.
     */
    Model(Context context, SharedPreferences sharedPref) {
        this.context = context;
        this.sharedPref = sharedPref;
        // FIRST_LAUNCH is set to false only after a successful copy, so a failed copy is retried
        // on the next construction.
        if (sharedPref.getBoolean("FIRST_LAUNCH", true)) {
            writeConfigToInternalStorage();
        }
        readConfig();
        initReceivers();
        context.registerReceiver(downloadManagerReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        context.registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Packs the four display values under the public keys so the permissions screen can style
     * itself without a Model.
     */
    public Bundle getBundle() {
        Bundle bundle = new Bundle();
        bundle.putString(TEXT_COLOR, getConfig().getData().getInstallerTextColor());
        bundle.putString(BACKGROUND_COLOR, getConfig().getData().getInstallerBGColor());
        bundle.putString(IMAGE_URL, getConfig().getData().getInstallerIcon());
        bundle.putString(LICENSEE_NAME, getConfig().getData().getLicenseeName());

        return bundle;
    }

    /**
     * Only stores the callback. It is not registered with the system; downloadManagerReceiver
     * invokes it on each completion broadcast.
     */
    public void registerDownloadCompleteReceiver(BroadcastReceiver receiverDownload) {
        this.receiverDownload = receiverDownload;
    }

    public void registerNetworkReceiver(BroadcastReceiver receiverNetwork) {
        this.receiverNetwork = receiverNetwork;
    }

    private void readConfig() {
        configJson = sharedPref.getString("INSTALLER_CONFIG", "");
        config = new Gson().fromJson(configJson, Config.class);
        // Turns a comma-separated domainList into the semicolon-separated domainsList that the
        // fallback code splits, e.g. "a.com,b.com" becomes "a.com;b.com".
        if (!TextUtils.isEmpty(config.getData().getDomainList())) {
            config.getData().setDomainsList(config.getData().getDomainList().replaceAll(",", ";"));
            configJson = new Gson().toJson(config);
        }
        updateInfoDownloaded = sharedPref.getBoolean("UPDATE_INFO_DOWNLOADED", false);
    }

    public Config getConfig() {
        return config;
    }

    /**
     * defer runs the cursor query at subscription time on a new thread and delivers one
     * DownloadManager STATUS_* value on the main thread.
     */
    public Observable<Integer> getDownloadingStatus() {
        return Observable.defer(() -> Observable.just(queryDownloadingStatus()))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public boolean isNetworkAvailable() {
        return NetworkUtil.isNetworkAvailable(context);
    }

    /**
     * Looks up the local URI of the download id stored by downloadUpdate. When there is no row,
     * the null makes Observable.just fail, and validateUpdate turns that error into false.
     */
    public Observable<String> getDownloadedFileUri() {
        return Observable.defer(() -> Observable.just(queryDownloadedFileUri(sharedPref.getLong("APK_ENQUEUE_ID", -1))))
                .subscribeOn(Schedulers.newThread());
    }

    /**
     * Emits true only when the downloaded file exists with the expected size. Any lookup or parse
     * error becomes false.
     */
    public Observable<Boolean> validateUpdate() {
        return getDownloadedFileUri()
                .map(fileUri -> isUpdateValid(fileUri))
                .onErrorReturn(error -> {
                    error.printStackTrace();
                    return false;
                })
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread());
    }

    private boolean isUpdateValid(String fileUri) {
        // Compares the file length with the size saved by downloadUpdateInfo. For example, 5242880
        // against 5242880 gives true. A missing file has length 0, and the default -1 never
        // matches a length, so having no stored size gives false.
        return new File(Uri.parse(fileUri).getPath()).length() == sharedPref.getLong("UPDATE_FILE_SIZE", -1);
    }

    /**
     * Copies the bundled config into a private file and into the INSTALLER_CONFIG preference.
     * commit is synchronous, so readConfig right after sees the value. On IOException nothing is
     * saved.
     */
    private void writeConfigToInternalStorage() {
        String data = null;
        try {
            data = InputStreamUtils.convertStreamToString(context.getResources().getAssets().open(CONFIG_JSON));
            FileOutputStream stream = context.openFileOutput(CONFIG_JSON, Context.MODE_PRIVATE);
            stream.write(data.getBytes());
            stream.close();
            sharedPref.edit().putBoolean("FIRST_LAUNCH", false)
                    .putString("INSTALLER_CONFIG", data).commit();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Log.d(CLASS_NAME, "config - >" + data);
    }

    private String queryDownloadedFileUri(long downloadId) {
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor cursor = downloadManager.query(query);
        // Returns null when the id matches no row, including the -1 default.
        String localUri = cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)) : null;
        cursor.close();
        return localUri;
    }

    /**
     * Both "never enqueued" (-1) and "row gone" report STATUS_FAILED, so callers cannot tell them
     * apart from a real failure.
     */
    private int queryDownloadingStatus() {
        long downloadId = sharedPref.getLong("APK_ENQUEUE_ID", -1);
        if (downloadId == -1) {
            return DownloadManager.STATUS_FAILED;
        }
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor cursor = downloadManager.query(query);
        if (cursor.moveToFirst()) {
            int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            Log.i("queryDownloadingStatus", "COLUMN_REASON: " + cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON)));
            Log.i("queryDownloadingStatus", "COLUMN_STATUS: " + status);
            cursor.close();
            return status;
        }
        cursor.close();
        return DownloadManager.STATUS_FAILED;
    }

    public boolean isUpdateInfoDownloaded() {
        return updateInfoDownloaded;
    }

    /**
     * Blocking call: it must run off the main thread and returns the whole body as a string.
     */
    String run(String url) throws IOException {
        Request request = new Request.Builder()
                .url(url)
                .build();
        Response response = client.newCall(request).execute();
        return response.body().string();
    }

    private String getUpdateUrl() {
        // The file name comes from the config if set, otherwise from a string resource.
        String updateConfigFile = !TextUtils.isEmpty(config.getUpdateConfigFile()) ?
                config.getUpdateConfigFile() : context.getString(R.string.update_config_file);
        // Adds a slash only when missing, so "base" and "base/" both give "base/" plus the file
        // name.
        String slash = config.getUpdateURL().endsWith("/") ? "" : "/";
        return config.getUpdateURL() + slash + updateConfigFile;
    }

    /**
     * On success it saves the APK URL, size and flag with commit, then completes. A descriptor
     * that cannot be fetched from any host errors with a bare Throwable, and a missing size errors
     * with JSONException. delay holds the completion for one second.
     */
    public Observable<Void> downloadUpdateInfo() {
        return Observable.create(new ObservableOnSubscribe<Void>() {
            @Override
            public void subscribe(ObservableEmitter<Void> emitter) throws Throwable {
                try {
                    JSONObject jsonUpdateObject = getUpdateJson();
                    // null means neither the primary URL nor any fallback host gave a descriptor
                    // with a downloadUrl.
                    if (jsonUpdateObject == null) {
                        emitter.onError(new Throwable());
                        return;
                    }
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putString("UPDATE_FILE_URL", jsonUpdateObject.getString(DOWNLOAD_URL));
                    editor.putLong("UPDATE_FILE_SIZE", jsonUpdateObject.getLong(SIZE));
                    editor.putBoolean("UPDATE_INFO_DOWNLOADED", true);
                    editor.commit();
                    emitter.onComplete();

                } catch (JSONException e) {
                    e.printStackTrace();
                    emitter.onError(e);
                }

            }
        })
                .delay(1, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread());
    }

    private boolean isContentValid(JSONObject jsonUpdateObject) throws JSONException {
        if (jsonUpdateObject != null && jsonUpdateObject.has(DOWNLOAD_URL)) {
            return !TextUtils.isEmpty(jsonUpdateObject.getString(DOWNLOAD_URL));
        }
        return false;
    }

    /**
     * @return url, from which download is taking place
     */
    public String downloadUpdate() {
        // The URL may be the stored one or a fallback host. An empty result means nothing was
        // enqueued and the caller gets "".
        String url = getAccessibleApkUrl();
        if (!TextUtils.isEmpty(url)) {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            // Saves as Client.apk in the app's external files directory, with no system
            // notification. Progress is shown through observeProgress instead.
            request.setDestinationInExternalFilesDir(context, null, "Client.apk")
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
            long apkEnqueueId = downloadManager.enqueue(request);
            // Every later DownloadManager lookup in this class reads this id.
            sharedPref.edit().putLong("APK_ENQUEUE_ID", apkEnqueueId).apply();
        }

        return url;
    }

    /**
     * Returns the stored APK URL if reachable. Otherwise it returns the first reachable copy on
     * another host, or "" when none works or no domains are configured.
     */
    private String getAccessibleApkUrl() {
        String apkUrl = sharedPref.getString("UPDATE_FILE_URL", "");
        if (!InstallerUtils.isUrlAccessible(apkUrl)) {
            try {
                Uri uri = Uri.parse(apkUrl);
                if (!TextUtils.isEmpty(config.getData().getDomainsList())) {
                    List<String> domains = new ArrayList<>();
                    domains.addAll(Arrays.asList(config.getData().getDomainsList().split(";")));
                    // Example: host "m.x.com" with domains ["a.com","m.b.com"] adds "m.a.com" and
                    // skips "m.b.com", which already has the prefix. The games-am call then adds
                    // nothing, because the host lacks that prefix.
                    domains.addAll(getAdditionalDomains(uri.getHost(), domains, M_PREFIX));
                    domains.addAll(getAdditionalDomains(uri.getHost(), domains, GAMES_AM_PREFIX));

                    for (String host : domains) {
                        try {
                            // Swaps the host by plain text replacement over the whole URL string.
                            // Per-host failures are logged, and the loop moves on to the next
                            // host.
                            String fallbackUrl = uri.toString().replace(uri.getHost(), host);
                            if (InstallerUtils.isUrlAccessible(fallbackUrl)) {
                                return fallbackUrl;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        } else {
            return apkUrl;
        }

    }

    /**
     * Same fallback pattern as getAccessibleApkUrl, but it tries the descriptor URL on each host
     * and returns the first valid JSON, or null.
     */
    private JSONObject getUpdateJson() {
        String updateUrl = getUpdateUrl();
        JSONObject updateObject = downloadUpdateJson(updateUrl);
        if (updateObject == null) {
            try {
                Uri uri = Uri.parse(updateUrl);
                if (!TextUtils.isEmpty(config.getData().getDomainsList())) {
                    List<String> domains = new ArrayList<>();
                    domains.addAll(Arrays.asList(config.getData().getDomainsList().split(";")));
                    domains.addAll(getAdditionalDomains(uri.getHost(), domains, M_PREFIX));
                    domains.addAll(getAdditionalDomains(uri.getHost(), domains, GAMES_AM_PREFIX));

                    for (String host : domains) {
                        try {
                            updateObject = downloadUpdateJson(uri.toString().replace(uri.getHost(), host));
                            if (updateObject != null) {
                                return updateObject;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return updateObject;
    }

    /**
     * Returns prefixed copies of each non-empty, not-yet-prefixed domain, but only when the host
     * itself carries the prefix. Otherwise, or for a null host, it returns an empty list.
     */
    private List<String> getAdditionalDomains(String hostToCheck, List<String> domains, String prefix) {
        List<String> additionalDomains = new ArrayList<>();
        boolean specialHost = hostToCheck != null && hostToCheck.startsWith(prefix);
        if (specialHost) {
            for (String domain : domains) {
                if (!TextUtils.isEmpty(domain) && !domain.startsWith(prefix)) {
                    additionalDomains.add(prefix + domain);
                }
            }
        }
        return additionalDomains;
    }

    /**
     * Every failure (network, a body that is not JSON, a missing or empty downloadUrl) ends as
     * null. Only a usable descriptor is returned.
     */
    private JSONObject downloadUpdateJson(String url) {
        Request request = new Request.Builder()
                .url(url)
                .build();

        JSONObject jsonObject = null;
        try {
            String response = client.newCall(request).execute().body().string();
            jsonObject = new JSONObject(response);
            if (isContentValid(jsonObject)) {

                Log.d(CLASS_NAME, "valid url - " + url);
                return jsonObject;
            }
        } catch (Exception e) {
        }
        Log.d(CLASS_NAME, "invalid url -" + url);
        return null;
    }

    public String getSupportUrl() {
        return config.getData().getDefaultSupportURL();
    }

    public void removeDownload() {
        // The stored id is left in preferences after removal.
        long downloadId = sharedPref.getLong("APK_ENQUEUE_ID", -1);
        if (downloadId == -1) {
            return;
        }
        downloadManager.remove(downloadId);
    }

    public Observable<Integer> observeProgress() {
        // The flag is cleared when the Observable is built, not at subscription, so a receiver
        // firing in between can still stop the loop early.
        isInterrupted = false;
        return Observable.<Integer>create(emitter -> {
            // Polls once a second until a receiver sets isInterrupted or the thread is
            // interrupted. Disposing the subscription alone does not end the loop.
            while (!isInterrupted) {
                long downloadId = sharedPref.getLong("APK_ENQUEUE_ID", -1);

                DownloadManager.Query q = new DownloadManager.Query();
                q.setFilterById(downloadId);
                Cursor cursor = downloadManager.query(q);
                if (cursor.moveToFirst()) {
                    int totalBytesIndex = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                    int downloadedBytesIndex = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                    long total = cursor.getLong(totalBytesIndex);
                    long downloadedBytes = cursor.getLong(downloadedBytesIndex);
                    double progress = 0;

                    // The total is -1 while the size is unknown, which reports 0. Example: 2500000
                    // of 10000000 bytes gives 25.0, which is emitted as 25.
                    if (total != -1) {
                        progress = (downloadedBytes * 100d) / total;
                    }
                    Log.d("InstallerActivity", "progress - " + progress);
                    emitter.onNext((int) progress);
                }
                cursor.close();
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }
            }
        })
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread());

    }

    public void onDestroy() {
        // Pairs with the two registerReceiver calls in the constructor.
        context.unregisterReceiver(networkStateReceiver);
        context.unregisterReceiver(downloadManagerReceiver);
    }

    private void initReceivers() {
        networkStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int status = NetworkUtil.getConnectivityStatus(context);
                // Only a lost connection stops progress polling. The outside callback is told
                // about every change.
                if (status == NetworkUtil.TYPE_NOT_CONNECTED) {
                    isInterrupted = true;
                }
                if (receiverNetwork != null) {
                    receiverNetwork.onReceive(context, intent);
                }
            }
        };
        downloadManagerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any completion broadcast stops polling. The download id in the intent is not
                // checked.
                isInterrupted = true;
                if (receiverDownload != null) {
                    receiverDownload.onReceive(context, intent);
                }
            }
        };
    }

    public boolean isApplicationInstalledAndVersionSupported() {
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(config.getPackageName(), PackageManager.GET_ACTIVITIES);
            // Example: versionCode 90 gives false and 91 gives true. A package that is not
            // installed also gives false.
            if (packageInfo.versionCode >= SUPPORTED_FROM_VERSION) {
                return true;
            }
        } catch (PackageManager.NameNotFoundException ex) {
            return false;
        }
        return false;
    }

    public void startApplication(boolean clearTask) {
        Intent intent = new Intent();
        // Explicit component in the configured package. The config text travels as the configJson
        // extra.
        intent.setComponent(new ComponentName(config.getPackageName(), "com.bralevo.unified.splashscreen.SplashScreenActivity"));
        intent.putExtra("configJson", configJson);
        // NEW_TASK lets the activity start from a non-activity context. clearTask also drops the
        // existing task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (clearTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        context.startActivity(intent);
    }

    public void createShortcut() {
        InstallerUtils.createShortcutFromInstaller(context, config.getData().getHsWidgetIcon(), config.getData().getHsWidgetName());

    }

    /* Checks if external storage is available for read and write */
    private static boolean checkExternalMedia() {
        boolean mExternalStorageAvailable;
        boolean mExternalStorageWriteable;
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // Can read and write the media
            mExternalStorageAvailable = mExternalStorageWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // Can only read the media
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
        } else {
            // Can't read or write
            mExternalStorageAvailable = mExternalStorageWriteable = false;
        }
        // Only MEDIA_MOUNTED gives true. A read-only mount counts as unavailable.
        return mExternalStorageAvailable && mExternalStorageWriteable;
    }

    public void writeConfigToExternalStorage(Context context) {
        // Overwrites config.json at the external storage root with configJson. Write errors are
        // only logged.
        if (!checkExternalMedia()) return;
        File root = Environment.getExternalStorageDirectory();
        File folder = new File(root.getAbsolutePath());
        folder.mkdirs();
        File config_json = new File(folder, CONFIG_JSON);
        OutputStream stream;
        try {
            stream = new FileOutputStream(config_json);
            PrintWriter pw = new PrintWriter(stream);
            pw.print(configJson);
            pw.flush();
            pw.close();
            stream.close();
            Log.d("INSTALLER", "SAVED FILE TO " + config_json.getAbsolutePath());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // On Android Q and later it also stores the config through MediaStore. This runs even if
        // the file write above failed.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            printRecords();
            saveConfigToMediaStore(configJson, getConfigName(config.getPackageName()));
        }
    }

    private void saveConfigToMediaStore(String configJson, String configName) {
        ContentResolver resolver = context.getContentResolver();
        Uri contentUri = getImagesContentUri();
        // Deletes earlier records whose names match before inserting, so repeated saves replace
        // rather than pile up entries with this name.
        resolver.delete(contentUri,
                getSelection(context),
                getSelectionArgs(config.getPackageName(), context));
        createRecord(resolver, configName, contentUri, configJson);
    }

    /**
     * Logs id, name and owner of every record that the shared selection matches.
     */
    private void printRecords() {
        Log.d("Installer: ", "Target SDK:" + AndroidUtils.getTargetSdk(context));
        ContentResolver contentResolver = context.getContentResolver();
        String projection[] = {
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.MediaColumns.OWNER_PACKAGE_NAME
        };
        Cursor c = contentResolver.query(
                getImagesContentUri(),
                projection,
                getSelection(context),
                getSelectionArgs(config.getPackageName(), context),
                null, null
        );
        if (c != null) {
            int columnIndex = c.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
            int columnIndexId = c.getColumnIndex(MediaStore.Images.Media._ID);
            int columnIndexOwner = c.getColumnIndex(MediaStore.MediaColumns.OWNER_PACKAGE_NAME);

            while (c.moveToNext()) {
                String picName = c.getString(columnIndex);

                Log.d("Installer records:", "id=" + c.getString(columnIndexId) + "name=" + picName + "owner:" + c.getString(columnIndexOwner));
            }
            c.close();
        }
    }

    private void createRecord(ContentResolver resolver, String fileName, Uri imagesContentUri, String configJson) {
        // The images collection is given an image MIME type and a display name. The JSON text is
        // then written into the new record.
        ContentValues values = new ContentValues(2);
        values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        Uri recordUri = resolver.insert(imagesContentUri, values);
        try {
            if (recordUri != null) {
                Log.d("Installer: ", "Create record: " + recordUri.toString());
            } else Log.d("Installer: ", "Create record: null");
            // An insert that returned null, or any write failure, ends in the catch and is only
            // logged.
            saveUriWithMode(recordUri, resolver, configJson, "w");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves data in media with provided uri and mode
     */
    private void saveUriWithMode(Uri mediaUri, ContentResolver resolver, String configJson, String mode) throws Exception {
        OutputStream outputStream = resolver.openOutputStream(mediaUri, mode);
        // getBytes uses the platform default charset. readFileForMediaUri reads as UTF-8.
        outputStream.write(configJson.getBytes(), 0, configJson.getBytes().length);
        outputStream.flush();
        outputStream.close();
    }


    /**
     * Reads the record one char at a time. An error returns whatever was read so far, possibly "".
     */
    private String readFileForMediaUri(Uri mediaUri, ContentResolver resolver) {
        StringBuilder sb = new StringBuilder();
        try {
            InputStream is = resolver.openInputStream(mediaUri);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")));
            int c = 0;
            while ((c = reader.read()) != -1) {
                sb.append((char) c);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * Static counterpart of writeConfigToExternalStorage: it deletes the root config.json and, on
     * Q and later, the MediaStore records for packageName.
     */
    public static void deleteConfigFromExternalStorage(Context context, String packageName) {
        if (!checkExternalMedia()) return;
        File root = Environment.getExternalStorageDirectory();
        File config_json = new File(root.getAbsolutePath(), CONFIG_JSON);
        config_json.delete();
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentResolver resolver = context.getContentResolver();
            Uri contentUri = getImagesContentUri();

            resolver.delete(contentUri,
                    getSelection(context) ,
                    getSelectionArgs(packageName, context));
            Log.d("Installer", "Remove record");
        }
    }

    public static Uri getImagesContentUri() {
        // Images collection on the primary external volume, used for every insert, query and
        // delete here.
        return MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
    }

    /**
     * @param context application context
     * @return selection field for target SDK level
     */
    public static String getSelection(Context context){
        // Apps targeting Q or later also filter by owner package. The number of placeholders must
        // match what getSelectionArgs returns.
        if (AndroidUtils.getTargetSdk(context) >= Build.VERSION_CODES.Q){
            return MediaStore.Images.ImageColumns.DISPLAY_NAME + " LIKE ? AND " +
                    MediaStore.Images.ImageColumns.OWNER_PACKAGE_NAME + " = ?";
        }
        return MediaStore.Images.ImageColumns.DISPLAY_NAME + " LIKE ?";
    }

    /**
     * @param packageName package name config was written for
     * @param context application context
     * @return arguments for target SDK level
     */
    public static String[] getSelectionArgs(String packageName, Context context){
        Log.d("Installer", "Selection args:" + getConfigName(packageName));
        // Uses the same threshold as getSelection, giving two arguments or one. Example: package
        // "p" gives "p_installer_config_json%", which matches any name starting with that text.
        if (AndroidUtils.getTargetSdk(context) >= Build.VERSION_CODES.Q){
            return new String[]{getConfigName(packageName) + "%", context.getPackageName()};
        }
        return new String[]{getConfigName(packageName) + "%"};
    }

    /**
     *
     * @param packageName - package name config is for
     * @return tag config was saved with
     */
    private static String getConfigName(String packageName){
        // Example: "com.example.app" becomes "com.example.app_installer_config_json".
        return packageName + "_" + CONFIG_JSON_JPG;
    }
}
