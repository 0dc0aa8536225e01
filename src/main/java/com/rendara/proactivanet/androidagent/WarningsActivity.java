/*
 * Shows the user which runtime permissions and system settings the agent still lacks, and lets
 * them act on each one. On every resume, loadWarnings rebuilds two structures together: mWarnings,
 * the rows in display order, and mPermissions, which maps a row's id to a manifest permission when
 * that row can be granted by a runtime request. A tap looks up that map. If it finds a permission,
 * it asks for it with the warning id as request code; otherwise it opens the matching settings
 * screen. Both result callbacks simply rebuild the list from the live system state.
 */
package com.rendara.proactivanet.androidagent;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.SparseArray;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rendara.proactivanet.androidagent.warnings.Warning;
import com.rendara.proactivanet.androidagent.warnings.WarningsListAdapter;
import com.rendara.proactivanet.androidagent.warnings.DividerItemDecorator;
import com.rendara.proactivanet.androidagent.receivers.ProactivanetDeviceAdminReceiver;
import com.rendara.proactivanet.androidagent.settings.Config;
import com.rendara.proactivanet.androidagent.utils.Constants;
import com.rendara.proactivanet.androidagent.utils.PermissionsAutoResetUtils;

import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Lists each permission or setting the agent misses, as MainActivity checks them. A tap asks for
 * it, the ignore button stores its Config flag, and the list is rebuilt on return.
 */
public class WarningsActivity extends Activity implements WarningsListAdapter.ItemClickListener {

