package com.bralevo.installer.app;

import static com.bralevo.installer.app.AppHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralevo.installer.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    private static long shortcutBroadcasts() {
        return shadowOf(app()).getBroadcastIntents().stream()
                .filter(i -> "com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())).count();
    }

    @Test
    public void firstStartCopiesConfigBroadcastsShortcutOnceAndShowsBranding() throws Exception {
        AppHost.grantStoragePermissions();
        Activity activity = AppHost.start();

        String bundled = AppHost.bundledConfig().toString();
        assertTrue(activity instanceof InstallerActivity);
        assertFalse(AndroidApplication.PREF.getBoolean("FIRST_LAUNCH", true));
        assertEquals(new JSONObject(bundled).toString(), new JSONObject(AndroidApplication.PREF.getString("INSTALLER_CONFIG", "")).toString());
        assertTrue(new File(app().getFilesDir(), "config.json").exists());
        assertEquals(1, shortcutBroadcasts());

        assertEquals("Example", ((TextView) activity.findViewById(R.id.tv_licensee)).getText().toString());
        assertEquals("Welcome! Download the app to start playing.", ((TextView) activity.findViewById(R.id.tv_explanation)).getText().toString());
        assertEquals(0xFF0D47A1, ((ColorDrawable) activity.findViewById(R.id.background).getBackground()).getColor());
        assertEquals(0xFFFFFFFF, ((TextView) activity.findViewById(R.id.tv_licensee)).getCurrentTextColor());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_start_screen).getVisibility());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        AppHost.start();
        assertEquals(1, shortcutBroadcasts());
    }
}
