/*
 * Builds the single Panet element that describes the agent itself. It carries the agent's version,
 * a fixed agent type, the host name, the last inventory generation time, the device identifier
 * from Config, the label, the client id and the error total passed in by the caller. fillItem
 * writes all attributes and then completes.
 */
package com.rendara.proactivanet.androidagent.inventoryData;

import android.content.Context;

import com.rendara.proactivanet.androidagent.inventory.InventoryErrors;
import com.rendara.proactivanet.androidagent.inventory.InventoryItem;
import com.rendara.proactivanet.androidagent.inventory.InventoryItemListener;
import com.rendara.proactivanet.androidagent.settings.Config;
import com.rendara.proactivanet.androidagent.utils.Utils;

public class PanetItem extends InventoryItem {

    public static final String PANET_TAG = "Panet";

    protected static final String AGENT_LABEL_ATT = "label";
    protected static final String AGENT_VERSION_ATT = "version";
    protected static final String AGENT_TYPE_ATT = "agentType";
    protected static String AGENT_TYPE_VALUE = "201";
    protected static final String AGENT_HOST_ATT = "hostname";
    protected static final String AGENT_AUDITDATE_ATT = "auditDateTime";
    protected static final String AGENT_UID_ATT = "UID";
    protected static final String AGENT_CLIENTID_ATT = "clientId";

    protected String mClientID = "";
    protected String mLabel = "";
    protected String mToken = "";
    protected int mTotalErrors = 0;

    public PanetItem(Context context, InventoryErrors errorList,
                     String clientId, String token, int totalErrors,
                     InventoryItemListener listener) {

        // Passes an empty string as the element's value, so the element carries only attributes.
        super(context, PANET_TAG, "", errorList);

        mClientID = clientId;
        mToken = token;
        mTotalErrors = totalErrors;
        setListener(listener);
    }

    public void fillItem() {

        Utils utils = new Utils(mContext);
        addAttribute(AGENT_VERSION_ATT, utils.getAppVersion());
        addAttribute(AGENT_TYPE_ATT, AGENT_TYPE_VALUE);
        addAttribute(AGENT_HOST_ATT, utils.getHost());

        // The audit time comes from the stored last generation date, not the current time, and
        // includes seconds and a numeric zone offset.
        String date = utils.getDate(Config.getInstance().
                getLastInventoryGenerationDate(), "yyyy-MM-dd HH:mm:ss Z");

        addAttribute(AGENT_AUDITDATE_ATT, date);
        addAttribute(AGENT_UID_ATT, Config.getInstance().getPhoneId());
        addAttribute(AGENT_LABEL_ATT, mLabel);
        addAttribute(AGENT_CLIENTID_ATT, mClientID);
        // The error count is written as text; a caller passing 3 produces "3".
        addAttribute(ERROR_ATT, "" + mTotalErrors);

        complete();
    }
}
