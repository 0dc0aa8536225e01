/*
 * Plain value holder for one inventory error: the name of the part that raised it and its
 * description. InventoryItem.addError passes the item's tag as the function name.
 */
package com.rendara.proactivanet.androidagent.inventory;

public class InventoryError {
    protected String mErrorDesc = "";
    protected String mErrorfunc = "";

    public InventoryError(String func, String desc) {
        mErrorDesc = desc;
        mErrorfunc = func;
    }

    public String getmErrorDesc() {
        return mErrorDesc;
    }

    public void setmErrorDesc(String mErrorDesc) {
        this.mErrorDesc = mErrorDesc;
    }

    public String getmErrorfunc() {
        return mErrorfunc;
    }

    public void setmErrorfunc(String mErrorfunc) {
        this.mErrorfunc = mErrorfunc;
    }
}
