/*
 * Tests pushed managed-application operations and the push-token flow, starting each from an
 * enrolled agent. Each application test sends an operation through push, then checks the
 * codeResult in the reply and the app's status row in the Applications table. Where a notification
 * is expected, it also checks the intent that ApplicationsListActivity starts when opened from it.
 * The token tests check what reaches the server and whether Config marks the token confirmed.
 */
package com.rendara.proactivanet.androidagent;

import static com.rendara.proactivanet.androidagent.MainActivityTest.install;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.Settings;

import com.rendara.proactivanet.androidagent.db.ProactivanetContract;
import com.rendara.proactivanet.androidagent.services.ProactivanetFcmListenerService;
import com.rendara.proactivanet.androidagent.settings.Config;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

/** Pushed managed-app operations, and the push token change. */
public class ApplicationOperationsTest extends PushTestCase {

    /**
     * Returns the status column of the app's row, or null when there is no row, so tests can
     * assert that an app was forgotten.
     */
    private Integer status(String appId) {
        try (Cursor c = app.getContentResolver().query(ProactivanetContract.Applications.CONTENT_URI, null,
                "app_id = ?", new String[]{appId}, null)) {
            return c.moveToFirst() ? c.getInt(c.getColumnIndex("status")) : null;
        }
    }

    /** The user taps the notification; the screen it opens asks Android to start this. */
    private Intent openedFrom(int notification) {
        // Building the activity with setup runs it through create, start and resume. The intent it
        // asks Android to start is then read back from the shadow application's queue.
        Robolectric.buildActivity(ApplicationsListActivity.class, tap(notification)).setup();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void installApplicationNotifiesWhenNotInstalled() throws Exception {
        enrolled();
        // Mail is already on the device, so installing it only records APK_INSTALLED and must not
        // raise an install notice.
        install(app, "com.example.mail");
        assertEquals("1", push("InstallApplication", "{\"appId\":\"com.example.mail\",\"appName\":\"Mail\"}").getString("codeResult"));
        assertEquals(Integer.valueOf(AppProactivanetInfo.APK_INSTALLED), status("com.example.mail"));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification shown : shadowOf(notifications).getAllNotifications()) {
            assertNotEquals(app.getString(R.string.notification_install_title), shown.extras.getString(Notification.EXTRA_TITLE));
        }

        assertEquals("1", push("InstallApplication", "{\"appId\":\"com.example.chat\",\"appName\":\"Chat\"}").getString("codeResult"));
        // Chat is not installed, so it is recorded as APK_TO_INSTALL and the user is prompted.
        assertEquals(Integer.valueOf(AppProactivanetInfo.APK_TO_INSTALL), status("com.example.chat"));
        // Another pushed operation leaves the install notice in place
        push("GetEMMcVersion", "7.1");
        assertTrue(importance(1) > NotificationManager.IMPORTANCE_NONE);
        Intent install = openedFrom(1);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The prompt opens the store listing for the package id.
        assertEquals("market://details?id=com.example.chat", install.getDataString());
    }

    @Test
    public void installApplicationURLDownloadsTheApk() throws Exception {
        enrolled();
        File apk = File.createTempFile("chat", ".apk");
        // A four-byte file whose first bytes are the zip signature, served to the agent through a
        // file: URI.
        Files.write(apk.toPath(), new byte[]{'P', 'K', 3, 4});
        // The phone's shared storage, with its Download folder
        File storage = Files.createTempDirectory("sdcard").toFile();
        new File(storage, "Download").mkdir();
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(storage.toPath());
        // Allows installs from outside the store, which the agent needs before it offers the
        // downloaded file.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 1);
        JSONObject result = push("InstallApplicationURL",
                new JSONObject().put("appId", "com.example.chat").put("appName", "Chat").put("appURL", apk.toURI().toString()).toString());
        assertEquals("1", result.getString("codeResult"));
        assertEquals(Integer.valueOf(AppProactivanetInfo.APK_TO_INSTALL), status("com.example.chat"));
        Intent install = openedFrom(1);
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        // The installer is handed a content: URI, not a raw file path.
        assertEquals("content", install.getData().getScheme());
        // Four bytes, the same length as the source file, stored in Download under the appId plus
        // ".apk".
        assertEquals(4, new File(storage, "Download/com.example.chat.apk").length());
    }

    @Test
    public void removeApplicationNotifiesOrForgetsTheApp() throws Exception {
        enrolled();
        install(app, "com.example.mail");
        push("InstallApplication", "{\"appId\":\"com.example.mail\",\"appName\":\"Mail\"}");
        // After these two pushes, mail is marked installed and chat is marked to install.
        push("InstallApplication", "{\"appId\":\"com.example.chat\",\"appName\":\"Chat\"}");

        assertEquals("1", push("RemoveApplication", "com.example.chat").getString("codeResult"));
        // Chat was never installed, so removing it just deletes its row and shows nothing.
        assertNull(status("com.example.chat"));
        assertEquals("1", push("RemoveApplication", "com.example.mail").getString("codeResult"));
        // Mail is on the device, so it is marked APK_TO_REMOVE and the user is asked to uninstall
        // it.
        assertEquals(Integer.valueOf(AppProactivanetInfo.APK_TO_REMOVE), status("com.example.mail"));
        // Shown on a channel that lets it through from Android 8 on
        assertTrue(importance(0) > NotificationManager.IMPORTANCE_NONE);
        Intent uninstall = openedFrom(0);
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:com.example.mail", uninstall.getDataString());

        // An app the agent has no record of is answered with "0".
        assertEquals("0", push("RemoveApplication", "com.example.other").getString("codeResult"));
    }

    @Test
    public void newTokenIsSentToTheServer() throws Exception {
        Config config = enrolled();
        config.setToken("fcm-old");
        // The service's new-token callback is called directly, as the push library would call it.
        Robolectric.setupService(ProactivanetFcmListenerService.class).onNewToken("fcm-new");
        assertEquals("fcm-new", server.token);
        // The first request the server saw carries the previous token under tokenOld.
        assertEquals("fcm-old", server.requests.get(0).getString("tokenOld"));
        assertTrue(config.isTokenConfirmed());
    }

    @Test
    public void unconfirmedTokenIsSentAfterAnAcceptedInventory() throws Exception {
        Config config = enrolled();
        sendBattery();
        config.setOldToken("fcm-old");
        config.setToken("fcm-new");
        // Leaves a token change pending: a new token exists but the server has not yet confirmed
        // it.
        config.setTokenConfirmed(false);
        // A forced inventory; once the server accepts it, the pending token is sent and then
        // marked confirmed.
        push("InventoryRequest", "{\"force\":true,\"debug\":false}");
        assertEquals("fcm-new", server.token);
        assertTrue(config.isTokenConfirmed());
    }
}
