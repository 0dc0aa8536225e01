/*
 * Wraps a string supplied by the caller as the value of a single "Extra" inventory item. fillItem
 * adds nothing and only marks the item complete.
 */
package com.rendara.proactivanet.androidagent.inventoryData;

import android.content.Context;

import com.rendara.proactivanet.androidagent.inventory.InventoryErrors;
import com.rendara.proactivanet.androidagent.inventory.InventoryItem;
import com.rendara.proactivanet.androidagent.inventory.InventoryItemListener;

/**
 * Inventory item carrying extra data passed in as its value.
 *
 */
public class ExtraItem extends InventoryItem {

    public static final String EXTRA_TAG = "Extra";

    /**
     * valueInjection is passed straight to the superclass constructor as the item's value.
     */
    public ExtraItem(Context context, InventoryErrors errList, String valueInjection, InventoryItemListener listener ) {
        super(context, EXTRA_TAG, valueInjection, errList );
        setListener( listener);
    }

    @Override
    protected void fillItem() {
        super.complete();
    }
}
