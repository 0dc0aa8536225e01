/*
 * Reports network traffic for each package, plus device-wide totals, as a "DataUsage" node.
 * fillPackages first reads rows already stored in the ProactivanetContract.DataUsage provider. If
 * there are any, it uses them and then deletes them. If there are none, it measures live usage
 * through DataUsageData for the installed applications. Either way, each DTO in the resulting list
 * becomes one "Package" child. Sent and received kilobytes are summed into the global attributes,
 * and the boot date, end date and mobile totals are written on the node itself.
 */
package com.rendara.proactivanet.androidagent.inventoryData;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.telephony.TelephonyManager;

import com.rendara.proactivanet.androidagent.db.ProactivanetContract;
import com.rendara.proactivanet.androidagent.inventory.InventoryErrors;
import com.rendara.proactivanet.androidagent.inventory.InventoryItem;
import com.rendara.proactivanet.androidagent.inventory.InventoryItemList;
import com.rendara.proactivanet.androidagent.inventory.InventoryItemListener;
import com.rendara.proactivanet.androidagent.settings.Config;
import com.rendara.proactivanet.androidagent.utils.DataUsageDTO;
import com.rendara.proactivanet.androidagent.utils.DataUsageData;
import com.rendara.proactivanet.androidagent.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class DataUsageItem extends InventoryItemList{

    public static final String DATA_TAG = "DataUsage";
    public static final String PACKAGE_TAG = "Package";
    protected static final String DATA_BOOTDATE_ATT = "bootDate";
    protected static final String DATA_ENDDATE_ATT = "endDate";
    protected static final String DATA_GLOBALSEND_ATT = "globalSend";
    protected static final String DATA_GLOBALRECEIVED_ATT = "globalReceived";
    protected static final String DATA_GLOBALMOBILESEND_ATT = "globalMobileSend";
    protected static final String DATA_GLOBALMOBILERECEIVED_ATT = "globalMobileReceived";
    protected static final String PACKAGE_UID_ATT = "uid";
    protected static final String PACKAGE_NAME_ATT = "name";
    protected static final String PACKAGE_KBSEND_ATT = "kbSend";
    protected static final String PACKAGE_KBRECEIVED_ATT = "kbReceived";

    public DataUsageItem (Context context, InventoryErrors errList, InventoryItemListener listener)
    {
        super(context,  DataUsageItem.DATA_TAG, errList);
        setListener(listener);
    }


    /**
     * fillPackages catches its own exceptions into the error list, so complete() is always called,
     * even when no package data was gathered.
     */
    @Override
    public void fillItems()
    {
        fillPackages();
        complete();
    }

    protected void fillPackages ()
    {
        try {

            long bootDate = 0;
            long shutdownDate = 0;
            double totalMobileSent = 0;
            double totalMobileReceived = 0;
            List<DataUsageDTO> data = new ArrayList<DataUsageDTO>();
            Config config = Config.getInstance();

            ContentResolver cr = mContext.getContentResolver();
            Cursor c = cr.query(ProactivanetContract.DataUsage.CONTENT_URI, null, null, null, null);

            // In the stored-data branch, the boot date, shutdown date and mobile totals are read
            // only from the first row. Every row, including the first, contributes its package
            // fields.
            if (c.moveToFirst()) {
                data = new ArrayList<DataUsageDTO>();
                bootDate = c.getLong(c.getColumnIndex("boot_date"));
                shutdownDate = c.getLong(c.getColumnIndex("shutdown_date"));
                totalMobileSent = c.getDouble(c.getColumnIndex("total_mobile_sent"));
                totalMobileReceived = c.getDouble(c.getColumnIndex("total_mobile_received"));

                do {
                    DataUsageDTO pkg = new DataUsageDTO();
                    pkg.setUID(c.getInt(c.getColumnIndex("package_uid")));
                    pkg.setPackageName(c.getString(c.getColumnIndex("package_name")));
                    pkg.setSent(c.getDouble(c.getColumnIndex("kb_sent")));
                    pkg.setReceived(c.getDouble(c.getColumnIndex("kb_received")));
                    data.add(pkg);
                } while (c.moveToNext());

                // All stored rows are deleted after reading, so each stored batch is reported
                // once. A later run that finds the table empty falls back to live measurement.
                cr.delete(ProactivanetContract.DataUsage.CONTENT_URI, null, null);

            } else {

                // In the live branch, the reporting window runs from the config's last start to
                // its last inventory generation date. DataUsageData receives every installed
                // application (flags 0) and the telephony service.
                PackageManager pm = mContext.getPackageManager();
                List<ApplicationInfo> packages = pm.getInstalledApplications(0);
                bootDate = config.getLastStart();
                shutdownDate = config.getLastInventoryGenerationDate();

                DataUsageData usageData = new DataUsageData();
                TelephonyManager mTelephony = (TelephonyManager) this.getContext().getSystemService(Context.TELEPHONY_SERVICE);
                data = usageData.obtainDataUsage(mContext, packages, mTelephony);
                totalMobileSent = 0;
                totalMobileReceived = 0;

                // Mobile totals come from the first DTO of the live result. If the result is
                // empty, they stay 0.
                if (data.size() > 0) {
                    DataUsageDTO pkg = data.get(0);
                    totalMobileSent = pkg.getTotalMobileSent();
                    totalMobileReceived = pkg.getTotalMobileReceived();
                }
            }
            c.close();

            double totalSent = 0;
            double totalReceived = 0;

            // The totals are summed from the unrounded doubles, while each attribute is rounded to
            // two decimals. For example, packages sending 1.504 and 2.25 KB show "1.50" and
            // "2.25", but globalSend shows "3.75" (from 3.754).
            for (DataUsageDTO pkg : data) {
                // Each package has its own try block, so a package that throws adds an error and
                // the remaining packages are still reported.
                try {

                    InventoryItem item = new InventoryItem(this.mContext, PACKAGE_TAG, mErrorList);

                    item.addAttribute(PACKAGE_NAME_ATT, pkg.getPackageName());
                    totalSent += pkg.getSent();
                    // String.format without an explicit locale uses the default locale, so the
                    // decimal separator follows the device settings.
                    item.addAttribute(PACKAGE_KBSEND_ATT, String.format("%.2f", pkg.getSent()));
                    totalReceived += pkg.getReceived();
                    item.addAttribute(PACKAGE_KBRECEIVED_ATT, String.format("%.2f", pkg.getReceived()));

                    addInventoryItem(item);

                } catch (Exception ex) {
                    this.addError(ex.getMessage());
                }
            }

            Utils util = new Utils(this.mContext);
            // Both dates go through Utils.getDate with the same pattern, which includes a timezone
            // offset.
            addAttribute(DATA_BOOTDATE_ATT, util.getDate(bootDate, "yyyy-MM-dd HH:mm:ss Z"));
            addAttribute(DATA_ENDDATE_ATT, util.getDate(shutdownDate, "yyyy-MM-dd HH:mm:ss Z"));
            addAttribute(DATA_GLOBALSEND_ATT, String.format("%.2f", totalSent));
            addAttribute(DATA_GLOBALRECEIVED_ATT, String.format("%.2f", totalReceived));
            addAttribute(DATA_GLOBALMOBILESEND_ATT, String.format("%.2f", totalMobileSent));
            addAttribute(DATA_GLOBALMOBILERECEIVED_ATT, String.format("%.2f", totalMobileReceived));

        } catch (Exception ex) {
            this.addError(ex.getMessage());
        }
    }
}
