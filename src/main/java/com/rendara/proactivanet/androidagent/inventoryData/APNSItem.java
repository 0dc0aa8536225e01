/*
 * Lists the device's current access points by reading the telephony carriers content provider.
 * fillItems queries the provider, adds one APN child per row marked current, and then completes
 * synchronously. The children are plain items that are never completed, so the list digest comes
 * from the fallback that hashes their attributes.
 */
package com.rendara.proactivanet.androidagent.inventoryData;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.rendara.proactivanet.androidagent.inventory.InventoryErrors;
import com.rendara.proactivanet.androidagent.inventory.InventoryItem;
import com.rendara.proactivanet.androidagent.inventory.InventoryItemList;
import com.rendara.proactivanet.androidagent.inventory.InventoryItemListener;

public class APNSItem extends InventoryItemList
{
    public final static String APNS_TAG = "APNs";
    public final static String APN_TAG = "APN";
    protected final static String APN_NAME_ATT = "name";
    protected final static String APN_CAPTION_ATT = "caption";
    protected final static String APN_ACTIVE_ATT = "active";

    public APNSItem(Context context, InventoryErrors errorList, InventoryItemListener listener)
    {
        super(context, APNS_TAG, errorList);
        setListener(listener);
    }


    protected void fillItems()
    {
        fillAPNs();
        super.complete();
    }

    protected void fillAPNs()
    {
        Cursor cursor = null;
        Uri uri = Uri.parse("content://telephony/carriers/");
        try
        {
            // Six columns are requested, but only name, apn and current (indexes 0, 1 and 4) are
            // read. A null cursor yields no children and no error.
            cursor = mContext.getContentResolver().query(uri, new String[] { "name", "apn", "type", "server", "current", "numeric"}, null, null, null);
            if (cursor != null)
            {
                while (cursor.moveToNext())
                {
                    String name = cursor.getString(0);
                    String apn = cursor.getString(1);
                    String active = cursor.getString(4);

                    InventoryItem item = new InventoryItem(mContext, APN_TAG, mErrorList);
                    item.addAttribute(APN_CAPTION_ATT, name);
                    item.addAttribute(APN_NAME_ATT, apn);
                    // Only rows with a non-empty current value are added, so every child added
                    // here has active set to 1.
                    item.addAttribute(APN_ACTIVE_ATT, (active != null && !active.isEmpty()) ? "1" : "0");

                    if (active != null && !active.isEmpty())
                        addInventoryItem(item);
                }
            }
        }
        catch (Exception e)
        {
            // Any exception from the query or the cursor loop is recorded as an error on this
            // node, and the children read so far are kept.
            addError(e.getMessage());
        }
        finally
        {
            // Closing in finally releases the cursor on both the normal path and the error path.
            if (cursor != null)
                cursor.close();
        }
    }
}
