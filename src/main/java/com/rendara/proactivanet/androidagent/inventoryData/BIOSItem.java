/*
 * Describes the device hardware as two children. A BIOSInformation node is built from the Build
 * brand and display strings. A SystemInformation node holds model, manufacturer, serial number,
 * board, IMEI values and phone type. fillItems adds them in that order and completes
 * synchronously; since the children are never completed, the list digest is the hash of their
 * attribute strings in this order.
 */
package com.rendara.proactivanet.androidagent.inventoryData;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.rendara.proactivanet.androidagent.inventory.InventoryErrors;
import com.rendara.proactivanet.androidagent.inventory.InventoryItem;
import com.rendara.proactivanet.androidagent.inventory.InventoryItemList;
import com.rendara.proactivanet.androidagent.inventory.InventoryItemListener;
import com.rendara.proactivanet.androidagent.utils.Utils;

public class BIOSItem extends InventoryItemList
{
    protected final static String SYSTEMINFO_MANUFACTURER_ATT = "manufacturer";
    protected final static String SYSTEMINFO_PRODUCT_ATT = "productName";
    protected final static String SYSTEMINFO_SERIAL_ATT = "serialNumber";
    protected final static String SYSTEMINFO_MOTHER_ATT = "motherBoard";
    protected final static String SYSTEMINFO_IMEI_ATT = "imei";
    protected final static String SYSTEMINFO_IMEI2_ATT = "imei2";
    protected final static String BIOSINFO_VENDOR_ATT = "vendor";
    protected final static String BIOSINFO_BIOSVERSION_ATT = "biosVersion";
    public final static String BIOS_TAG = "BIOS";
    public final static String SYSTEMINFO_TAG = "SystemInformation";
    public final static String BIOSINFO_TAG = "BIOSInformation";
    protected final static String SYSTEMINFO_PHONETYPE_ATT = "phoneType";


    public BIOSItem(Context context, InventoryErrors errorList, InventoryItemListener listener)
    {
        super(context, BIOS_TAG, errorList);
        setListener(listener);
    }

    protected void fillItems()
    {
        fillBIOS();
        // Order matters: the list digest concatenates the children in insertion order, so swapping
        // these calls changes the md5 attribute.
        fillSytemInfo();
        super.complete();
    }

    protected void fillBIOS()
    {
        InventoryItem bios = new InventoryItem(mContext, BIOSINFO_TAG,  mErrorList);
        bios.addAttribute(BIOSINFO_VENDOR_ATT, android.os.Build.BRAND);
        bios.addAttribute(BIOSINFO_BIOSVERSION_ATT, android.os.Build.DISPLAY);
        addInventoryItem(bios);
    }

    protected void fillSytemInfo()
    {
        Utils utils = new Utils(mContext);
        InventoryItem systemInfo = new InventoryItem(mContext, SYSTEMINFO_TAG,  mErrorList);
        systemInfo.addAttribute(SYSTEMINFO_PRODUCT_ATT, android.os.Build.MODEL);
        systemInfo.addAttribute(SYSTEMINFO_MANUFACTURER_ATT, android.os.Build.MANUFACTURER);
        // Serial number, IMEIs and phone type come from Utils, and a null result becomes an empty
        // attribute value.
        systemInfo.addAttribute(SYSTEMINFO_SERIAL_ATT, utils.getSerialNumber());
        systemInfo.addAttribute(SYSTEMINFO_MOTHER_ATT, android.os.Build.BOARD);

        TelephonyManager systemService = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

        // From API 23, the SIM slot count comes from TelephonyManager.getPhoneCount; older
        // releases rely on Utils.isDualSim. Either way, a second slot adds imei2 read from index
        // 1, and a single-slot device gets only imei.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (systemService.getPhoneCount() > 1)
            {
                systemInfo.addAttribute(SYSTEMINFO_IMEI_ATT, utils.geIMEI(0));
                systemInfo.addAttribute(SYSTEMINFO_IMEI2_ATT, utils.geIMEI(1));
            } else
                systemInfo.addAttribute(SYSTEMINFO_IMEI_ATT, utils.geIMEI(0));
        } else
        if (utils.isDualSim())
        {
            systemInfo.addAttribute(SYSTEMINFO_IMEI_ATT, utils.geIMEI(0));
            systemInfo.addAttribute(SYSTEMINFO_IMEI2_ATT, utils.geIMEI(1));
        }
        else
            systemInfo.addAttribute(SYSTEMINFO_IMEI_ATT, utils.geIMEI(0));

        // Concatenating with an empty string turns the phone type into its decimal text.
        systemInfo.addAttribute(SYSTEMINFO_PHONETYPE_ATT, "" + utils.gePhoneType());
        addInventoryItem(systemInfo);
    }
}
