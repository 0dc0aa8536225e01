/*
 * Main screen of a device agent that enrols the device from an incoming link, shows inventory
 * dates, and warns about missing permissions and settings. Enrolment is a chain of screens, one
 * after another: a data URI in the launching intent leads to the battery optimization prompt, then
 * the runtime permissions, background location, permission auto-reset, device admin activation and
 * usage-access steps, and finally manageURLScheme, which stores the link's server URL and
 * invitation id in Config. Each step resumes through a request code handled in onActivityResult or
 * onRequestPermissionsResult, and mOpenUri carries the link across them. The layout follows the
 * agent status held in the Config singleton, refreshed through ConfigListener callbacks and a
 * content observer on the applications table. A package add/remove receiver and that observer are
 * registered and unregistered in matching lifecycle methods.
 */
package com.rendara.proactivanet.androidagent;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.bosphere.filelogger.FL;
import com.bosphere.filelogger.FLConfig;
import com.bosphere.filelogger.FLConst;
import com.rendara.proactivanet.androidagent.db.ProactivanetContract;
import com.rendara.proactivanet.androidagent.inventory.InventoryErrors;
import com.rendara.proactivanet.androidagent.inventory.InventoryItemListener;
import com.rendara.proactivanet.androidagent.inventoryData.DataUsageItem;
import com.rendara.proactivanet.androidagent.manager.URLSchemeManager;
import com.rendara.proactivanet.androidagent.receivers.AppInstallationBroadcastReceiver;
import com.rendara.proactivanet.androidagent.receivers.ProactivanetDeviceAdminReceiver;
import com.rendara.proactivanet.androidagent.settings.Config;
import com.rendara.proactivanet.androidagent.settings.ConfigListener;
import com.rendara.proactivanet.androidagent.utils.AlertUtils;
import com.rendara.proactivanet.androidagent.utils.Log;
import com.rendara.proactivanet.androidagent.utils.PermissionsAutoResetUtils;
import com.rendara.proactivanet.androidagent.utils.SendInventoryUtils;
import com.rendara.proactivanet.androidagent.utils.Utils;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Registers itself with Config as a ConfigListener so status and date changes redraw the screen,
 * and passes itself as the listener to DataUsageItem in onActivityResult.
 */
public class MainActivity extends Activity implements ConfigListener, InventoryItemListener {

    /**
     * Request codes that route results back to this activity. INITIAL_PERMISSIONS_REQUEST and
     * ACCESS_BACKGROUND_LOCATION_PERMISSION_REQUEST arrive in onRequestPermissionsResult. The
     * others arrive in onActivityResult, with PERMISSIONS_AUTO_RESET_REQUEST passed through
     * PermissionsAutoResetUtils. Values must stay distinct within each callback, or one step would
     * resume as another.
     */
    private static final int INITIAL_PERMISSIONS_REQUEST = 0;
    private static final int DEVICE_ADMIN = 1;
    private static final int GPLAYSERVICES_DIALOG = 2;
    private static final int USE_STATS_PERMISSION = 3;
    private static final int POWER_OPTIMIZATION = 4;
    private static final int ACCESS_BACKGROUND_LOCATION_PERMISSION_REQUEST = 5;
    private static final int PERMISSIONS_AUTO_RESET_REQUEST = 6;

    private Button mBtnSendInventory;
    private TextView mErrorMsg;
    private TextView mLastInventoryLabel;
    private TextView mLastInventoryDate;
    private TextView mNextInventoryLabel;
    private TextView mNextInventoryDate;
    private Button mBtnApps;
    private TextView mBtnConfiguration;
    private TextView mVersion;
    private LinearLayout linearWarningDesc;

    /**
     * Package add/remove receiver, registered in onCreate and unregistered in onDestroy.
     */
    private AppInstallationBroadcastReceiver br;
    /**
     * Error text taken from the link's error parameter. While it is non-null, the enrolled and
     * not-enrolled layouts show it in place of their own status text. onCreate resets it to null.
     */
    private String mError;
    private Config mConfig;
    private Utils mUtils;
    /**
     * Holds only the Play services error dialog, so onPause can dismiss it if it is still showing.
     */
    private Dialog dialog;
    /**
     * Data URI of the launching intent. It is kept through the settings and permission round trips
     * so the last enrolment step can parse it with manageURLScheme.
     */
    private Uri mOpenUri;

    /**
     * Watches the applications table between onStart and onStop and redraws the layout on every
     * change.
     */
    private ContentObserver mAppsCotentObserver;

    /**
     * Used both to create the notification channel and to build the notification, so both uses
     * must stay the same string.
     */
    private static final String CHANNEL_ID = "Proactivanet Notificaciones";

