/*
 * Checks the agent's screens against the data behind them. The screens covered are the config
 * screen and the applications list opened from MainActivity, the download and install of an app
 * given by URL, and the notifications posted by the install and remove tasks. The tests also cover
 * how a list row looks for each status and the warnings screen with its ignore flags. Helpers hide
 * the Robolectric steps: row() fills a ListView before reading a child, tap() clicks a list item
 * and returns the next started activity or null, and warnings() idles the main looper and lays the
 * RecyclerView out so its rows exist. addApp, install, grantAllBut and text come from
 * MainActivityTest.
 */
package com.rendara.proactivanet.androidagent;

import static com.rendara.proactivanet.androidagent.MainActivityTest.addApp;
import static com.rendara.proactivanet.androidagent.MainActivityTest.grantAllBut;
import static com.rendara.proactivanet.androidagent.MainActivityTest.install;
import static com.rendara.proactivanet.androidagent.MainActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rendara.proactivanet.androidagent.db.ProactivanetContract;
import com.rendara.proactivanet.androidagent.operations.InstallApplicationAsyncTask;
import com.rendara.proactivanet.androidagent.operations.RemoveApplicationAsyncTask;
import com.rendara.proactivanet.androidagent.settings.Config;
import com.rendara.proactivanet.androidagent.utils.Constants;
import com.rendara.proactivanet.androidagent.warnings.Warning;
import com.rendara.proactivanet.androidagent.warnings.WarningsListAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ScreensTest extends AgentTestCase {

    private View row(ListView list, int position) {
        // A shadowed ListView has no child views until its items are populated, so this runs
        // before every getChildAt.
        shadowOf(list).populateItems();
        return list.getChildAt(position);
    }

    private Intent tap(ApplicationsListActivity screen, int position) {
        shadowOf(screen.getListView()).performItemClick(position);
        // Returns null when the click started no activity, which the download test uses to see
        // that no install was offered.
        return shadowOf(screen).getNextStartedActivity();
    }

    private List<View> warnings(Activity screen) {
        // Idling applies pending list updates first; the RecyclerView only creates row views once
        // measured and laid out, and a height of 4000 leaves room for every row.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = screen.findViewById(R.id.warnings_list);
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    private static String title(View row) {
        return ((TextView) row.findViewById(R.id.item_warning_title)).getText().toString();
    }

    private static Button ignore(View row) {
        return row.findViewById(R.id.item_warning_button);
    }

    @Test
    public void configScreenShowsWhatTheServerConfigured() {
        Config config = enrolled();
        // The SSIDs are stored as a JSON array and the screen shows them joined with ", ".
        config.setSSIDS("[\"office\",\"lab\"]");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.btn_config).performClick();
        // The config button starts ConfigActivity, and the test builds that screen from the
        // started intent.
        Activity screen = Robolectric.buildActivity(ConfigActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();

        assertEquals("127.0.0.1", text(screen, R.id.url));
        // The frequency is shown with an "h." suffix.
        assertEquals("24 h.", text(screen, R.id.frequency));
        assertEquals("WiFi_3G", text(screen, R.id.send_method));
        assertEquals("office, lab", text(screen, R.id.ssids));
    }

    @Test
    public void appsScreenListsManagedAppsAndTapsGiveTheirIntents() {
        enrolled();
        // Only remove and installed exist in the package manager; store has a row but no package.
        install(app, "com.example.remove");
        install(app, "com.example.installed");
        addApp(app, "com.example.installed", null, AppProactivanetInfo.APK_INSTALLED);
        addApp(app, "com.example.store", null, AppProactivanetInfo.APK_TO_INSTALL);
        addApp(app, "com.example.remove", null, AppProactivanetInfo.APK_TO_REMOVE);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.btn_apps).performClick();
        ApplicationsListActivity screen = Robolectric.buildActivity(ApplicationsListActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();

        ListView list = screen.getListView();
        // The rows come back as remove, store, installed, not in the order they were added, each
        // with the icon for its status.
        String[] names = {"com.example.remove", "com.example.store", "com.example.installed"};
        int[] icons = {R.drawable.remove_app, R.drawable.install_app, R.drawable.installed_app};
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], ((TextView) row(list, i).findViewById(R.id.tvAppName)).getText().toString());
            assertEquals(icons[i], shadowOf(row(list, i).findViewById(R.id.tvAppStatus).getBackground()).getCreatedFromResId());
        }
        // Tapping the row to remove asks the system to delete that package; tapping the row to
        // install opens its store page by id.
        Intent uninstall = tap(screen, 0);
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:com.example.remove", uninstall.getDataString());
        Intent store = tap(screen, 1);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.example.store", store.getDataString());
    }

    @Test
    public void appsScreenClosesItsRowsWhenDestroyed() {
        ActivityController<ApplicationsListActivity> screen = Robolectric.buildActivity(ApplicationsListActivity.class).setup();
        // The adapter's cursor is kept before the screen is recreated, so the check sees that the
        // old screen closed it when it was destroyed.
        Cursor rows = ((android.widget.CursorAdapter) screen.get().getListAdapter()).getCursor();
        // The phone is turned: the screen is destroyed and made again
        screen.recreate();
        assertTrue(rows.isClosed());
    }

    @Test
    public void appWithUrlIsDownloadedAndInstalledThroughTheFileProvider() throws Exception {
        // The app's URL is a file: URI to a three-byte file, so the download needs no network.
        File apk = File.createTempFile("app", ".apk");
        apk.deleteOnExit();
        Files.write(apk.toPath(), new byte[]{1, 2, 3});
        addApp(app, "com.example.url", apk.toURI().toString(), AppProactivanetInfo.APK_TO_INSTALL);
        ApplicationsListActivity screen = Robolectric.setupActivity(ApplicationsListActivity.class);

        // Unknown sources off: the information dialog leads to the security settings
        assertEquals(null, tap(screen, 0));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The looper is idled after the click so the activity start it leads to is recorded before
        // it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());

        // As on a phone, Download is under the external storage root; unknown sources on
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // The setting is turned on so the next taps go past the information dialog.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 1);
        // Nothing at the URL yet: the download fails and no install is offered
        Files.delete(apk.toPath());
        // With the file gone the download fails and the tap starts nothing.
        assertEquals(null, tap(screen, 0));
        Files.write(apk.toPath(), new byte[]{1, 2, 3});
        // With the file back, the tap starts a package install whose data is a FileProvider
        // content URI under downloads, named after the app id.
        Intent installIntent = tap(screen, 0);
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, installIntent.getAction());
        assertEquals("content://com.rendara.proactivanet.androidagent.fileprovider/downloads/com.example.url.apk",
                installIntent.getDataString());
        // The row's path now points at the downloaded copy, named appId.apk and three bytes long
        // like the source.
        Cursor row = app.getContentResolver().query(ProactivanetContract.Applications.CONTENT_URI, null, null, null, null);
        row.moveToFirst();
        File stored = new File(row.getString(row.getColumnIndex("path")));
        row.close();
        assertEquals("com.example.url.apk", stored.getName());
        assertEquals(3, stored.length());
    }

    @Test
    public void installAndUninstallNotificationsOpenTheScreenOnTheirApp() {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        install(app, "com.example.old");
        addApp(app, "com.example.old", null, AppProactivanetInfo.APK_INSTALLED);
        // The remove task takes the package name as params and the install task takes JSON with
        // appId and appName; their notifications are read back as ids 0 and 1 in that order.
        new RemoveApplicationAsyncTask(app).execute(new Intent()
                .putExtra(app.getString(R.string.extra_params), "com.example.old"));
        new InstallApplicationAsyncTask(app).execute(new Intent().putExtra(app.getString(R.string.extra_params),
                "{\"appId\":\"com.example.new\",\"appName\":\"New\"}"));

        // Opening the list screen from a notification's intent makes it start the intent for that
        // app straight away: package:com.example.old for the removal, the store page for the new
        // app.
        Intent tapped = shadowOf(shadowOf(notifications).getNotification(0).contentIntent).getSavedIntent();
        ApplicationsListActivity screen = Robolectric.buildActivity(ApplicationsListActivity.class, tapped).setup().get();
        assertEquals("package:com.example.old", shadowOf(screen).getNextStartedActivity().getDataString());

        tapped = shadowOf(shadowOf(notifications).getNotification(1).contentIntent).getSavedIntent();
        screen = Robolectric.buildActivity(ApplicationsListActivity.class, tapped).setup().get();
        assertEquals("market://details?id=com.example.new", shadowOf(screen).getNextStartedActivity().getDataString());
        // Once both screens have opened, no notification is left.
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void appRowLookFollowsItsStatus() {
        // The adapter is made with no cursor; a MatrixCursor with _id, name and status supplies
        // rows whose status is 0, 1 and 2.
        ApplicationsCursorAdapter adapter = new ApplicationsCursorAdapter(app, null, false);
        android.database.MatrixCursor cursor = new android.database.MatrixCursor(new String[]{"_id", "name", "status"});
        int[] backgrounds = {R.drawable.background_list_row_application_pending,
                R.drawable.background_list_row_application_pending, R.drawable.background_list_row_application};
        int[] colors = {R.color.app_list_to_remove_name_color, R.color.app_list_to_install_name_color,
                R.color.app_list_installed_name_color};
        int[] icons = {R.drawable.remove_app, R.drawable.install_app, R.drawable.installed_app};
        for (int status = 0; status < 3; status++) cursor.addRow(new Object[]{status, "App", status});
        cursor.moveToFirst();
        // One view is made and then bound for each status in turn, so every bind must set the
        // background, the name colour and the icon, not only the first.
        View view = adapter.newView(app, cursor, new android.widget.FrameLayout(app));
        for (int status = 0; status < 3; status++) {
            cursor.moveToPosition(status);
            adapter.bindView(view, app, cursor);
            // Statuses 0 and 1 share the pending background, and status 2 uses the plain one.
            assertEquals(backgrounds[status], shadowOf(view.getBackground()).getCreatedFromResId());
            assertEquals(app.getColor(colors[status]), ((TextView) view.findViewById(R.id.tvAppName)).getCurrentTextColor());
            assertEquals(icons[status], shadowOf(view.findViewById(R.id.tvAppStatus).getBackground()).getCreatedFromResId());
        }
    }

    @Test
    public void warningsScreenListsWhatIsMissingAndAsksForIt() {
        // With every permission but the camera granted and battery optimisation still applied,
        // exactly two warnings show, camera first.
        grantAllBut(app, Manifest.permission.CAMERA);
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), false);
        WarningsActivity screen = Robolectric.setupActivity(WarningsActivity.class);
        List<View> rows = warnings(screen);
        assertEquals(2, rows.size());
        assertEquals(app.getString(R.string.label_camera), title(rows.get(0)));
        assertEquals(app.getString(R.string.battery_optimization_title), title(rows.get(1)));

        // Ignoring stores the camera flag and turns the button to ignored and disabled, but the
        // row stays in the list.
        ignore(rows.get(0)).performClick();
        assertTrue(Config.getInstance().isCameraPermissionIgnored());
        assertEquals(app.getString(R.string.warnings_ignored), ignore(rows.get(0)).getText().toString());
        assertFalse(ignore(rows.get(0)).isEnabled());

        // Tapping the row asks for the camera permission; once it is granted and the result is
        // delivered, the camera row goes.
        rows.get(0).performClick();
        assertEquals(Manifest.permission.CAMERA, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        screen.onRequestPermissionsResult(Constants.CAMERA, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        rows = warnings(screen);
        assertEquals(1, rows.size());

        // The battery row opens the settings for a result. Once optimisation is ignored and the
        // result comes back, the list holds one row that says there are no warnings, with its
        // ignore button hidden.
        rows.get(0).performClick();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, settings.getAction());
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        rows = warnings(screen);
        assertEquals(1, rows.size());
        assertEquals(app.getString(R.string.warnings_none), ((TextView) rows.get(0).findViewById(R.id.item_warning_description)).getText().toString());
        assertEquals(View.GONE, ignore(rows.get(0)).getVisibility());
    }

    @Test
    public void mainWarningsLinkFollowsTheIgnoreFlags() {
        enrolled();
        grantAllBut(app, Manifest.permission.CAMERA);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        View link = main.get().findViewById(R.id.linear_warning_description);
        // A missing camera permission shows the warnings link on the main screen.
        assertEquals(View.VISIBLE, link.getVisibility());

        link.performClick();
        Intent opened = shadowOf(main.get()).getNextStartedActivity();
        // Main is paused while the warnings screen runs and resumed afterwards; on resume the link
        // is checked again and is hidden once the only warning is ignored.
        main.pause();
        WarningsActivity screen = Robolectric.buildActivity(WarningsActivity.class, opened).setup().get();
        ignore(warnings(screen).get(0)).performClick();
        main.resume();
        assertEquals(View.GONE, link.getVisibility());
    }

    @Test
    public void eachWarningShowsIgnoredOnceItsFlagIsStored() {
        // Every warning id is tried in turn, each with its own adapter holding just that one
        // warning.
        int[] ids = {Constants.GET_ACCOUNTS, Constants.READ_CONTACTS, Constants.READ_PHONE_STATE, Constants.CAMERA,
                Constants.ACCESS_COARSE_LOCATION, Constants.ACCESS_FINE_LOCATION, Constants.WRITE_EXTERNAL_STORAGE,
                Constants.ADMIN, Constants.STATS, Constants.BATTERY_OPT, Constants.ACCESS_BACKGROUND_LOCATION,
                Constants.PERMISSIONS_AUTO_RESET};
        WarningsActivity screen = Robolectric.setupActivity(WarningsActivity.class);
        android.widget.FrameLayout parent = new android.widget.FrameLayout(screen);
        for (int id : ids) {
            WarningsListAdapter adapter = new WarningsListAdapter(screen,
                    Collections.singletonList(new Warning(id, "title", "description")));
            adapter.setClickListener(screen);
            // Before the click the button offers to ignore; afterwards a freshly bound holder
            // shows ignored and disabled, so a bind reads the flag stored for that id rather than
            // the old button's state.
            WarningsListAdapter.ViewHolder before = adapter.onCreateViewHolder(parent, 0);
            adapter.onBindViewHolder(before, 0);
            // The id is the assertion message, naming which warning failed.
            assertEquals(String.valueOf(id), app.getString(R.string.warnings_ignore), before.ignoreButton.getText().toString());
            before.ignoreButton.performClick();
            WarningsListAdapter.ViewHolder after = adapter.onCreateViewHolder(parent, 0);
            adapter.onBindViewHolder(after, 0);
            assertEquals(String.valueOf(id), app.getString(R.string.warnings_ignored), after.ignoreButton.getText().toString());
            assertFalse(after.ignoreButton.isEnabled());
        }
    }
}
