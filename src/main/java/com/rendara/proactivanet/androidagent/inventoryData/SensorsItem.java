/*
 * Builds one Sensor inventory item for each sensor that SensorManager reports across all types,
 * recording its name, numeric type, vendor and power, and adds it to a Sensors list. fillItems
 * runs fillSensors and then calls complete(). An exception is recorded through addError, which
 * ends the loop but keeps the items already added.
 */
package com.rendara.proactivanet.androidagent.inventoryData;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.rendara.proactivanet.androidagent.inventory.InventoryErrors;
import com.rendara.proactivanet.androidagent.inventory.InventoryItem;
import com.rendara.proactivanet.androidagent.inventory.InventoryItemList;
import com.rendara.proactivanet.androidagent.inventory.InventoryItemListener;

import java.util.List;

/**
 * Esta clase se encarga de generar el apartado referente a los sensores para el inventario. Por cada
 * sensor existente se extraen sus datos asociados.
 *
 * <b>SENSORS 			::  Sensor </b>
 * <table border="1" >
 * 		<tr><td><b>SENSORS</b></td><td><b>Descripción</b></td><td><b>Etiqueta</b></td></tr>
 * 		<tr><td><b>Nombre</b></td><td><b>Nombre del sensor.</b></td><td><b>name</b></td></tr>
 * 		<tr><td><b>Tipo</b></td><td><b>Tipo de sensor.</b></td><td><b>type</b></td></tr>
 * 	    <tr><td><b>Fabricante</b></td><td><b>Fabricante.</b></td><td><b>vendor</b></td></tr>
 * 		<tr><td><b>Uso de poder</b></td><td><b>El uso energético del sensor.</b></td><td><b>powerUsage</b></td></tr>
 </table>
 *
 */

public class SensorsItem extends InventoryItemList {

    protected static final String SENSOR_NAME_ATT = "name";
    protected static final String SENSOR_TYPE_ATT = "type";
    protected static final String SENSOR_VENDOR_ATT = "vendor";
    protected static final String SENSOR_POWER_ATT = "powerUsage";

    public static final String SENSORS_TAG = "Sensors";
    public static final String SENSOR_TAG = "Sensor";

    public SensorsItem(Context context, InventoryErrors listError, InventoryItemListener listener) {
        super(context, SENSORS_TAG, listError);
        setListener(listener);
    }

    @Override
    protected void fillItems() {
        fillSensors();
        super.complete();
    }

    protected void fillSensors() {
        try {
            SensorManager sensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
            // TYPE_ALL asks for every sensor type in a single list.
            List<Sensor> list = sensorManager.getSensorList(Sensor.TYPE_ALL);

            for (int i = 0; i < list.size(); i++) {
                Sensor s = list.get(i);
                InventoryItem item = new InventoryItem(mContext, SENSOR_TAG, "", mErrorList);
                item.addAttribute(SENSOR_NAME_ATT, s.getName());
                // The type is stored as its integer constant in decimal; for example, an
                // accelerometer gives "1".
                item.addAttribute(SENSOR_TYPE_ATT, "" + s.getType());
                item.addAttribute(SENSOR_VENDOR_ATT, "" + s.getVendor());
                // getPower() is a float in milliamperes, written in Java float form, for example
                // "0.5".
                item.addAttribute(SENSOR_POWER_ATT, "" + s.getPower());

                // The item is already filled when this check runs. A type of zero or below simply
                // skips addInventoryItem, so that item is discarded.
                if (s.getType() <= 0) {
                    // Sensor inválido, no lo insertamos
                    continue;
                }
                addInventoryItem(item);
            }
        } catch (Exception e) {
            addError(e.getMessage());
        }

    }
}
