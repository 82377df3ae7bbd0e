/*
 * Acts as the view for a Presenter: it inflates one layout whose screen panels are shown one at a
 * time, forwards clicks and lifecycle calls to the presenter, and exposes methods the presenter
 * calls to switch panels, apply colors, show dialogs, update download progress and start package
 * installation. On Android N and later a downloaded package is copied into private storage and
 * handed to the system installer through a FileProvider content Uri; older versions hand the
 * original Uri to Navigator. A broadcast receiver, registered in onCreate and unregistered in
 * onDestroy, finishes the activity and exits the process when a close action for this package
 * arrives.
 */
package com.bralevo.installer.app;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.bralevo.installer.R;
import com.bralevo.installer.app.dialog.MessageDialog;
import com.bralevo.installer.app.navigation.Navigator;
import com.bralevo.installer.app.support.FragmentSupport;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class InstallerActivity extends Activity {
    public static final String TAG = "InstallerActivity";
    /**
     * Built with this activity as its view during construction, so it exists before onCreate wires
     * the click listeners to it.
     */
    private final Presenter presenter = new Presenter(this);
    private CloseAppReceiver closeAppReceiver = new CloseAppReceiver();
    private ViewGroup mainScreenHolder;
    /**
     * Progress bar driven by setDownloadProgress and tinted by the two color setters.
     */
    private ProgressBar loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        loading = findViewById(R.id.pb_loading);
        mainScreenHolder = findViewById(R.id.main_screen_holder);
        findViewById(R.id.btn_download).setOnClickListener(view -> presenter.onDownloadClick());
        findViewById(R.id.tv_support_start_screen).setOnClickListener(view -> presenter.onSupportClicked());
        findViewById(R.id.tv_support_install_screen).setOnClickListener(view -> presenter.onSupportClicked());
        // The OK button disables itself so repeated taps cannot start several installs;
        // navigateToInstallActivity makes it clickable again.
        findViewById(R.id.btn_ok).setOnClickListener(view -> {
            view.setClickable(false);
            presenter.onInstallClicked();
        });
        // Called after all views are looked up and listeners set, so presenter callbacks such as
        // setTextColor or the navigate methods can find their views.
        presenter.onCreate();
        registerReceiver(closeAppReceiver, new IntentFilter(RemoveRecordReceiver.CLOSE_APP_ACTION));
    }

    @Override
    protected void onResume() {
        super.onResume();
        presenter.onResume();
    }

    public void showErrorDialog(DialogInterface.OnClickListener onOkButtonClick) {
        MessageDialog.showDialog(this, "", getString(R.string.error_processing_updates),
                getString(R.string.support), getResources().getColor(R.color.primary_background_color), onOkButtonClick);
    }

     /**
      * Re-enables the OK button that its click listener disabled, once the installer has been
      * launched.
      */
     void navigateToInstallActivity(String installPath) {
        installApk(this, installPath);
         findViewById(R.id.btn_ok).setClickable(true);
    }

    private File copyFileToInternalMemory(Context context, File sourceFile){
        // Removes any earlier copy with the same name so a fresh file is written.
        context.deleteFile(sourceFile.getName());
        try (InputStream inputStream = new FileInputStream(sourceFile);
             OutputStream outputStream = context.openFileOutput(sourceFile.getName(), Context.MODE_PRIVATE)) {

            byte[] buffer = new byte[1024];
            int bytesRead;
            // read returns -1 at end of stream, which ends the loop; each pass copies at most 1024
            // bytes.
            while ((bytesRead = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, bytesRead);
            }
            outputStream.flush();
        } catch (Exception e) {
            // A failed copy is only logged; the method still returns the target File, which may
            // then be partial or absent.
            Log.e(TAG, e.getMessage());
        }
        // openFileOutput writes into getFilesDir, so this File points at the copy just written.
        File result = new File(context.getFilesDir(), sourceFile.getName());
        result.setReadable(true, false);
        return result;
    }

    private void installApk(Context context, String installUri) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            File sourceFile = new File(Uri.parse(installUri).getPath());
            // copy the file to internal storage
            File file = copyFileToInternalMemory(this, sourceFile);
            // get the copied file and get the according Uri by the FileProvider
            Uri contentUri = FileProvider.getUriForFile(context, context.getPackageName(), file);
            context.grantUriPermission(context.getPackageName(), contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive" );
            // Lets the activity that handles the intent read the content Uri.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(intent);
        } else {
            Navigator.navigateToInstall(this, installUri);
        }
    }

    public void navigateToEmptyScreen() {
        navigateToScreen(mainScreenHolder, R.id.rl_empty_screen);
    }

    public void navigateToStartScreen() {
        navigateToScreen(mainScreenHolder, R.id.rl_start_screen);
    }

    public void navigateToCheckingScreen() {
        navigateToScreen(mainScreenHolder, R.id.rl_checking_for_updates);
    }

    public void navigateToInstallScreen() {
        navigateToScreen(mainScreenHolder, R.id.rl_install_screen);
    }

    public void navigateToLoadingScreen() {
        navigateToScreen(mainScreenHolder, R.id.rl_loading_screen);
    }

    public void showNetworkIsNotAvailableDialog(DialogInterface.OnClickListener onOkButtonClick) {
        MessageDialog.showDialog(this, "Network is not available",
                getString(R.string.network_is_not_available),
                getString(R.string.retry), Color.BLACK, onOkButtonClick);
    }

    public void navigateToSupport(final String url, String backgroundColor, String textColor) {
        FragmentSupport fragmentSupport = new FragmentSupport();
        Bundle bundle = new Bundle();
        bundle.putString("defaultSupportURL", url);
        bundle.putString("BACKGROUND_COLOR", backgroundColor);
        bundle.putString("TEXT_COLOR", textColor);
        fragmentSupport.setArguments(bundle);
        addFragment(R.id.fragmentContainer, fragmentSupport);
    }

    /**
     * Hides every direct child of the holder, then shows the view with the given id; if that id is
     * not inside the holder, findViewById returns null and this throws.
     */
    private void navigateToScreen(ViewGroup parentView, int viewId) {
        final int childCount = parentView.getChildCount();

        for (int i=0;i<childCount;i++) {
            parentView.getChildAt(i).setVisibility(View.GONE);
        }
        parentView.findViewById(viewId).setVisibility(View.VISIBLE);
    }

    public void setDownloadProgress(int progress) {
        // Animates the bar from its current progress to the new value instead of jumping there.
        ObjectAnimator.ofInt(loading, "progress", progress).start();
    }

    public void setTextColor(String textColor) {
        // parseColor throws IllegalArgumentException for strings it cannot parse, such as a
        // missing leading "#" on a hex value.
        int color = Color.parseColor(textColor);

        ((TextView) findViewById(R.id.tv_licensee)).setTextColor(color);
        ((TextView) findViewById(R.id.tv_explanation)).setTextColor(color);
        ((TextView) findViewById(R.id.tv_support_start_screen)).setTextColor(color);
        ((TextView) findViewById(R.id.tv_support_install_screen)).setTextColor(color);
        ((TextView) findViewById(R.id.tv_checking_for_updates)).setTextColor(color);
        ((TextView) findViewById(R.id.tv_loading)).setTextColor(color);
        ((TextView) findViewById(R.id.tv_updates_text)).setTextColor(color);
        findViewById(R.id.btn_download).setBackgroundColor(color);
        findViewById(R.id.btn_ok).setBackgroundColor(color);
        // Layer 0 of the progress drawable takes the text color here, while setBackgroundColor
        // tints layer 1; the drawable must be a LayerDrawable with at least two layers.
        LayerDrawable layerDrawable = (LayerDrawable) ((ProgressBar) findViewById(R.id.pb_loading)).getProgressDrawable();
        layerDrawable.getDrawable(0).setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        ((ProgressBar) findViewById(R.id.pb_check_for_update)).getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
    }

    public void setBackgroundColor(String backgroundColor) {
        // The background color is reused as the button text color so labels contrast with buttons
        // filled in the text color.
        findViewById(R.id.background).setBackgroundColor(Color.parseColor(backgroundColor));
        ((TextView)findViewById(R.id.btn_download)).setTextColor(Color.parseColor(backgroundColor));
        ((TextView)findViewById(R.id.btn_ok)).setTextColor(Color.parseColor(backgroundColor));
        LayerDrawable layerDrawable = (LayerDrawable) ((ProgressBar) findViewById(R.id.pb_loading)).getProgressDrawable();
        layerDrawable.getDrawable(1).setColorFilter(Color.parseColor(backgroundColor), PorterDuff.Mode.SRC_ATOP);
    }

    public void setWelcomeScreenText(String text) {
        ((TextView)findViewById(R.id.tv_explanation)).setText(text);
    }

    public void setLicenseeName(String licenseeName) {
        // Upper-cases only the first character, e.g. "acme" becomes "Acme"; an empty string throws
        // StringIndexOutOfBoundsException.
        String capitalizedName = licenseeName.substring(0, 1).toUpperCase() + licenseeName.substring(1);
        ((TextView)findViewById(R.id.tv_licensee)).setText(capitalizedName);
    }

    public void hideDialogs() {
        MessageDialog.hide();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        presenter.onDestroy();
        // Dismisses any open dialog so it does not outlive the activity window.
        MessageDialog.hide();
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(closeAppReceiver);
    }

    private void addFragment(int containerId, Fragment fragment) {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Adding to the back stack makes Back remove the support fragment and reveal the screens
        // beneath.
        ft.add(containerId, fragment).addToBackStack(null);
        ft.commit();
    }

    public void setIcon(String url) {
        // Picasso loads the image asynchronously and sets it on the icon view when ready.
        Picasso.get().load(url).into((ImageView) findViewById(R.id.iv_installer_icon));
    }

    public void finishInstaller() {
        finish();
    }

    public void navigateToPermissionsActivity(Bundle bundle) {
        Intent intent = new Intent(this, PermissionsActivity.class);
        // All extras from the given bundle are passed on to PermissionsActivity.
        intent.putExtras(bundle);
        startActivity(intent);
    }

    private class CloseAppReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without an explicit package has a null getPackage and fails the equals
            // check, so only intents aimed at this package close the app.
            if (intent.getAction().equals(RemoveRecordReceiver.CLOSE_APP_ACTION) &&
                    context.getPackageName().equals(intent.getPackage())) {
                Log.d("Installer", "CloseAppReceived with intentPackage:" + intent.getPackage());
                finish();
                // Ends the whole process after finishing, not only this activity.
                System.exit(0);
            }
        }
    }
}
