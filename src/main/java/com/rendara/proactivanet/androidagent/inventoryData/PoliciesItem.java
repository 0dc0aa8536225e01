/*
 * Reports seven device password and encryption policies as Policy entries, each a name and a
 * value, read from the DevicePolicyManager obtained in the constructor. fillItems adds the entries
 * in a fixed order and then completes the list. getPasswordQuality turns the platform's quality
 * constant into a number from 0 to 5. Every query passes a null admin component, which asks the
 * platform for the aggregate across all active device admins rather than one admin's setting.
 */
package com.rendara.proactivanet.androidagent.inventoryData;

import android.app.admin.DevicePolicyManager;
import android.content.Context;

import com.rendara.proactivanet.androidagent.inventory.InventoryErrors;
import com.rendara.proactivanet.androidagent.inventory.InventoryItem;
import com.rendara.proactivanet.androidagent.inventory.InventoryItemList;
import com.rendara.proactivanet.androidagent.inventory.InventoryItemListener;

public class PoliciesItem extends InventoryItemList {

    public static final String POLICIES_TAG = "Policies";
    public static final String POLICY_TAG = "Policy";
    public static final String NAME_ATT = "name";
    public static final String VALUE_ATT = "value";
    public static final String PASSWDQUALITY_NAME = "PasswdQuality";
    public static final String PASSWORDLENGTH_NAME = "PasswdLength";
    public static final String COMPLEXCHARS_NAME = "ComplexChars";
    public static final String RETRIES_NAME = "Retries";
    public static final String TIMETOLOCK_NAME = "TimeToLock";
    public static final String EXPIRATION_NAME = "Expiration";
    public static final String DATAENCRYPTION_NAME = "DataEncryption";
    /**
     * Obtained once from the system service in the constructor and used by every query in
     * fillItems.
     */
    private DevicePolicyManager mDevicePolicyManager;

    public PoliciesItem(Context context, InventoryErrors errorList,
                        InventoryItemListener listener) {

        super(context, POLICIES_TAG, errorList);

        setListener(listener);
        mDevicePolicyManager = (DevicePolicyManager) context.getSystemService(
                Context.DEVICE_POLICY_SERVICE);

    }

    /**
     * Each entry is a new InventoryItem; the variable is reassigned only after the previous object
     * has been passed to addInventoryItem.
     */
    protected void fillItems() {

        InventoryItem policy = new InventoryItem(mContext, POLICY_TAG, mErrorList);
        policy.addAttribute(NAME_ATT, PASSWDQUALITY_NAME);
        policy.addAttribute(VALUE_ATT, String.format("%s", getPasswordQuality()));
        addInventoryItem(policy);

        policy = new InventoryItem(mContext, POLICY_TAG, mErrorList);
        policy.addAttribute(NAME_ATT, PASSWORDLENGTH_NAME);
        // Numeric policies are written with %d, so a value of 0, meaning no requirement is set,
        // appears as "0".
        policy.addAttribute(VALUE_ATT, String.format("%d",
                mDevicePolicyManager.getPasswordMinimumLength(null)));
        addInventoryItem(policy);

        policy = new InventoryItem(mContext, POLICY_TAG, mErrorList);
        policy.addAttribute(NAME_ATT, COMPLEXCHARS_NAME);
        policy.addAttribute(VALUE_ATT, String.format("%d",
                mDevicePolicyManager.getPasswordMinimumSymbols(null)));
        addInventoryItem(policy);

        policy = new InventoryItem(mContext, POLICY_TAG, mErrorList);
        policy.addAttribute(NAME_ATT, RETRIES_NAME);
        policy.addAttribute(VALUE_ATT, String.format("%d",
                mDevicePolicyManager.getMaximumFailedPasswordsForWipe(null)));
        addInventoryItem(policy);

        policy = new InventoryItem(mContext, POLICY_TAG, mErrorList);
        policy.addAttribute(NAME_ATT, TIMETOLOCK_NAME);
        policy.addAttribute(VALUE_ATT, String.format("%d",
                mDevicePolicyManager.getMaximumTimeToLock(null)));
        addInventoryItem(policy);

        // Expiration timeout is reported in days
        policy = new InventoryItem(mContext, POLICY_TAG, mErrorList);
        policy.addAttribute(NAME_ATT, EXPIRATION_NAME);
        // The platform timeout is in milliseconds, and integer division by 86,400,000 drops
        // partial days. 604,800,000 ms gives 7, and anything below one day, including 0 for no
        // expiration, gives 0.
        policy.addAttribute(VALUE_ATT, String.format("%d",
                mDevicePolicyManager.getPasswordExpirationTimeout(null)
                        / (24 * 60 * 60 * 1000)));
        addInventoryItem(policy);

        policy = new InventoryItem(mContext, POLICY_TAG, mErrorList);
        policy.addAttribute(NAME_ATT, DATAENCRYPTION_NAME);
        // The storage encryption flag is a boolean and is written as "true" or "false".
        policy.addAttribute(VALUE_ATT, String.format("%s",
                mDevicePolicyManager.getStorageEncryption(null)));
        addInventoryItem(policy);

        // Completion comes only after all seven entries have been added.
        super.complete();
    }

    /**
     * Maps the quality constants from "something" through "complex" to 1 through 5. Any other
     * value, including unspecified, biometric weak or numeric complex, falls through to 0.
     */
    private int getPasswordQuality() {

        switch (mDevicePolicyManager.getPasswordQuality(null)) {
            case DevicePolicyManager.PASSWORD_QUALITY_SOMETHING:
                return 1;
            case DevicePolicyManager.PASSWORD_QUALITY_NUMERIC:
                return 2;
            case DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC:
                return 3;
            case DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC:
                return 4;
            case DevicePolicyManager.PASSWORD_QUALITY_COMPLEX:
                return 5;
        }
        return 0;
    }
}
