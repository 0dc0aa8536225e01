/*
 * Base node of the device inventory tree: a tag, optional text content and an ordered list of
 * name/value attributes. A subclass fills the node in fillItem and then calls complete. complete
 * computes a digest of the attributes, appends an error attribute when errors were recorded, marks
 * the node finished and notifies the listener. Errors go both into this node's counter and into
 * the InventoryErrors collector it shares with other nodes.
 */
package com.rendara.proactivanet.androidagent.inventory;

import android.content.Context;
import android.util.Pair;

import com.rendara.proactivanet.androidagent.utils.Log;
import com.rendara.proactivanet.androidagent.utils.Utils;

import java.util.ArrayList;

public class InventoryItem {
    public static final String MD5_ATT = "md5";
    public static final String ERROR_ATT = "error";
    protected String mTag;
    protected String mContent;
    protected boolean mIsContentCDATA;
    protected String mMD5;
    protected InventoryErrors mErrorList;
    /**
     * Ordered name/value pairs. Duplicates are kept, because addAttribute only appends.
     */
    protected ArrayList<Pair<String, String>> mAttributeList;
    /**
     * Count of errors recorded through addError on this node; complete turns it into the error
     * attribute.
     */
    protected int mErrors;
    protected boolean mCompleted;
    protected Context mContext;
    protected InventoryItemListener mListener;

    public InventoryItem(Context context, String tag, String content, InventoryErrors errorList) {
        this(context, tag, errorList);
        mContent = content;
    }

    public InventoryItem(Context context, String tag, InventoryErrors errorList) {
        mContext = context;
        mTag = tag;
        mErrorList = errorList;
        mAttributeList = new ArrayList<Pair<String, String>>();
        mErrors = 0;
        mContent = "";
        mIsContentCDATA = false;
        mCompleted = false;
    }

    /**
     * Gathers this node's data; each inventory section overrides it and calls complete().
     */
    protected void fillItem() {
    }

    public void setListener(InventoryItemListener listener) {
        mListener = listener;
    }

    /**
     * The digest is computed before the error attribute is added, so the error count never affects
     * mMD5. Example: a node with attribute (name, x) and two errors hashes only name|x, then gains
     * error=2.
     */
    public void complete() {
        calculateMD5();

        mCompleted = true;
        if (mErrors > 0)
            addAttribute(ERROR_ATT, "" + mErrors);
        if (mListener != null)
            mListener.completed();
    }

    public boolean isComplete() {
        return mCompleted;
    }

    public void addAttribute(String att, String value) {
        // A null value is stored as an empty string, and a pair with a null name is silently
        // dropped.
        if (value == null)
            value = "";
        if (att != null) {
            Pair<String, String> atributevalue = new Pair<String, String>(att, value);
            mAttributeList.add(atributevalue);
        }
    }

    public String getAttributeName(int index) {
        // Indexes at or above the attribute count return null instead of throwing.
        if (index < countAtts()) {
            Pair<String, String> pair = mAttributeList.get(index);
            return pair.first;
        }
        return null;
    }

    public String getAttributeValue(int index) {
        if (index < countAtts()) {
            Pair<String, String> pair = mAttributeList.get(index);
            return pair.second;
        }
        return null;
    }

    public int countAtts() {
        return mAttributeList.size();
    }

    public String getTag() {
        return mTag;
    }

    public String getmContent() {
        return mContent;
    }

    public Context getContext() {
        return mContext;
    }

    public boolean isCDATAContent() {
        return mIsContentCDATA;
    }

    public void addError(String error) {
        // Without a shared collector, the error is only logged and the node's counter is not
        // incremented, so complete adds no error attribute for it.
        if (mErrorList != null) {
            mErrors++;
            mErrorList.addError(mTag, error);
        } else
            Log.e("PROACTIVANET", this.getClass().getSimpleName(), "No hay ErrorList");
    }

    protected void calculateMD5() {
        String temp = "";
        // Pairs are joined as name|value with nothing between pairs, so attributes (a,1) and (b,2)
        // give a|1b|2. The result is kept in mMD5 only and is not added as an attribute.
        for (int i = 0; i < countAtts(); i++)
            temp += mAttributeList.get(i).first + "|" + mAttributeList.get(i).second;
        Utils util = new Utils(getContext());
        mMD5 = util.MD5(temp);
    }

    /**
     * Stores the digest as an md5 attribute. List nodes use this so their digest appears in their
     * output.
     */
    protected void setMD5(String md5) {
        addAttribute(MD5_ATT, md5);
    }

    protected void setContent(String content, boolean isCDataContent) {
        mContent = content;
        mIsContentCDATA = isCDataContent;
    }
}
