/*
 * Runs the installer screen by linking InstallerActivity to a Model. onCreate takes one of three
 * paths: it launches an app that is already installed and supported, sends the user to the
 * permissions screen, or writes the config and follows the download. The download status is mapped
 * to screens in processDownloadingStatus. Broadcast receivers for download completion and network
 * changes feed back into that same logic. Every error dialog shares the navigateToSupport
 * listener, which opens support, removes the download and returns to the start screen.
 */
package com.bralevo.installer.app;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;

import com.bralevo.installer.app.utils.PermissionUtils;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class Presenter {

    private InstallerActivity view;
    /**
     * Built during field initialization from application-wide objects, so it exists before the
     * constructor body runs and before the navigateToSupport initializer below can use it.
     */
    private Model model = new Model(AndroidApplication.INSTANCE, AndroidApplication.PREF);

    Presenter(InstallerActivity view) {
        this.view = view;
    }

    public void onCreate() {
        model.createShortcut();
        // An installed, supported app wins: its config is deleted from external storage, it is
        // launched and the installer closes, so nothing below runs.
        if (model.isApplicationInstalledAndVersionSupported()) {
            Model.deleteConfigFromExternalStorage(view.getBaseContext(), model.getConfig().getPackageName());
            model.startApplication(true);
            view.finishInstaller();
            return;
        }
        // Without storage permissions, the model's bundle goes to the permissions screen and the
        // installer closes before the config write below, which targets external storage.
        if (!PermissionUtils.arePermissionsGranted(view)) {
            view.navigateToPermissionsActivity(model.getBundle());
            view.finishInstaller();
            return;
        }

        model.writeConfigToExternalStorage(view.getBaseContext());
        // The current download status decides which screen appears first.
        model.getDownloadingStatus().subscribe(integer -> processDownloadingStatus(integer));
        // When a download completes, the update is validated. A valid update opens the install
        // screen; an invalid one shows the empty screen with the support error dialog.
        model.registerDownloadCompleteReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                model.validateUpdate().subscribe(b -> {
                    if (b) {
                        view.navigateToInstallScreen();
                    } else {
                        view.navigateToEmptyScreen();
                        view.showErrorDialog(navigateToSupport);
                    }
                });
            }
        });

        // Every network broadcast re-reads the status, so the screen follows connectivity changes
        // during a download.
        model.registerNetworkReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                model.getDownloadingStatus().subscribe(integer -> processDownloadingStatus(integer));
            }
        });

        configUI();
    }

    /**
     * Each branded value is applied only when non-empty; otherwise the layout's defaults stay.
     */
    private void configUI() {
        String licenseeName = model.getConfig().getData().getLicenseeName();
        String welcomeScreenText = model.getConfig().getData().getWelcomeScreenText();
        String installerBGColor = model.getConfig().getData().getInstallerBGColor();
        String installerTextColor = model.getConfig().getData().getInstallerTextColor();
        String installerIcon = model.getConfig().getData().getInstallerIcon();
        if (!TextUtils.isEmpty(installerIcon)) {
            view.setIcon(installerIcon);
        }

        if (!TextUtils.isEmpty(licenseeName)) {
            view.setLicenseeName(licenseeName);
        }

        if (!TextUtils.isEmpty(welcomeScreenText)) {
            view.setWelcomeScreenText(welcomeScreenText);
        }

        if (!TextUtils.isEmpty(installerBGColor)) {
            view.setBackgroundColor(installerBGColor);
        }

        if (!TextUtils.isEmpty(installerTextColor)) {
            view.setTextColor(installerTextColor);
        }
    }

    private void processDownloadingStatus(Integer downloadingStatus) {
        // Hides open dialogs first so a retry or a new status does not stack dialogs.
        view.hideDialogs();
        switch (downloadingStatus) {
            // Although default is written first, Java still sends STATUS_FAILED and
            // STATUS_SUCCESSFUL to their own cases, so only other status values land here.
            default:
                view.navigateToLoadingScreen();
                if (!model.isNetworkAvailable()) {
                    view.navigateToEmptyScreen();
                    // The retry button re-queries the status and re-enters this method, so the
                    // dialog keeps returning while the network is down.
                    view.showNetworkIsNotAvailableDialog((dialog, which) -> model.getDownloadingStatus().subscribe(integer -> processDownloadingStatus(integer)));
                    return;
                }
                model.observeProgress().subscribe(progress -> view.setDownloadProgress(progress));
                break;
            case DownloadManager.STATUS_FAILED:
                view.navigateToStartScreen();
                if (!model.isNetworkAvailable()) {
                    view.navigateToEmptyScreen();
                    view.showNetworkIsNotAvailableDialog((dialog, which) -> model.getDownloadingStatus().subscribe(integer -> processDownloadingStatus(integer)));
                    return;
                }
                break;
            // Same validation as the download-complete receiver, for a download that had already
            // finished when the status was read.
            case DownloadManager.STATUS_SUCCESSFUL:
                model.validateUpdate().subscribe(b -> {
                    if (b) {
                        view.navigateToInstallScreen();
                    } else {
                        view.navigateToEmptyScreen();
                        view.showErrorDialog(navigateToSupport);
                    }
                });
                break;
        }
    }

    public void onDownloadClick() {
        // Update info is fetched only once. After that, a click goes straight to the loading
        // screen and downloadApk.
        if (!model.isUpdateInfoDownloaded()) {
            view.navigateToCheckingScreen();
            // Emitted items are ignored; only completion, which starts the APK download, and
            // error, which shows the support dialog, matter.
            model.downloadUpdateInfo().subscribe(s -> {
            }, e -> view.showErrorDialog(navigateToSupport),
                    () -> {
                        view.navigateToLoadingScreen();
                        downloadApk();
                    });
        } else {
            view.navigateToLoadingScreen();
            downloadApk();
        }
    }

    public void downloadApk() {
        // model.downloadUpdate runs on a new thread. An empty result shows the error dialog on the
        // UI thread and throws, ending the chain in the error consumer.
        Single.fromCallable(() -> {
            if (TextUtils.isEmpty(model.downloadUpdate())) {
                view.runOnUiThread(() -> view.showErrorDialog(navigateToSupport));
                throw new Exception("Url is empty");
            }
            // The value is discarded; it only signals flatMapObservable to start streaming
            // progress on the main thread.
            return "";
        }).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMapObservable(o -> model.observeProgress())
                .subscribe(integer -> view.setDownloadProgress(integer),
                        e -> {
                            e.printStackTrace();
                            view.showErrorDialog(navigateToSupport);
                        });
    }

    /**
     * Shared by every error dialog. The click opens support, drops the current download and resets
     * to the start screen, so the next Download click starts fresh.
     */
    private DialogInterface.OnClickListener navigateToSupport = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            onSupportClicked();
            model.removeDownload();
            view.navigateToStartScreen();
        }
    };

    public void onSupportClicked() {
        view.navigateToSupport(model.getSupportUrl(), model.getConfig().getData().getInstallerBGColor(), model.getConfig().getData().getInstallerTextColor());
    }

    public void onInstallClicked() {
        model.getDownloadedFileUri().subscribe(s -> view.navigateToInstallActivity(s));
    }

    public void onDestroy() {
        model.onDestroy();
    }

    public void onResume() {
        // Checked on every resume, so once the app is installed and supported it is launched and
        // the installer closes.
        if (model.isApplicationInstalledAndVersionSupported()) {
            model.startApplication(false);
            view.finishInstaller();
        }
    }
}
