/*
 * Collects the installed packages into an inventory list with two child lists, System and User,
 * chosen by each package's system flag. The constructor loads the package names the agent manages
 * from its content provider. fillPackages then walks the PackageManager's installed packages and
 * hands each one to processPackageInfo. From API level O on it does this directly; below O it
 * happens in the stats observer callback after a reflective getPackageSizeInfo request.
 * processPackageInfo runs under the object's lock and counts handled packages against
 * mTotalPackages; when the two match it computes both child lists' MD5 and completes this list.
 */
package com.rendara.proactivanet.androidagent.inventoryData;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.database.Cursor;
import android.os.RemoteException;

import com.rendara.proactivanet.androidagent.db.ProactivanetContract;
import com.rendara.proactivanet.androidagent.inventory.InventoryErrors;
import com.rendara.proactivanet.androidagent.inventory.InventoryItem;
import com.rendara.proactivanet.androidagent.inventory.InventoryItemList;
import com.rendara.proactivanet.androidagent.inventory.InventoryItemListener;
import com.rendara.proactivanet.androidagent.utils.Utils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class PackagesItem extends InventoryItemList {

    public static final String PACKAGES_TAG = "Packages";
    public static final String PACKAGE_TAG = "Package";
    protected static final String PACKAGE_DISPLAY_ATT = "displayName";
    protected static final String PACKAGE_NAME_ATT = "name";
    protected static final String PACKAGE_VERSION_ATT = "version";
    protected static final String PACKAGE_DATE_ATT = "installDate";
    protected static final String PACKAGE_DATAPATH_ATT = "dataPath";
    protected static final String PACKAGE_APPSIZE_ATT = "appSize";
    protected static final String PACKAGE_DATASIZE_ATT = "dataSize";
    protected static final String PACKAGE_CACHESIZE_ATT = "cacheSize";
    protected static final String PACKAGE_PATH_ATT = "appPath";
    protected static final String PACKAGE_PUBLISHER_ATT = "publisher";
    protected static final String PACKAGE_MANAGED_ATT = "managed";
    public static final String SYSTEM_TAG = "System";
    public static final String USER_TAG = "User";
    /**
     * Child lists for packages with and without ApplicationInfo.FLAG_SYSTEM; both share this
     * list's error collection and are attached to it in fillPackages.
     */
    private InventoryItemList system;
    private InventoryItemList user;
    /**
     * Set before any package is handled; processPackageInfo compares mProcessedPackages against it
     * to detect the last package, whichever thread delivers it.
     */
    private int mTotalPackages;
    private int mProcessedPackages;

    /**
     * Package names whose row in the applications table has a status other than "1"; read once
     * when the object is built.
     */
    private List<String> managedApps;

    private Utils utils;

    public PackagesItem(Context context, InventoryErrors errors, InventoryItemListener listener) {

        super(context, PACKAGES_TAG, errors);

        setListener(listener);

        // getManagedApps runs here, before fillPackages, so the managed flag is computed against
        // the table as it stood at construction.
        managedApps = getManagedApps();
        utils = new Utils(mContext);
        system = new InventoryItemList(mContext, SYSTEM_TAG, mErrorList);
        user = new InventoryItemList(mContext, USER_TAG, mErrorList);
    }

    public void fillItems() {
        fillPackages();
    }

    @SuppressWarnings("ConstantConditions")
    protected void fillPackages() {
        boolean requested = false;
        try {

            final PackageManager pm = mContext.getPackageManager();

            // The size query is looked up by reflection. If the lookup or any invoke throws, the
            // catch records one error, and the finally completes the list itself because requested
            // stays false.
            Method getPacakgeSizeInfo = pm.getClass().getMethod(
                    "getPackageSizeInfo", String.class,
                    IPackageStatsObserver.class);

            List<PackageInfo> packageList =
                    pm.getInstalledPackages(0);

            // Must be assigned before the loop: below O the callbacks can arrive while the loop
            // still runs, and they compare against this total.
            mTotalPackages = packageList.size();

            for (final PackageInfo packageInfo : packageList) {

                // From O on no size request is made, so the package is processed at once with null
                // stats and no size attributes are written.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
                    processPackageInfo(packageInfo, null);
                else {

                    // Below O this call returns before the stats arrive, and processPackageInfo
                    // runs later in the observer; that is why completion is counted per package
                    // rather than done after the loop.
                    getPacakgeSizeInfo.invoke(pm, packageInfo.packageName,
                            new IPackageStatsObserver.Stub() {
                                @Override
                                public void onGetStatsCompleted(
                                        PackageStats pStats, boolean succeeded)
                                        throws RemoteException {
                                    processPackageInfo(packageInfo, pStats);
                                }
                            });
                }
            }
            // Reached only when every package was processed or requested without an exception; the
            // finally block uses it to decide whether completion is still pending from callbacks.
            requested = true;

        } catch (Exception ex) {
            addError("No se han podido recuperar los datos de todas las aplicaciones");
        } finally {
            synchronized (this) {
                // Skipped when the list is already marked completed, for example after
                // processPackageInfo has handled the last package, and below O when every package
                // was requested: the last observer callback completes the list then.
                if (!mCompleted && (!requested || mTotalPackages == 0)) {
                    system.calculateMD5();
                    user.calculateMD5();
                    super.complete();
                }

                // Both child lists are attached on every path, including after a failure, so the
                // output carries the System and User elements even when they are empty.
                addInventoryItem(system);
                addInventoryItem(user);
            }
        }
    }

    /**
     * Builds one Package entry and files it in the system or user list. It is synchronized because
     * below O it is called from observer callbacks while fillPackages may still be running.
     */
    private void processPackageInfo(PackageInfo packageInfo, PackageStats pStats) {

        synchronized (this) {

            // A package counts as system when the FLAG_SYSTEM bit is set in its application flags.
            boolean isSystem = (packageInfo.applicationInfo.flags &
                    ApplicationInfo.FLAG_SYSTEM) != 0;

            String appName = packageInfo.applicationInfo.loadLabel(
                    mContext.getPackageManager()).toString();

            String packageName = packageInfo.packageName;

            InventoryItem inventoryItem =
                    new InventoryItem(mContext, PACKAGE_TAG, mErrorList);

            inventoryItem.addAttribute(PACKAGE_NAME_ATT, packageName);
            inventoryItem.addAttribute(PACKAGE_DISPLAY_ATT, appName);
            inventoryItem.addAttribute(PACKAGE_VERSION_ATT, packageInfo.versionName);

            // The install date is the first install time formatted as a day only, without time of
            // day.
            inventoryItem.addAttribute(PACKAGE_DATE_ATT,
                    utils.getDate(packageInfo.firstInstallTime, "yyyy-MM-dd"));

            inventoryItem.addAttribute(PACKAGE_DATAPATH_ATT,
                    packageInfo.applicationInfo.dataDir);

            // Sizes are converted from bytes to kilobytes with two decimals; for example, a
            // codeSize of 3072 becomes "3.00". String.format uses the default locale, so the
            // decimal separator may be a comma.
            if (pStats != null) {
                inventoryItem.addAttribute(PACKAGE_APPSIZE_ATT, String.format("%.2f",
                        (pStats != null ? ((double) pStats.codeSize) / 1024 : 0d)));

                inventoryItem.addAttribute(PACKAGE_DATASIZE_ATT, String.format("%.2f",
                        (pStats != null ? ((double) pStats.dataSize) / 1024 : 0d)));

                inventoryItem.addAttribute(PACKAGE_CACHESIZE_ATT, String.format("%.2f",
                        (pStats != null ? ((double) pStats.cacheSize) / 1024 : 0d)));
            } else if (mErrors < 1 && android.os.Build.VERSION.SDK_INT <
                    android.os.Build.VERSION_CODES.O) {
                // Below O, null stats here means the callback delivered none; the error is added
                // only while mErrors is below 1.
                addError("No se han podido recuperar los datos de todas las aplicaciones");
            }

            inventoryItem.addAttribute(PACKAGE_PATH_ATT,
                    packageInfo.applicationInfo.sourceDir);

            // Only user packages present in managedApps are flagged "1"; every system package and
            // any unlisted user package gets "-1".
            inventoryItem.addAttribute(PACKAGE_MANAGED_ATT, !isSystem
                    && managedApps.contains(packageName) ? "1" : "-1");

            // Counted under the lock before the entry is filed, so each handled package raises the
            // count by exactly one.
            mProcessedPackages++;

            if (isSystem)
                system.addInventoryItem(inventoryItem);
            else
                user.addInventoryItem(inventoryItem);

            // Completion fires on the call that handles the last package. With 120 packages, the
            // 120th call, on whatever thread, computes both MD5 values and then completes.
            if (mProcessedPackages == mTotalPackages) {
                system.calculateMD5();
                user.calculateMD5();
                super.complete();
            }
        }
    }

    /**
     * Queries the applications content provider for rows whose status is not "1" and collects
     * their app_id values; an empty table gives an empty list, so no package is marked managed.
     */
    private List<String> getManagedApps() {

        List<String> managedApps = new ArrayList<String>();

        ContentResolver cr = mContext.getContentResolver();

        Cursor cursor = cr.query(ProactivanetContract.Applications.CONTENT_URI,
                null, String.format("%s <> ?", ProactivanetContract.Applications.STATUS),
                new String[]{"1"}, null);

        while (cursor.moveToNext())
            managedApps.add(cursor.getString(
                    cursor.getColumnIndex("app_id")));

        cursor.close();

        return managedApps;
    }
}
