/*
 * Fills the OS node with name, kernel, version, secure id and Android serial, taken from OSData
 * and Utils, then calls complete().
 */
package com.rendara.proactivanet.androidagent.inventoryData;

import android.content.Context;

import com.rendara.proactivanet.androidagent.inventory.InventoryErrors;
import com.rendara.proactivanet.androidagent.inventory.InventoryItem;
import com.rendara.proactivanet.androidagent.inventory.InventoryItemListener;
import com.rendara.proactivanet.androidagent.utils.OSData;
import com.rendara.proactivanet.androidagent.utils.Utils;

/**
 * <p>
 * Descripci&oacute;n: Item de inventario que representa el tag OS del
 * sistema operativo.
 * </p>
 */
public class OSItem extends InventoryItem {
	
    public static final String	OS_TAG				= "OS";
    
    protected static final String    OS_NAME_ATT         = "name";
    protected static final String    OS_COMMENTS_ATT     = "comments";		// KERNEL VERSION
    protected static final String    OS_VERSION_ATT     	= "version";		// OS VERSION
    protected static final String	OS_SECUREID_ATT		= "secureId";
    protected static final String	OS_ANDROID_SERIAL 	= "androidSerial";
    
    /**
     * This class's own copy of the context, set after super returns; it is used to build Utils and
     * to read the secure id.
     */
    private Context mContext;
    	
	public OSItem( Context context, InventoryErrors errors, InventoryItemListener listener ) {
		super( context, OS_TAG, "", errors);
		this.setListener(listener);
		this.mContext = context;
	}
	
	@Override
	protected void fillItem() {
		
		Utils utils = new Utils(mContext);
		OSData info  = new OSData();
		
		// Nombre SO 
		try{
			// Only the name lookup is guarded; if it fails, an error is recorded and filling goes
			// on with the remaining attributes.
			addAttribute(OS_NAME_ATT, info.getOSName());
		} catch(Exception e){
			addError(e.getMessage());
		}
		
		// Core y Version
    	
    	addAttribute(OS_COMMENTS_ATT, info.getKernel());
    	addAttribute(OS_VERSION_ATT, info.getOSVersion());
    	// getSecureID takes the context, unlike the other OSData getters used here.
    	addAttribute(OS_SECUREID_ATT,info.getSecureID(mContext));
    	addAttribute(OS_ANDROID_SERIAL,utils.getAndroidSerial());
		super.complete();
		
	}

}
