package com.rendara.proactivanet.androidagent.inventoryData;

import android.content.Context;

import com.rendara.proactivanet.androidagent.inventory.InventoryErrors;
import com.rendara.proactivanet.androidagent.inventory.InventoryItem;
import com.rendara.proactivanet.androidagent.inventory.InventoryItemListener;
import com.rendara.proactivanet.androidagent.settings.Config;

/**
 * Single-attribute item that reports the new-permissions-required value held by Config.
 */
public class NewPermissionsRequiredItem extends InventoryItem {

	public static final String	NEW_PERMISSIONS_REQUIRED_TAG		= "NewPermissionsRequired";

	protected static final String	VALUE_ATT		= "value";

	/**
	 * <p>
	 * Constructor de la clase NewPermissionsRequiredItem.
	 * </p>
	 * @param context
	 * @param errors recoge los errores de la clase generadora del item de {@link android.app.Activity}
	 * @param listener recoge el {@link InventoryItemListener} que recibe las acciones del item de {@link InventoryItem}
	 */
	public NewPermissionsRequiredItem( Context context,
			InventoryErrors errors, InventoryItemListener listener ) {
		super( context, NEW_PERMISSIONS_REQUIRED_TAG, errors );
		this.setListener( listener );
	}

	@Override
	protected void fillItem() {

		// Stored as a decimal string, for example 0 becomes "0".
		addAttribute( VALUE_ATT, "" + getValue() );

		super.complete();

	}

	public int getValue(){
		Config mConfig = Config.getInstance();
		return mConfig.getNewPermissionsRequired();
	}
}
