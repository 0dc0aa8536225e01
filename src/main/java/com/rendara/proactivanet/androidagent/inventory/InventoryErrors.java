/*
 * Collects InventoryError entries in insertion order. A section passes its own collector to the
 * child items it creates, so their errors land in the same list. getErrorList returns the live
 * list, and resetInventoryErrors empties that same list in place.
 */
package com.rendara.proactivanet.androidagent.inventory;

import java.util.ArrayList;

public class InventoryErrors {
    private ArrayList<InventoryError> mErrorList;

    public InventoryErrors() {
        mErrorList = new ArrayList<InventoryError>();
    }

    public int size()
    {
        return mErrorList.size();
    }

    public ArrayList<InventoryError> getErrorList() {
        return mErrorList;
    }

    public void resetInventoryErrors()
    {
        mErrorList.clear();
    }
    public void addError(String func, String desc)
    {
        InventoryError inventoryError = new InventoryError(func, desc);
        mErrorList.add(inventoryError);
    }
}
