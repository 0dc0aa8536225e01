/*
 * Records the device's last known location as latitude, longitude and accuracy attributes. It
 * records an error instead when the fine-location permission is missing or no location is
 * available. complete() is reached on every path.
 */
package com.rendara.proactivanet.androidagent.inventoryData;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;

import androidx.core.content.ContextCompat;

import com.rendara.proactivanet.androidagent.inventory.InventoryErrors;
import com.rendara.proactivanet.androidagent.inventory.InventoryItem;
import com.rendara.proactivanet.androidagent.inventory.InventoryItemListener;
import com.rendara.proactivanet.androidagent.utils.Utils;

public class LocationItem extends InventoryItem
{
	public final static String LOCATION_TAG = "Location";
	public final static String LATITUDE_ATT = "lat";
	public final static String LONGITUDE_ATT = "lon";
	public final static String ACCURACY_ATT = "accuracy";

	public LocationItem(Context context, InventoryErrors inventoryErrors, InventoryItemListener listener)
	{
		super(context, LOCATION_TAG, inventoryErrors);
		setListener(listener);
	}

	@Override
	protected void fillItem()
	{
		if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
		{
			Location location = new Utils(mContext).getLocation();

			if (location != null)
			{
				// Uses the default locale, which Inventory sets to en-US, so a latitude of 40.4168
				// becomes "40.416800"; accuracy is formatted the same way.
				addAttribute(LATITUDE_ATT, String.format("%.6f", location.getLatitude()));
				addAttribute(LONGITUDE_ATT, String.format("%.6f", location.getLongitude()));
				addAttribute(ACCURACY_ATT, String.format("%.6f", location.getAccuracy()));
			}
			else
			{
				addError("Localizaci\u00f3n no disponible");
			}
		}
		else
		{
			addError("Permiso de localizaci\u00f3n no concedido");
		}

		super.complete();
	}
}
