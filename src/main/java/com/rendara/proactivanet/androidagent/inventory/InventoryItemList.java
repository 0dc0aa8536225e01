/*
 * Inventory node that owns an ordered list of child nodes and derives its own digest from theirs.
 * Subclasses fill the children in fillItems and then call complete. Unlike a leaf, the list
 * publishes its digest as an md5 attribute.
 */
package com.rendara.proactivanet.androidagent.inventory;

import android.content.Context;

import com.rendara.proactivanet.androidagent.utils.Utils;

import java.util.ArrayList;

public class InventoryItemList extends InventoryItem
{
    protected ArrayList<InventoryItem> mItems;

    public InventoryItemList(Context context, String tag, InventoryErrors errorList)
    {
        super(context, tag, "", errorList);
        mItems = new ArrayList<InventoryItem>();
    }

    /**
     * Gathers the child items; each list section overrides it and calls complete().
     */
    protected void fillItems()
    {
    }

    public void addInventoryItem(InventoryItem item)
    {
        mItems.add(item);
    }

    public int count()
    {
        return mItems.size();
    }

    public InventoryItem getItem(int index)
    {
        if (index < mItems.size())
            return mItems.get(index);
        return null;
    }


    /**
     * Same steps as the leaf version, but the digest step uses this class's calculateMD5, which
     * adds the md5 attribute before any error attribute.
     */
    public void complete()
    {
        calculateMD5();
        mCompleted = true;
        if (mErrors > 0)
            addAttribute(ERROR_ATT, "" + mErrors);

        if (mListener != null)
            mListener.completed();
    }

    /**
     * Concatenates, in child order, the digest of each child that has one. Children that were
     * never completed have a null mMD5 and are skipped. Example: children with digests d1 and d2
     * give the MD5 of d1d2.
     */
    public void calculateMD5()
    {
        String temp = "";
        for (int i = 0; i < mItems.size(); i++)
            if (mItems.get(i).mMD5 != null)
                temp += mItems.get(i).mMD5;

        // Fall back to hashing the children's attributes when none has its own MD5
        if (temp == null || temp.isEmpty())
        {
            for (int i = 0; i < mItems.size(); i++)
            {
                String temp2 = "";
                for (int j = 0; j < mItems.get(i).countAtts(); j++)
                    temp2 += mItems.get(i).mAttributeList.get(j).first + "|" + mItems.get(i).mAttributeList.get(j).second;
                Utils utils = new Utils(getContext());
                temp += utils.MD5(temp2);
            }
        }

        // With no children the string stays empty and no md5 attribute is added.
        if (!temp.isEmpty())
        {
            Utils utils = new Utils(getContext());
            setMD5(utils.MD5(temp));
        }
    }
}
