/*
 * Turns the shared error list into an "Errors" node with one "Error" child per recorded entry,
 * carrying its function and description. Only errors recorded before fillItems runs appear in the
 * node.
 */
package com.rendara.proactivanet.androidagent.inventoryData;

import android.content.Context;

import com.rendara.proactivanet.androidagent.inventory.InventoryErrors;
import com.rendara.proactivanet.androidagent.inventory.InventoryItem;
import com.rendara.proactivanet.androidagent.inventory.InventoryItemList;
import com.rendara.proactivanet.androidagent.inventory.InventoryItemListener;

public class ErrorsItem extends InventoryItemList
{

    public static final String ERRORS_TAG = "Errors";
    public static final String ERROR_TAG = "Error";
    public static final String FUNCTION_ATT = "function";
    public static final String DESCRIPTION_ATT = "description";

    public ErrorsItem(Context context, InventoryErrors errList, InventoryItemListener listener)
    {
        super(context, ErrorsItem.ERRORS_TAG, errList);
        setListener(listener);
    }

    @Override
    protected void fillItems() 
    {
        for (int i = 0; i < mErrorList.getErrorList().size(); i++) 
        {
            // Each child gets an empty value and a null error list, unlike the other items in this
            // package, which receive mErrorList.
            InventoryItem item = new InventoryItem(this.mContext, ERROR_TAG, "", null);

            item.addAttribute(FUNCTION_ATT, mErrorList.getErrorList().get(i).getmErrorfunc());
            item.addAttribute(DESCRIPTION_ATT, mErrorList.getErrorList().get(i).getmErrorDesc());

            addInventoryItem(item);
        }
        super.complete();
    }

}