    /**
     * Rows in display order; adapter positions index straight into this list, so it must stay the
     * list the current adapter was built from.
     */
    private List<Warning> mWarnings;
    /**
     * Warning id to manifest permission, filled only for rows grantable through a runtime request;
     * an id with no entry is a settings row or the NO_WARNINGS placeholder.
     */
    private SparseArray<String> mPermissions;
    private RecyclerView mRecyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_warnings);
        // The list is only wired up here; its contents are loaded in onResume.
        mRecyclerView = (RecyclerView) findViewById(R.id.warnings_list);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.addItemDecoration(new DividerItemDecorator(
                ContextCompat.getDrawable(this, android.R.drawable.divider_horizontal_bright)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on each resume makes the rows match the current state after the user comes
        // back from a system dialog or a settings screen opened from this list.
        loadWarnings();
    }

    private void loadWarnings() {
        // Both collections are replaced rather than cleared, so a granted item cannot linger and
        // the new adapter gets a list nothing else is holding.
        mWarnings = new ArrayList<>();
        mPermissions = new SparseArray<>();
        addPermission(Constants.GET_ACCOUNTS, Manifest.permission.GET_ACCOUNTS, R.string.label_accounts);
        addPermission(Constants.READ_CONTACTS, Manifest.permission.READ_CONTACTS, R.string.label_contacts);
        addPermission(Constants.READ_PHONE_STATE, Manifest.permission.READ_PHONE_STATE, R.string.label_phone_state);
        addPermission(Constants.CAMERA, Manifest.permission.CAMERA, R.string.label_camera);
        // Coarse and fine location share label_location, so when both are missing two rows carry
        // the same title but different ids and Config flags.
        addPermission(Constants.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, R.string.label_location);
        addPermission(Constants.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, R.string.label_location);
        addPermission(Constants.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.label_external_storage);
        // Background location exists only from Android 10, and it gets its own description text
        // instead of the generic no_permissions_error message that addPermission builds, so it is
        // added by hand here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && !EasyPermissions.hasPermissions(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
            add(Constants.ACCESS_BACKGROUND_LOCATION, R.string.permission_access_background_location,
                    getString(R.string.permission_access_background_location_desc_all_time));
            mPermissions.put(Constants.ACCESS_BACKGROUND_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        }
        DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
        // The check is for this app's own admin receiver component, the same one the ADMIN tap
        // asks the user to activate.
        if (!dpm.isAdminActive(new ComponentName(this, ProactivanetDeviceAdminReceiver.class))) {
            add(Constants.ADMIN, R.string.label_device_admin, getString(R.string.device_admin_activation_message));
        }
        // Both checks sit inside the Android 6.0 guard, so on older releases neither the
        // usage-stats row nor the battery row is ever added.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AppOpsManager appOps = (AppOpsManager) getSystemService(APP_OPS_SERVICE);
            // Any mode other than MODE_ALLOWED, including MODE_DEFAULT, counts as missing usage
            // access.
            if (appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, getApplicationInfo().uid, getPackageName())
                    != AppOpsManager.MODE_ALLOWED) {
                add(Constants.STATS, R.string.label_usage_stats, getString(R.string.stats_permission_required));
            }
            if (!((PowerManager) getSystemService(POWER_SERVICE)).isIgnoringBatteryOptimizations(getPackageName())) {
                add(Constants.BATTERY_OPT, R.string.battery_optimization_title, getString(R.string.battery_optimization_message));
            }
        }
        // This check has no version guard here; whether auto-reset counts as disabled is decided
        // entirely by PermissionsAutoResetUtils.
        if (!PermissionsAutoResetUtils.isPermissionsAutoResetDisabled(this)) {
            add(Constants.PERMISSIONS_AUTO_RESET, R.string.permission_permissions_auto_reset,
                    getString(R.string.permission_permissions_auto_reset_desc));
        }
        // When nothing is missing, a placeholder row keeps the screen from being blank. It has no
        // mPermissions entry, so both click handlers fall to their default case for it.
        if (mWarnings.isEmpty()) {
            add(Constants.NO_WARNINGS, R.string.app_name, getString(R.string.warnings_none));
        }
        // A new adapter is built on each load instead of notifying the old one, so positions
        // always refer to the fresh mWarnings.
        WarningsListAdapter adapter = new WarningsListAdapter(this, mWarnings);
        adapter.setClickListener(this);
        mRecyclerView.setAdapter(adapter);
    }

    /**
     * Adds a row only when the permission is not granted. Its description is no_permissions_error
     * formatted with the label's text, and the permission is recorded so a tap requests it.
     */
    private void addPermission(int id, String permission, int label) {
        if (!EasyPermissions.hasPermissions(this, permission)) {
            add(id, label, getString(R.string.no_permissions_error, getString(label)));
            mPermissions.put(id, permission);
        }
    }

    private void add(int id, int title, String description) {
        mWarnings.add(new Warning(id, getString(title), description));
    }

    @Override
    public void onWarningItemClick(int position) {
        // The adapter position picks the row, and the row's id drives everything that follows.
        int id = mWarnings.get(position).getIdWarning();
        String permission = mPermissions.get(id);
        if (permission != null) {
            // The warning id doubles as the request code; for example, a missing CAMERA row
            // requests CAMERA with code Constants.CAMERA. The callback ignores the code anyway.
            ActivityCompat.requestPermissions(this, new String[]{permission}, id);
            return;
        }
        switch (id) {
            case Constants.ADMIN:
                Intent adminIntent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                adminIntent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, new ComponentName(this, ProactivanetDeviceAdminReceiver.class));
                adminIntent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.device_admin_activation_message));
                // Request codes are warning ids, but onActivityResult does not read them; it just
                // rechecks everything.
                startActivityForResult(adminIntent, id);
                break;
            case Constants.STATS:
                startActivityForResult(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), id);
                break;
            case Constants.BATTERY_OPT:
                // This opens the general battery-optimization settings list, where the user picks
                // the app, rather than a per-app prompt.
                startActivityForResult(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS), id);
                break;
            case Constants.PERMISSIONS_AUTO_RESET:
                // No activity result is expected from this call here; the row clears on the next
                // resume if the helper's check then reports auto-reset disabled.
                PermissionsAutoResetUtils.disablePermissionsAutoReset(this, id, null);
                break;
            // NO_WARNINGS and any id without a case do nothing when tapped.
            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The grant outcome and request code are not inspected; a denial simply leaves the row in
        // place after the rebuild.
        loadWarnings();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode and data are ignored; the system state is queried again instead, which also
        // covers a user backing out of the settings screen.
        loadWarnings();
    }

    /**
     * Maps each warning id to its own Config flag and sets it to true. NO_WARNINGS and unknown ids
     * change nothing.
     */
    @Override
    public void onWarningIgnoreItemClick(int position, int warningId) {
        // Config is a process-wide singleton, so the flag is visible to the rest of the agent at
        // once.
        Config config = Config.getInstance();
        switch (warningId) {
            case Constants.GET_ACCOUNTS:
                config.setGetAccoountsPermissionIgnored(true);
                break;
            case Constants.READ_CONTACTS:
                config.setReadContactsPermissionIgnored(true);
                break;
            case Constants.READ_PHONE_STATE:
                config.setReadPhoneStatePermissionIgnored(true);
                break;
            case Constants.CAMERA:
                config.setCameraPermissionIgnored(true);
                break;
            case Constants.ACCESS_COARSE_LOCATION:
                config.setCoarseLocationPermissionIgnored(true);
                break;
            case Constants.ACCESS_FINE_LOCATION:
                config.setFineLocationPermissionIgnored(true);
                break;
            case Constants.WRITE_EXTERNAL_STORAGE:
                config.setWriteExternalPermissionIgnored(true);
                break;
            case Constants.ADMIN:
                config.setAdminPermissionIgnored(true);
                break;
            case Constants.STATS:
                config.setStatsPermissionIgnored(true);
                break;
            case Constants.BATTERY_OPT:
                config.setBatteryPermissionIgnored(true);
                break;
            case Constants.ACCESS_BACKGROUND_LOCATION:
                config.setBackgroundLocationPermissionIgnored(true);
                break;
            case Constants.PERMISSIONS_AUTO_RESET:
                config.setPermissionsAutoResetIgnored(true);
                break;
            default:
                break;
        }
    }
}
