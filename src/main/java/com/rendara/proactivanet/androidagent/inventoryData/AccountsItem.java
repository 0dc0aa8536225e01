/*
 * Lists the accounts registered on the device, one Account child per account with its name and
 * type. fillItems runs synchronously and always ends in complete, so the listener is notified even
 * when permissions are missing or no account is found. Those cases show up only as errors on this
 * node.
 */
package com.rendara.proactivanet.androidagent.inventoryData;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.rendara.proactivanet.androidagent.inventory.InventoryErrors;
import com.rendara.proactivanet.androidagent.inventory.InventoryItem;
import com.rendara.proactivanet.androidagent.inventory.InventoryItemList;
import com.rendara.proactivanet.androidagent.inventory.InventoryItemListener;

public class AccountsItem extends InventoryItemList
{
    public final static String ACCOUNTS_TAG = "Accounts";
    public final static String ACCOUNT_TAG = "Account";
    protected final static String ACCOUNTS_USERNAME_ATT = "username";
    protected final static String ACCOUNTS_SERVICE_ATT = "service";

    public AccountsItem(Context context, InventoryErrors errorList, InventoryItemListener listener)
    {
        super(context, ACCOUNTS_TAG, errorList);
        setListener(listener);
    }

    public void fillItems()
    {

        // Both GET_ACCOUNTS and READ_CONTACTS must be granted. If either is missing, no children
        // are added and a single error is recorded.
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED)
        {
            Account[] accounts = AccountManager.get(mContext).getAccounts();
            int total = accounts.length;
            // An empty result is recorded as an error, yet the node still completes with no
            // children.
            if (accounts.length <= 0)
                addError("No se ha podido recuperar ninguna cuenta");

            for (int i = 0; i < total; i++)
            {
                InventoryItem account = new InventoryItem(mContext, ACCOUNT_TAG, "", mErrorList);
                account.addAttribute(ACCOUNTS_USERNAME_ATT, accounts[i].name);
                account.addAttribute(ACCOUNTS_SERVICE_ATT, accounts[i].type);

                addInventoryItem(account);
            }
        }
        else
            addError("Permiso para acceder a las cuentas no concedido");
        complete();
    }
}