    /**
     * Order matters here: every view that setTextFont touches must be looked up first, which is
     * why the three buttons are found before that call. onStart later relies on all of these
     * fields when it calls agentStatusChanged.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mErrorMsg = (TextView) findViewById(R.id.error_msg);
        mLastInventoryLabel = (TextView) findViewById(R.id.label_last_inventory);
        mLastInventoryDate = (TextView) findViewById(R.id.last_inventory_date);
        mNextInventoryLabel = (TextView) findViewById(R.id.label_next_inventory);
        mNextInventoryDate = (TextView) findViewById(R.id.next_inventory_date);
        mVersion = (TextView) findViewById(R.id.version);
        linearWarningDesc = (LinearLayout) findViewById(R.id.linear_warning_description);

        // File logging at verbose level and above into a proactivanet_log directory on external
        // storage, with old files removed by count.
        FL.init(new FLConfig.Builder(this)
                .minLevel(FLConst.Level.V)
                .logToFile(true)
                .dir(new File(Environment.getExternalStorageDirectory(), "proactivanet_log"))
                .retentionPolicy(FLConst.RetentionPolicy.FILE_COUNT)
                .build());
        FL.setEnabled(true);

        // These checks read Config.getInstance() themselves, so they can run before mConfig is
        // assigned.
        checkWarnings();
        checkPermissionNotification();

        checkAutoStartApp();

        mError = null;
        mUtils = new Utils(this);

        // The listener stays registered until onDestroy, so Config callbacks can reach this
        // activity at any point in between.
        mConfig = Config.getInstance();
        mConfig.registerListener(this);
        // Both dates are stored as millisecond values and shown with the same pattern used by the
        // date-change callbacks.
        mLastInventoryDate.setText(mUtils.getDate(mConfig.getLastInventoryDate(), "yyyy-MM-dd HH:mm:ss"));
        mNextInventoryDate.setText(mUtils.getDate(mConfig.getNextInventoryDate(), "yyyy-MM-dd HH:mm:ss"));
        mVersion.setText(getResources().getString(R.string.version_text) + mUtils.getAppVersion());

        mBtnSendInventory = (Button) findViewById(R.id.btn_inventory);
        mBtnApps = (Button) findViewById(R.id.btn_apps);
        mBtnConfiguration = (TextView) findViewById(R.id.btn_config);

        setTextFont();

        // The launching intent goes through the same path that onNewIntent uses later.
        handleURLScheme(getIntent());

        //Registramos el BroadcastReceiver
        br = new AppInstallationBroadcastReceiver();
        // Package broadcasts carry package: data URIs, so without the data scheme the filter would
        // match neither action.
        IntentFilter filter = new IntentFilter();
        filter.addDataScheme("package");
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        registerReceiver(br, filter);

        // Example: if the stored next date lies one hour in the past, work and an alarm are both
        // rescheduled from the current time, and one forced inventory is sent straight away.
        if (mConfig.getNextInventoryDate() < System.currentTimeMillis()) {
            // El próximo inventario ya ha vencido: lo reprogramamos y lanzamos uno forzado
            FL.v("Reprogramamos");
            new SendInventoryUtils().programInventoryWork(this, System.currentTimeMillis());
            new SendInventoryUtils().sendForcedInventory(getBaseContext());
            new SendInventoryUtils().programInventoryAlarm(this, System.currentTimeMillis());
        }

        // In Android 10 permission ACCESS_BACKGROUND_LOCATION is required
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                && (!EasyPermissions.hasPermissions(this,
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION))
                && !mConfig.isBackgroundLocationPermissionIgnored()
                && (mConfig.getAgentStatus() == AppProactivanetInfo.APP_ENROLLMENTFINISHED)) {

            // Written before the permission request goes out.
            mConfig.setNewPermissionsRequired(0);

            ActivityCompat.requestPermissions(this,
                    new String[]{
                            Manifest.permission.ACCESS_BACKGROUND_LOCATION
                    }, 99);
        }
    }

    /**
     * Brings application rows back in line with what is really installed, then redraws the apps
     * button and the warning banner. The reconciliation may have changed statuses, which is why
     * the apps button is drawn after it.
     */
    @Override
    protected void onResume() {
        ContentResolver resolver;
        Cursor c;
        String sortOrder;

        super.onResume();
        resolver = getContentResolver();
        // Reads every row of the applications table, ordered by ascending status.
        sortOrder = String.format("%s ASC", ProactivanetContract.Applications.STATUS);
        c = resolver.query(ProactivanetContract.Applications.CONTENT_URI, null, null, null, sortOrder);
        dobleCheckAppsInstalled(c);
        c.close();
        setBtnAppsStatus();

        checkWarnings();
    }

