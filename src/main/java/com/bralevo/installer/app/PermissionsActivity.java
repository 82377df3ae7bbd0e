/*
 * Shows a waiting screen styled from the extras built by Model.getBundle until the needed
 * permissions are granted, then opens InstallerActivity and closes itself. Every onResume decides
 * between moving on, asking for permissions, or revealing an error with a button to the system
 * settings page. A denial in the request dialog is saved in permissionsCancelled and passed to
 * PermissionUtils.canRequestPermissions on later resumes.
 */
package com.bralevo.installer.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralevo.installer.R;
import com.bralevo.installer.app.utils.PermissionUtils;
import com.squareup.picasso.Picasso;

public class PermissionsActivity extends Activity {

    /**
     * Set from each permission result, true after a denial and false after a grant.
     */
    private boolean permissionsCancelled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("Permissions", "onCreate");
        setContentView(R.layout.permissions);
        initViews(getIntent().getExtras());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs on return from the settings page, so permissions granted there lead
        // straight to the installer.
        if (PermissionUtils.arePermissionsGranted(this)) {
            navigateToInstaller();
        } else if (PermissionUtils.canRequestPermissions(this, permissionsCancelled)) {
            PermissionUtils.requestPermissions(this);
        } else {
            showError();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d("Permissions", "onRequestPermissionsResult");

        // Results for other request codes are ignored.
        if (requestCode == PermissionUtils.PERMISSIONS_REQUEST_CODE) {
            boolean permissionsGranted = PermissionUtils.onRequestPermissionsResult(requestCode, permissions, grantResults);
            if (permissionsGranted) {
                navigateToInstaller();
            } else showError();
            // Saved after acting on the result so the next onResume can take the denial into
            // account.
            permissionsCancelled = !permissionsGranted;
        }
    }

    private void initViews(Bundle bundle) {
        Log.d("Permissions", "initViews");

        // The extras must come from Model.getBundle. Each value may be null.
        String textColor = bundle.getString(Model.TEXT_COLOR);
        String backgroundColor = bundle.getString(Model.BACKGROUND_COLOR);
        String licenseeName = bundle.getString(Model.LICENSEE_NAME);
        String imageUrl = bundle.getString(Model.IMAGE_URL);

        View background = findViewById(R.id.background);
        ImageView icon = findViewById(R.id.iv_installer_icon);
        TextView licensee = findViewById(R.id.tv_licensee);
        TextView storagePermissions = findViewById(R.id.permissions_tv);
        TextView settingsButton = findViewById(R.id.settings_button);


        // Text and icon are set first. The first color that fails to parse skips the remaining
        // styling, but the click listener below is still attached.
        try {
            licensee.setText(licenseeName);
            Picasso.get().load(imageUrl).into(icon);
            background.setBackgroundColor(Color.parseColor(backgroundColor));
            licensee.setTextColor(Color.parseColor(textColor));
            storagePermissions.setTextColor(Color.parseColor(textColor));
            // The button uses the two colors swapped against the text, as a filled button.
            settingsButton.setBackgroundColor(Color.parseColor(textColor));
            settingsButton.setTextColor(Color.parseColor(backgroundColor));
        } catch (Exception e) {
            e.printStackTrace();
        }

        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navigateToSettings();
            }
        });


    }

    private void showError() {
        Log.d("Permissions", "showError");
        // Reveals the explanation and the settings button together.
        findViewById(R.id.permissions_tv).setVisibility(View.VISIBLE);
        findViewById(R.id.settings_button).setVisibility(View.VISIBLE);
    }


    private void navigateToSettings() {
        Log.d("Permissions", "navigateToSettings");
        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Targets this app's own details page, where the user can grant permissions by hand.
        i.setData(Uri.fromParts("package", this.getPackageName(), null));
        startActivity(i);
    }

    private void navigateToInstaller() {
        Log.d("Permissions", "navigateToInstaller");
        startActivity(new Intent(this, InstallerActivity.class));
        // finish removes this screen so going back from the installer does not return here.
        finish();
    }

}