    /**
     * Shows, at most once, a prompt leading to a manufacturer-specific autostart settings screen.
     * The ask flag is cleared before anything else, so even a failure below never brings the
     * prompt back. Five manufacturer names each map to an explicit component. For any other
     * manufacturer the intent has no component and no action, and the dialog appears only if the
     * package manager resolves the intent to at least one activity.
     */
    private void checkAutoStartApp() {
        final Config config = Config.getInstance();
        if (config.askForAutoStart()) {
            config.setAskForAutoStart(false);

            String manufacturer = android.os.Build.MANUFACTURER;
            try {
                final Intent intent = new Intent();
                if ("xiaomi".equalsIgnoreCase(manufacturer)) {
                    intent.setComponent(new ComponentName("com.miui.securitycenter",
                            "com.miui.permcenter.autostart.AutoStartManagementActivity"));
                } else if ("oppo".equalsIgnoreCase(manufacturer)) {
                    intent.setComponent(new ComponentName("com.coloros.safecenter",
                            "com.coloros.safecenter.permission.startup.StartupAppListActivity"));
                } else if ("vivo".equalsIgnoreCase(manufacturer)) {
                    intent.setComponent(new ComponentName("com.vivo.permissionmanager",
                            "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"));
                } else if ("Letv".equalsIgnoreCase(manufacturer)) {
                    intent.setComponent(new ComponentName("com.letv.android.letvsafe",
                            "com.letv.android.letvsafe.AutobootManageActivity"));
                } else if ("Honor".equalsIgnoreCase(manufacturer)) {
                    intent.setComponent(new ComponentName("com.huawei.systemmanager",
                            "com.huawei.systemmanager.optimize.process.ProtectActivity"));
                }

                // Checks that the vendor screen exists before offering it; without a match no
                // dialog appears.
                List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent,
                        PackageManager.MATCH_DEFAULT_ONLY);
                if (list.size() > 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getResources().getString(R.string.autostart_title));
                    builder.setMessage(getResources().getString(R.string.autostart_message));
                    builder.setIcon(android.R.drawable.ic_dialog_alert);
                    builder.setPositiveButton(getResources().getString(android.R.string.ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    startActivity(intent);
                                }
                            });
                    builder.setNegativeButton(getResources().getString(android.R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });

                    builder.show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Walks the cursor it is given without closing it; the caller owns and closes it. For each row
     * it asks the package manager whether the app id is installed and rewrites the status to
     * installed or to-install. Rows marked for removal keep their status.
     */
    private void dobleCheckAppsInstalled(Cursor cursor) {
        PackageManager pm;
        String packageName;

        pm = getPackageManager();
        while (cursor.moveToNext()) {
            packageName = cursor.getString(cursor.getColumnIndex("app_id"));
            // Rows marked for removal are left as they are
            if (cursor.getInt(cursor.getColumnIndex("status")) == AppProactivanetInfo.APK_TO_REMOVE) continue;
            if (!isPackageInstalled(packageName, pm)) {
                updateApplicationStatus(packageName, AppProactivanetInfo.APK_TO_INSTALL);
            } else {
                updateApplicationStatus(packageName, AppProactivanetInfo.APK_INSTALLED);
            }
        }
    }

    /**
     * getPackageGids throws NameNotFoundException for a package that is not installed, so the call
     * serves only as an existence check and its result is discarded.
     */
    private boolean isPackageInstalled(String packagename, PackageManager packageManager) {
        try {
            packageManager.getPackageGids(packagename);
            return true;
        } catch (NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Looks the row up by app id first and updates it only if the row exists. The update also
     * clears its path to an empty string. Returns true when at least one row changed; the caller
     * here ignores that result.
     */
    private boolean updateApplicationStatus(String appId, int status) {
        int nrows = 0;
        ContentResolver contentResolver;
        Cursor c;
        ContentValues values;

        contentResolver = getContentResolver();
        values = new ContentValues();
        values.put("path", "");
        values.put("status", status);
        c = contentResolver.query(
                ProactivanetContract.Applications.CONTENT_URI,
                null,
                String.format("%s = ?", ProactivanetContract.Applications.APP_ID),
                new String[]{appId},
                null);
        if (c.moveToNext()) {
            nrows = contentResolver.update(
                    ProactivanetContract.Applications.CONTENT_URI,
                    values,
                    String.format("%s = ?", ProactivanetContract.Applications.APP_ID),
                    new String[]{appId});
        }
        // The lookup cursor is closed whether or not an update ran.
        c.close();
        return (nrows > 0);
    }

    /**
     * Picks one of three exclusive cases from the intent's extras. Integer.MIN_VALUE marks an
     * extra that is absent. With a notification id, it cancels that notification and either shows
     * the notification's title and text or opens the system new-password screen. With only a
     * source code, it shows the Play services error dialog. With neither, a data URI starts the
     * enrolment chain.
     */
    protected void handleURLScheme(Intent intent) {
        int notificationId;
        int errorCode;
        NotificationManager notifyManager;

        if (intent != null) {
            notificationId = intent.getIntExtra(getString(R.string.extra_notification_id), Integer.MIN_VALUE);
            errorCode = intent.getIntExtra(getString(R.string.extra_source), Integer.MIN_VALUE);
            if (notificationId != Integer.MIN_VALUE) {
                notifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notifyManager.cancel(notificationId);
                // The password notification opens the system screen for setting a new device
                // password instead of a text dialog.
                if (notificationId != AppProactivanetInfo.PASSWORD_NOTIFICATION) {
                    final String title;
                    final String message;

                    title = intent.getStringExtra(getString(R.string.extra_notification_title));
                    message = intent.getStringExtra(getString(R.string.extra_notification_text));
                    AlertDialog dialog = new AlertDialog.Builder(this).setTitle(title).setMessage(message).create();
                    // The listener is empty because pressing an AlertDialog button dismisses the
                    // dialog by itself.
                    dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.btn_exit), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    dialog.show();
                } else {
                    Intent i = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
                    startActivity(i);
                }
            } else if (errorCode != Integer.MIN_VALUE) {
                Log.d("PROACTIVANET", getClass().getSimpleName(), "GooglePlayServiceErrorDialog");
                // Uses GPLAYSERVICES_DIALOG as the request code so the matching onActivityResult
                // case can finish this activity. The dialog is kept in a field so onPause can
                // dismiss it.
                dialog = GooglePlayServicesUtil.getErrorDialog(errorCode, this, GPLAYSERVICES_DIALOG);
                dialog.show();
            } else {
                mOpenUri = intent.getData();
                if (mOpenUri != null) {
                    // From Android 6 on, enrolment starts at the battery optimization prompt;
                    // older versions go straight to device admin activation.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        checkPowerOptimization();
                    } else {
                        launchEnrolment();
                    }
                }
            }
        }
    }

    /**
     * Both branches check the current grant state with checkSelfPermission and ignore
     * grantResults. So the initial case requires all seven permissions even when only
     * READ_PHONE_STATE was asked for, as happens after the usage-access step.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case INITIAL_PERMISSIONS_REQUEST:
                if ((ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED) &&
                        (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) &&
                        (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) &&
                        (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) &&
                        (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
                        (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
                        (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
                    // Android 10 and later add an explained request for background location.
                    // Accepting sends the system request with its own code; cancelling shows which
                    // permissions are still missing.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                        mConfig.setNewPermissionsRequired(0);

                        // Show warning message and request new permission
                        String permissionName = getString(R.string.permission_access_background_location);
                        String permissionDesc = getString(R.string.permission_access_background_location_desc)
                                + "\n" + getString(R.string.permission_access_background_location_desc_all_time);
                        AlertUtils.showMessage(MainActivity.this,
                                permissionName,
                                permissionDesc,
                                getString(R.string.btn_accept),
                                getString(R.string.btn_cancel),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        ActivityCompat.requestPermissions(MainActivity.this,
                                                new String[]{
                                                        Manifest.permission.ACCESS_BACKGROUND_LOCATION
                                                }, ACCESS_BACKGROUND_LOCATION_PERMISSION_REQUEST);
                                    }
                                },
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        configureErrorMessage();
                                    }
                                });
                    } else {
                        // Below Android 10 there is no background location step, so the chain
                        // moves straight to the auto-reset check.
                        checkPermissionsAutoReset();
                    }
                } else {
                    configureErrorMessage();
                }
                break;

            // A grant continues to the auto-reset check; a denial leaves the chain and lists what
            // is missing.
            case ACCESS_BACKGROUND_LOCATION_PERMISSION_REQUEST:
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    checkPermissionsAutoReset();
                } else {
                    configureErrorMessage();
                }
                break;
        }
    }

    /**
     * Builds the error line listing every permission or setting that is still missing. It collects
     * one label for each denied permission, adds location only once whichever location permissions
     * are denied, and adds the auto-reset label while auto-reset is not disabled. Example with
     * labels A, B, C: i=0 appends "A, ", i=1 appends "B" with no comma because it is next to last,
     * and i=2 appends " and C", giving "A, B and C". With two labels the result is "A and B", with
     * one just "A".
     */
    private void configureErrorMessage() {
        StringBuilder permissionNameBuild;
        String permissionName;
        List<String> pendingPermissions;

        permissionNameBuild = new StringBuilder();
        pendingPermissions = new ArrayList<>();

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_DENIED) {
            pendingPermissions.add(getResources().getString(R.string.label_accounts));
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_DENIED) {
            pendingPermissions.add(getResources().getString(R.string.label_contacts));
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_DENIED) {
            pendingPermissions.add(getResources().getString(R.string.label_phone_state));
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
            pendingPermissions.add(getResources().getString(R.string.label_camera));
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED) {
            pendingPermissions.add(getResources().getString(R.string.label_location));
        }
        // Location is named once, whichever of its permissions are missing
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED
                && !pendingPermissions.contains(getResources().getString(R.string.label_location))) {
            pendingPermissions.add(getResources().getString(R.string.label_location));
        }
        // Background location is only checked from Android 10, the first version that has this
        // permission.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) &&
                (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_DENIED)
                && !pendingPermissions.contains(getResources().getString(R.string.label_location))) {
            // Android 10
            pendingPermissions.add(getResources().getString(R.string.label_location));
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
            pendingPermissions.add(getResources().getString(R.string.label_external_storage));
        }
        // A setting rather than a permission, but it is listed in the same sentence.
        if (!PermissionsAutoResetUtils.isPermissionsAutoResetDisabled(this)) {
            pendingPermissions.add(getResources().getString(R.string.label_permissions_auto_reset));
        }

        for (int i = 0; i < pendingPermissions.size(); i++) {
            permissionName = pendingPermissions.get(i);

            if (pendingPermissions.size() == 1) {
                // Solo hay una.
                permissionNameBuild.append(permissionName);
            } else if (i != (pendingPermissions.size() - 1)) {
                // Cualquiera menos la ultima
                permissionNameBuild.append(permissionName);
                // La penultima no lleva "," porque detras va " y "
                if (i != (pendingPermissions.size() - 2)) {
                    permissionNameBuild.append(", ");
                }

            } else {
                // ultima
                permissionNameBuild.append(" ");
                // The joining word comes from resources, so the list reads correctly in each
                // translation.
                permissionNameBuild.append(getResources().getString(R.string.label_and));
                permissionNameBuild.append(" ");
                permissionNameBuild.append(permissionName);
            }
        }

        // The joined list fills the placeholder of the no_permissions_error format string.
        mErrorMsg.setText(getResources().getString(R.string.no_permissions_error, permissionNameBuild.toString()));
    }

    /**
     * The enrolment step that follows the permission checks; it only activates device admin, and
     * that result carries the chain on.
     */
    public void launchEnrolment() {
        activateDeviceAdmin();
    }

    /**
     * Final permission-related step. While auto-reset is still enabled, PermissionsAutoResetUtils
     * takes over using PERMISSIONS_AUTO_RESET_REQUEST, and its result continues in
     * onActivityResult. The listener given to it shows the missing-permission message. Once
     * auto-reset is disabled, enrolment goes on directly.
     */
    private void checkPermissionsAutoReset() {
        if (!PermissionsAutoResetUtils.isPermissionsAutoResetDisabled(this)) {
            PermissionsAutoResetUtils.disablePermissionsAutoReset(this, PERMISSIONS_AUTO_RESET_REQUEST, new OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    configureErrorMessage();
                }
            });
        } else {
            launchEnrolment();
        }
    }

    /**
     * Asks the user for usage-access permission after device admin is active on Android 6 and
     * later. If the permission is already granted it returns without showing anything. A lookup
     * failure is only logged, and the dialog is shown anyway.
     */
    private void askForUsageData() {
        try {
            if (isStatisticsPermissionGranted()) {
                return;
            }
        } catch (NameNotFoundException e) {
            Log.e("PROACTIVANET", "MainActivity", e.getMessage());
        }

        String title = getString(R.string.app_name);
        String message = getString(R.string.stats_permission_required);

        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(title).setMessage(message).create();
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Opens the usage-access settings screen with USE_STATS_PERMISSION and, at the
                // same time, starts polling in the background, so the grant can be noticed before
                // the user comes back.
                Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                startActivityForResult(intent, USE_STATS_PERMISSION);

                new AsyncTask<Void, Void, Boolean>() {

                    @Override
                    protected Boolean doInBackground(Void... params) {
                        // Checks every 500 ms for up to 90 seconds. Example: a grant after 3
                        // seconds ends the loop after about seven checks. A timeout, an
                        // interruption or a failed lookup all give false.
                        boolean granted = false;
                        long timeout = System.currentTimeMillis() + 90 * 1000;
                        // Espera hasta que se conceda el permiso o se agote el tiempo
                        try {
                            do {
                                granted = isStatisticsPermissionGranted();
                                Thread.sleep(500);
                            } while (!granted && System.currentTimeMillis() < timeout);
                        } catch (NameNotFoundException | InterruptedException e) {
                            granted = false;
                        }

                        return granted;
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                        // Runs on the main thread after polling ends; only a confirmed grant moves
                        // on to parsing the stored link. If evaluating the result throws, the link
                        // is parsed anyway.
                        try {
                            if (result) {
                                manageURLScheme(mOpenUri.toString());
                            }
                        } catch (Exception ex) {
                            manageURLScheme(mOpenUri.toString());
                        }
                    }
                }.execute();
            }
        });
        dialog.show();
    }

    /**
     * Reads the app-op mode for usage stats for this app's own uid and package. Below Android 5
     * the op is not queried and mode keeps its start value of 0, which equals
     * AppOpsManager.MODE_ALLOWED, so the method reports true there. Throws only if the app's own
     * package info cannot be found.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public boolean isStatisticsPermissionGranted() throws NameNotFoundException {
        PackageManager packageManager = getPackageManager();
        ApplicationInfo applicationInfo = packageManager.getApplicationInfo(getPackageName(), 0);

        AppOpsManager appOpsManager = (AppOpsManager) getSystemService(Activity.APP_OPS_SERVICE);
        int mode = 0;
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.KITKAT) {
            mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                    applicationInfo.uid, applicationInfo.packageName);
        }
        return (mode == AppOpsManager.MODE_ALLOWED);
    }

    /**
     * A new intent for the running activity goes through the same dispatch as the launching one.
     * setIntent is not called, so getIntent still returns the first intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        Log.d("PROACTIVANET", getClass().getSimpleName(), "onNewIntent");
        handleURLScheme(intent);
    }


    /**
     * Dismisses a Play services error dialog still showing, so it does not outlive the visible
     * activity.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    /**
     * Loads the regular and bold fonts from assets on every call. Labels get the regular font;
     * dates and buttons get bold. Every field used here must already be assigned, which onCreate
     * ensures.
     */
    public void setTextFont() {
        Typeface mTypeFaceArial = Typeface.createFromAsset(getAssets(), "arial.ttf");
        Typeface mTypeFaceArialBold = Typeface.createFromAsset(getAssets(), "arialbd.ttf");

        mErrorMsg.setTypeface(mTypeFaceArial);
        mLastInventoryLabel.setTypeface(mTypeFaceArial);
        mNextInventoryLabel.setTypeface(mTypeFaceArial);
        mLastInventoryDate.setTypeface(mTypeFaceArialBold);
        mNextInventoryDate.setTypeface(mTypeFaceArialBold);
        mBtnSendInventory.setTypeface(mTypeFaceArialBold);
        mBtnConfiguration.setTypeface(mTypeFaceArialBold);
        mVersion.setTypeface(mTypeFaceArial);
    }

    /**
     * Dispatches clicks by view id. Both the warning banner and its text view open
     * WarningsActivity. The inventory button has two meanings depending on agent status.
     */
    public void OnClick(View v) {
        switch (v.getId()) {
            case R.id.linear_warning_description:
            case R.id.txtView_warnings:
                Intent intent = new Intent(this, WarningsActivity.class);
                this.startActivity(intent);
                break;
            case R.id.btn_apps:
                openApplicationsListActivity();
                break;
            case R.id.btn_config:
                openConfigActivity();
                break;
            case R.id.btn_inventory:
                // In the uninstalled state this button reads btn_uninstall, and it opens the
                // system uninstall screen for this package.
                if (mConfig.getAgentStatus() == AppProactivanetInfo.APP_UNISTALLED) {
                    Intent intentApp = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + getPackageName()));
                    intentApp.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                    startActivity(intentApp);
                } else {
                    // Otherwise it shows progress through SendButtonTask and requests an immediate
                    // inventory.
                    new SendButtonTask(this).execute(getResources().getString(R.string.inventory_message));
                    new SendInventoryUtils().sendForcedInventory(getBaseContext());
                }
            default:
                break;
        }
    }

    public void openConfigActivity() {
        Intent intent = new Intent(getBaseContext(), ConfigActivity.class);
        startActivity(intent);
    }

    public void openApplicationsListActivity() {
        Intent intent;

        intent = new Intent(getBaseContext(), ApplicationsListActivity.class);
        startActivity(intent);
    }

    /**
     * Observes the applications URI and everything under it. Both onChange overloads lead to
     * agentStatusChanged. The Handler is created on the main thread, so callbacks run there. The
     * direct call afterwards brings the layout up to date for changes made while the activity was
     * stopped.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.mAppsCotentObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                onChange(selfChange, null);
            }

            @Override
            public void onChange(boolean selfChange, Uri uri) {
                agentStatusChanged();
            }
        };
        this.getContentResolver().registerContentObserver(ProactivanetContract.Applications.CONTENT_URI, true, this.mAppsCotentObserver);
        agentStatusChanged();
    }

    /**
     * Pairs with the registration in onStart; onStart creates a new observer each time.
     */
    @Override
    protected void onStop() {
        this.getContentResolver().unregisterContentObserver(this.mAppsCotentObserver);
        super.onStop();
    }

    /**
     * Releases the Config listener and the package receiver registered in onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mConfig.unregisterListener(this);
        if (br != null) {
            unregisterReceiver(br);
        }
    }

    /**
     * resultCode is never read; each case re-checks the real state instead, such as admin status
     * or app-op mode.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            // Continues only if admin activation really took effect. On Android 6 and later usage
            // access comes next; older versions parse the stored link at once. With admin still
            // inactive the chain stops here.
            case DEVICE_ADMIN:
                //Comprobamos que esta activado el Device_admin
                DevicePolicyManager mDPM = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
                ComponentName mComponent;
                mComponent = new ComponentName(this, ProactivanetDeviceAdminReceiver.class);
                if (mDPM.isAdminActive(mComponent)) {
                    Log.d("PROACTIVANET", getClass().getSimpleName(), "Device_admin dialog result**");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        askForUsageData();
                    } else {
                        manageURLScheme(this.mOpenUri.toString());
                    }
                }
                break;
            // Closes the activity once the Play services resolution screen returns.
            case GPLAYSERVICES_DIALOG:
                Log.d("PROACTIVANET", getClass().getSimpleName(), "Play Services retornado");
                finish();
                break;
            // After usage access is granted, asks for READ_PHONE_STATE under the initial request
            // code. Its result therefore runs through the full seven-permission check and
            // continues the chain from there. It also collects data usage items, with this
            // activity as the listener.
            case USE_STATS_PERMISSION:
                try {
                    if (isStatisticsPermissionGranted()) {
                        Log.d("PROACTIVANET", getClass().getSimpleName(), "Estadísticas activadas");
                        ActivityCompat.requestPermissions(this, new String[]{
                                Manifest.permission.READ_PHONE_STATE,
                        }, INITIAL_PERMISSIONS_REQUEST);

                        new DataUsageItem(this, new InventoryErrors(), this).fillItems();
                    }
                } catch (NameNotFoundException e) {
                    Log.e("PROACTIVANET", getClass().getSimpleName(), e.getMessage());
                }
                break;
            // Reached when the battery optimization settings screen returns. On Android 6 and
            // later the six runtime permissions are requested together; older versions go straight
            // to enrolment.
            case POWER_OPTIMIZATION:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    ActivityCompat.requestPermissions(this, new String[]{
                            Manifest.permission.GET_ACCOUNTS,
                            Manifest.permission.READ_CONTACTS,
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.CAMERA,
                            Manifest.permission.READ_PHONE_STATE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    }, INITIAL_PERMISSIONS_REQUEST);
                } else {
                    launchEnrolment();
                }
                break;
            // Auto-reset now disabled continues enrolment; otherwise the missing-permission
            // message is shown.
            case PERMISSIONS_AUTO_RESET_REQUEST:
                Log.i("PROACTIVANET", getClass().getSimpleName(), "onActivityResult PERMISSIONS_AUTO_RESET_REQUEST");
                if (PermissionsAutoResetUtils.isPermissionsAutoResetDisabled(this)) {
                    launchEnrolment();
                } else {
                    configureErrorMessage();
                }
            default:
                break;
        }
    }

    /**
     * Parses the enrolment link. Only a link that validates against the app's scheme is read. A
     * link carrying both the server URL and the invitation id is stored through setURLScheme.
     * Otherwise its error parameter, if present, becomes mError and is shown, so later redraws
     * keep showing it. Any exception is logged and nothing is stored.
     */
    private void manageURLScheme(String URL) {
        URLSchemeManager urlSchemamanager;

        try {
            urlSchemamanager = new URLSchemeManager(URL);
            if (urlSchemamanager.validateURL(AppProactivanetInfo.URLSCHEME, URL)) {
                String urlemms = urlSchemamanager.getParameterValue(AppProactivanetInfo.URLSCHEME_PARAM_URL);
                String invitationId = urlSchemamanager.getParameterValue(AppProactivanetInfo.URLSCHEME_PARAM_INVITATION_ID);
                if ((urlemms != null) && (invitationId != null)) {
                    setURLScheme(urlemms, invitationId);
                    Log.i("PROACTIVANET", getClass().getSimpleName(), String.format("Set URL SCHEME: %s %s", urlemms, invitationId));
                } else {
                    mError = urlSchemamanager.getParameterValue(AppProactivanetInfo.URLSCHEME_PARAM_ERROR);
                    if (mError != null) {
                        mErrorMsg.setText(mError);
                    } else {
                        Log.e("PROACTIVANET", getClass().getSimpleName(), "Not Valid URL Schema URL: " + urlemms);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("PROACTIVANET", getClass().getSimpleName(), e);
        }
    }

    /**
     * Stores the link's server URL and invitation id in Config as temporary values, along with the
     * device id from Utils. It then sets the temporary agent status to 1.
     */
    private void setURLScheme(String serverURL, String invitationId) {
        Config config;
        Utils utils;

        config = Config.getInstance();
        utils = new Utils(getApplicationContext());

        config.setTempUrl(serverURL);
        config.setTempInvitationId(invitationId);
        config.setPhoneId(utils.getDeviceID());

        config.setAgentTempStatus(1);
    }

    /**
     * Asks the system to activate this app's device admin receiver, with an explanation text, and
     * waits for the result under DEVICE_ADMIN. Nothing happens when the agent status is
     * uninstalled. When admin is already active, no screen is started, so no DEVICE_ADMIN result
     * follows.
     */
    private void activateDeviceAdmin() {
        Log.i("PROACTIVANET", getClass().getSimpleName(), "activateDeviceAdmin ");
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... arg0) {
                DevicePolicyManager mDPM;
                ComponentName mComponent;
                Intent adminIntent;

                if (mConfig.getAgentStatus() != AppProactivanetInfo.APP_UNISTALLED) {
                    mDPM = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
                    mComponent = new ComponentName(MainActivity.this, ProactivanetDeviceAdminReceiver.class);
                    if (!mDPM.isAdminActive(mComponent)) {
                        Log.i("PROACTIVANET", getClass().getSimpleName(), "activateDeviceAdmin show");
                        adminIntent = new Intent(android.app.admin.DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                        adminIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        adminIntent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, mComponent);
                        adminIntent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, MainActivity.this.getResources().getString(R.string.device_admin_activation_message));
                        MainActivity.this.startActivityForResult(adminIntent, DEVICE_ADMIN);
                    }
                }
                return null;
            }
        }.execute();
    }

    /**
     * Called by Config, by the content observer and from onStart, possibly off the main thread;
     * every layout method posts its work with runOnUiThread. Three pre-enrolment states share one
     * layout, and both expired states share another. Unlisted statuses leave the screen as it is.
     */
    @Override
    public void agentStatusChanged() {
        final int status;
        status = mConfig.getAgentStatus();
        switch (status) {
            case AppProactivanetInfo.APP_INSTALLLED:
            case AppProactivanetInfo.APP_PROVISIONED:
            case AppProactivanetInfo.APP_ENROLLING:
                setNotEnrolledLayout();
                break;
            case AppProactivanetInfo.APP_ENROLLMENTFINISHED:
                setEnrolledLayout();
                break;
            case AppProactivanetInfo.APP_INACTIVE:
                setInactiveLayout();
                break;
            case AppProactivanetInfo.APP_EXPIRATED:
            case AppProactivanetInfo.APP_INACTIVE_EXPIRATED:
                setExpiratedLayout();
                break;
            case AppProactivanetInfo.APP_UNISTALLED:
                setUninstalledLayout();
                break;
            default:
                break;
        }
    }

    /**
     * Offers, at most once, to open the battery optimization settings. The ask flag is cleared
     * before the check, so it is cleared even when the app is already exempt and no dialog
     * appears. OK opens the settings under POWER_OPTIMIZATION, and that result continues
     * enrolment. Cancel only closes the dialog.
     */
    private void checkPowerOptimization() {
        String packageName = getPackageName();
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (mConfig.askForBatteryOptimization())) {
            mConfig.setAskForBatteryOptimization(false);
            if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getResources().getString(R.string.battery_optimization_title));
                builder.setMessage(getResources().getString(R.string.battery_optimization_message));
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setPositiveButton(getResources().getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                                startActivityForResult(intent, POWER_OPTIMIZATION);
                            }
                        });
                builder.setNegativeButton(getResources().getString(android.R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                builder.show();
            }
        }
    }


    /**
     * Config may call this from any thread, so the text update is posted to the UI thread.
     */
    @Override
    public void lastInventoryDateChanged() {
        runOnUiThread(new Runnable() {
            public void run() {
                mLastInventoryDate.setText(mUtils.getDate(mConfig.getLastInventoryDate(), "yyyy-MM-dd HH:mm:ss"));
            }
        });
    }

    /**
     * Same UI-thread posting as the last-date callback, for the next scheduled inventory.
     */
    @Override
    public void nextInventoryDateChanged() {
        runOnUiThread(new Runnable() {
            public void run() {
                mNextInventoryDate.setText(mUtils.getDate(mConfig.getNextInventoryDate(), "yyyy-MM-dd HH:mm:ss"));
            }
        });
    }

    @Override
    public void agentTempStatusChanged() {

    }

    /**
     * Shows the dates, the inventory and configuration buttons, and the apps button only when the
     * table has rows. A stored link error takes priority over the finished message.
     */
    private void setEnrolledLayout() {
        runOnUiThread(new Runnable() {
            public void run() {
                if (mError == null) {
                    mErrorMsg.setText(getString(R.string.enrollment_finished));
                } else {
                    mErrorMsg.setText(mError);
                }
                mLastInventoryLabel.setVisibility(View.VISIBLE);
                mLastInventoryDate.setVisibility(View.VISIBLE);
                mNextInventoryLabel.setVisibility(View.VISIBLE);
                mNextInventoryDate.setVisibility(View.VISIBLE);
                mBtnSendInventory.setVisibility(View.VISIBLE);
                setBtnAppsStatus();
                mBtnConfiguration.setVisibility(View.VISIBLE);

                checkWarnings();
            }
        });
    }

    /**
     * Shows placeholder dates and hides every action button.
     */
    private void setNotEnrolledLayout() {
        runOnUiThread(new Runnable() {
            public void run() {
                if (mError == null) {
                    mErrorMsg.setText(getString(R.string.enrollment_not_finished));
                } else {
                    mErrorMsg.setText(mError);
                }
                mLastInventoryDate.setText("---");
                mNextInventoryDate.setText("---");
                mBtnSendInventory.setVisibility(View.INVISIBLE);
                mBtnApps.setVisibility(View.INVISIBLE);
                mBtnConfiguration.setVisibility(View.INVISIBLE);

                checkWarnings();
            }
        });
    }

    /**
     * The next date is hidden because an inactive agent shows no upcoming inventory, but manual
     * sending stays available.
     */
    private void setInactiveLayout() {
        runOnUiThread(new Runnable() {
            public void run() {
                mErrorMsg.setText(getString(R.string.inactive_status));
                mLastInventoryLabel.setVisibility(View.VISIBLE);
                mLastInventoryDate.setVisibility(View.VISIBLE);
                mNextInventoryLabel.setVisibility(View.GONE);
                mNextInventoryDate.setVisibility(View.GONE);
                mBtnSendInventory.setVisibility(View.VISIBLE);
                setBtnAppsStatus();
                mBtnConfiguration.setVisibility(View.VISIBLE);

                checkWarnings();
            }
        });
    }

    /**
     * Hides the next date and all buttons; the last date stays as it was.
     */
    private void setExpiratedLayout() {
        runOnUiThread(new Runnable() {
            public void run() {
                mErrorMsg.setText(getString(R.string.expirated_status));
                mNextInventoryLabel.setVisibility(View.GONE);
                mNextInventoryDate.setVisibility(View.GONE);
                mBtnSendInventory.setVisibility(View.INVISIBLE);
                mBtnApps.setVisibility(View.INVISIBLE);
                mBtnConfiguration.setVisibility(View.INVISIBLE);

                checkWarnings();
            }
        });
    }

    /**
     * Relabels the inventory button so OnClick turns it into an uninstall action. Every other
     * action is hidden.
     */
    private void setUninstalledLayout() {
        runOnUiThread(new Runnable() {
            public void run() {
                mErrorMsg.setText(getString(R.string.uninstall_status));
                findViewById(R.id.label_next_inventory).setVisibility(View.GONE);
                mNextInventoryDate.setVisibility(View.GONE);
                mBtnSendInventory.setVisibility(View.VISIBLE);
                mBtnSendInventory.setText(getString(R.string.btn_uninstall));
                mBtnApps.setVisibility(View.INVISIBLE);
                mBtnConfiguration.setVisibility(View.INVISIBLE);

                checkWarnings();
            }
        });
    }

    /**
     * Counts all application rows, and separately the rows whose status is 1 or 0. The button
     * appears only if the table has rows, and its background marks pending work when the second
     * count is above zero. Example: three rows, one with status 0, give a visible button with the
     * pending background.
     */
    private void setBtnAppsStatus() {
        Cursor ca;
        Cursor caPending;
        int appsCount;
        int pendingCount;
        ContentResolver resolver;

        resolver = getContentResolver();
        ca = resolver.query(
                ProactivanetContract.Applications.CONTENT_URI,
                null,
                null,
                null,
                null);
        caPending = resolver.query(
                ProactivanetContract.Applications.CONTENT_URI,
                null,
                String.format("%s IN (?, ?)", ProactivanetContract.Applications.STATUS),
                new String[]{"1", "0"},
                null);
        appsCount = ca.getCount();
        ca.close();
        pendingCount = caPending.getCount();
        caPending.close();
        if (appsCount > 0) {
            mBtnApps.setVisibility(View.VISIBLE);
            mBtnApps.setBackgroundResource((pendingCount > 0) ? R.drawable.apps_pending_button : R.drawable.apps_managed_button);
        } else {
            mBtnApps.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Shows the warning banner while the agent is active and any missing item is not ignored. On
     * Android 6 and later, && binds tighter than ||, so the test reads: missing permissions, OR
     * usage access missing and not ignored, OR battery optimization active and not ignored. The
     * missed flag is only ever cleared here, never set. The device admin check runs last and can
     * show the banner even after an earlier branch hid it.
     */
    private void checkWarnings() {
        final Config config = Config.getInstance();
        if (config.isAgentActive()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    String packageName = this.getPackageName();
                    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                    if (showWarningDesc() || !isStatisticsPermissionGranted() && !config.isStatsPermissionIgnored()
                            || (!pm.isIgnoringBatteryOptimizations(packageName)) && !config.isBatteryPermissionIgnored()) {

                        linearWarningDesc.setVisibility(View.VISIBLE);

                    } else {
                        linearWarningDesc.setVisibility(View.GONE);
                        config.setPermissionMissed(false);
                    }
                } catch (NameNotFoundException ne) {
                    linearWarningDesc.setVisibility(View.GONE);
                    config.setPermissionMissed(false);
                }
            } else if (showWarningDesc()) {
                linearWarningDesc.setVisibility(View.VISIBLE);
            } else {
                linearWarningDesc.setVisibility(View.GONE);
                config.setPermissionMissed(false);
            }
            DevicePolicyManager mDPM = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
            ComponentName mComponent = new ComponentName(this, ProactivanetDeviceAdminReceiver.class);
            if (!mDPM.isAdminActive(mComponent) && !config.isAdminPermissionIgnored()) {
                linearWarningDesc.setVisibility(View.VISIBLE);
            }
        } else {
            linearWarningDesc.setVisibility(View.GONE);
        }
    }

    /**
     * Posts a notification pointing to WarningsActivity while the agent is active, Config records
     * a missed permission, and the notification is enabled. From Android 8 the channel must exist
     * before posting; creating it again with the same id is allowed. The fixed id 9 makes each new
     * post replace the previous one.
     */
    private void checkPermissionNotification() {
        final Config config = Config.getInstance();
        if (config.isAgentActive()
                && config.getPermissionMissed()
                && config.showPermissionNotification()) {

            // Crear el canal de notificación, solo para Android 8.0 o superior
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                CharSequence name = getResources().getString(R.string.permission_notification_channel_title);
                String description = getResources().getString(R.string.permission_notification_channel_desc);
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
                channel.setDescription(description);
                NotificationManager notificationManager = getSystemService(NotificationManager.class);
                notificationManager.createNotificationChannel(channel);
            }
            Intent intent = new Intent(this, WarningsActivity.class);
            // Opens WarningsActivity in a fresh task, clearing any existing one, when the
            // notification is tapped.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this, CHANNEL_ID)
                            .setSmallIcon(R.drawable.ic_notification)
                            .setContentTitle(getResources().getString(R.string.permission_notification_title))
                            .setStyle(new NotificationCompat.BigTextStyle()
                                    .bigText(getResources().getString(R.string.permission_notification_desc)))
                            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                            .setAutoCancel(true) // Si quieres que se cierre al pulsarla...
                            .setContentIntent(pendingIntent);

            // Mostrar la notificación
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
            notificationManager.notify(9, mBuilder.build());
        }
    }

    /**
     * True when any of eight runtime permissions is missing and not ignored in Config, or when
     * permission auto-reset is still enabled and not ignored. The || chain stops at the first true
     * term.
     */
    public boolean showWarningDesc() {
        final Config config = Config.getInstance();
        return (!EasyPermissions.hasPermissions(this,
                Manifest.permission.GET_ACCOUNTS) && !config.isGetAccountsPermissionIgnored())
                || (!EasyPermissions.hasPermissions(this,
                Manifest.permission.READ_CONTACTS) && !config.isReadContactsPermissionIgnored())
                || (!EasyPermissions.hasPermissions(this,
                Manifest.permission.READ_PHONE_STATE) && !config.isReadPhoneStatePermissionIgnored())
                || (!EasyPermissions.hasPermissions(this,
                Manifest.permission.CAMERA) && !config.isCameraPermissionIgnored())
                || (!EasyPermissions.hasPermissions(this,
                Manifest.permission.ACCESS_COARSE_LOCATION) && !config.isCoarseLocationPermissionIgnored())
                || (!EasyPermissions.hasPermissions(this,
                Manifest.permission.ACCESS_FINE_LOCATION) && !config.isFineLocationPermissionIgnored())
                || (!EasyPermissions.hasPermissions(this,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION) && !config.isBackgroundLocationPermissionIgnored())
                || (!EasyPermissions.hasPermissions(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) && !config.isWriteExternalPermissionIgnored())
                || (!PermissionsAutoResetUtils.isPermissionsAutoResetDisabled(this) && !config.isPermissionsAutoResetIgnored());
    }

    /**
     * Answers false on every call.
     */
    @Override
    public boolean completed() {
        return false;
    }
}
