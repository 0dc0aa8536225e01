/*
 * Collects SIM card data from the telephony service into CARD items held by a SIM inventory list.
 * fillItems checks the phone-state permission, runs fillSIM and then calls complete(). fillSIM
 * builds one CARD for the default SIM. Its cell ID and location area come either from the GSM cell
 * location or from the first entry of getAllCellInfo, depending on the network type, and it also
 * holds identifiers, operator, country, number and roaming flags. It then tries a second CARD for
 * slot 1 by calling slot-indexed TelephonyManager methods through reflection: first the names
 * ending in "Gemini", then the standard names. GeminiMethodNotFoundException triggers the switch
 * between the two sets of names, and failures are recorded through addError instead of being
 * thrown.
 */
package com.rendara.proactivanet.androidagent.inventoryData;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoTdscdma;
import android.telephony.CellInfoWcdma;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.rendara.proactivanet.androidagent.inventory.InventoryErrors;
import com.rendara.proactivanet.androidagent.inventory.InventoryItem;
import com.rendara.proactivanet.androidagent.inventory.InventoryItemList;
import com.rendara.proactivanet.androidagent.inventory.InventoryItemListener;
import com.rendara.proactivanet.androidagent.utils.Log;
import com.rendara.proactivanet.androidagent.utils.Utils;

import java.lang.reflect.Method;
import java.util.List;

/**
 * Esta clase generado las etiquetas para la actualización de los items relacionados como SIM.
 *
 * <b>SIM   :: CARD</b>
 * <table border="1" >
 * 		<tr><td><b>Nombre del atributo</b></td><td><b>Descripción</b></td></tr>
 * 		<tr><td><b>ICCID</b></td><td><b>Número de tarjeta.</b></td></tr>
 * 		<tr><td><b>IMSI</b></td><td><b>Número que identifica al abonado al servicio.</b></td></tr>
 * 		<tr><td><b>Country</b></td><td><b>Código del país.</b></td></tr>
 * 		<tr><td><b>Operator Name</b></td><td><b>Operador de telefonía.</b></td></tr>
 * 		<tr><td><b>Operator Code</b></td><td><b>código del operador.</b></td></tr>
 * 		<tr><td><b>PhoneNumber</b></td><td><b>Número de telefono. Si el operador lo registra.</b></td></tr>
 * 		<tr><td><b>Network Type</b></td><td><b>Tipo de red al que se encuentra conectado.</b></td></tr>
 * 		<tr><td><b>Cell ID</b></td><td><b>ID de la celda</b></td></tr>
 * 		<tr><td><b>LocationAreaCode</b></td><td><b>Código de la zona asociado al teléfono.</b></td></tr>
 * 		<tr><td><b>State Roaming</b></td><td><b>Si el telefono actualmente está en itinerancia.</b></td></tr>
 * 		<tr><td><b>Data Roaming</b></td><td><b> Itinerancia.</b></td></tr>
 * </table>
 *
 */


public class SIMItem extends InventoryItemList {

    /**
     * CARD_TAG labels each per-SIM item, and SIM_TAG labels the list that holds them.
     */
    public static final String CARD_TAG = "CARD";
    public static final String SIM_TAG = "SIM";
    protected static final String CARD_ICCID_ATT = "iccid";
    protected static final String CARD_IMSI_ATT = "imsi";
    protected static final String CARD_OPERATOR_ATT = "operatorName";
    protected static final String CARD_OPERATORCODE_ATT = "operatorCode";
    protected static final String CARD_COUNTRY_ATT = "country";
    protected static final String CARD_NUMBER_ATT = "phoneNumber";
    protected static final String CARD_NETWORKTYPE_ATT = "networkType";
    protected static final String CARD_LOCATIONAREA_ATT = "locationAreaCode";
    protected static final String CARD_CELLID_ATT = "cellID";
    protected static final String CARD_STATEROAMING_ATT = "stateRoaming";
    protected static final String CARD_DATAROAMING_ATT = "dataRoaming";

    /**
     * SIM_TAG becomes the list's tag, and the listener is handed to the base list through
     * setListener.
     */
    public SIMItem(Context context, InventoryErrors listError, InventoryItemListener listener) {
        super(context, SIM_TAG, listError);
        setListener(listener);
    }

    @Override
    protected void fillItems() {
        // Without READ_PHONE_STATE, fillSIM is not run, so no CARD item is added and only an error
        // message is recorded. complete() still follows in both branches.
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            fillSIM();
        } else {
            addError("Permiso de teléfono no concedido");
        }
        super.complete();
    }

    protected void fillSIM() {
        // The first CARD item is created before any check and is added unconditionally at the end.
        // A SIM that is not ready, or a failure partway through, still yields a CARD item carrying
        // only the attributes set before that point.
        InventoryItem item = new InventoryItem(mContext, CARD_TAG, "", mErrorList);
        boolean duaSIM=false;
        InventoryItem item2=null;
        TelephonyManager telephonyManager = null;
        try {
            telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            // Only a SIM in READY state is read. In any other state the first item gets no
            // attributes, but the slot-1 attempt below still runs.
            if (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
                String cellTech = "";
                if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    int networkType = telephonyManager.getNetworkType();
                    cellTech = this.getCellTecnology(networkType);
                }
                String cellID = "";
                String lac = "";
                // The network type is read again here, outside the permission check above. UMTS,
                // EVDO, HSPA-family, EHRPD and LTE types use the legacy cell location. GPRS, EDGE,
                // CDMA, 1xRTT, IDEN, unknown and any unlisted types take the getAllCellInfo
                // branch.
                if (newCell(telephonyManager.getNetworkType())) {
                    GsmCellLocation location = null;
                    // Both location permissions and a GSM cell location (not the CDMA one of EVDO or
                    // eHRPD) are required. Without them location stays null and cell ID and LAC are
                    // reported as empty strings.
                    if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                            && telephonyManager.getCellLocation() instanceof GsmCellLocation) {
                        location = (GsmCellLocation) telephonyManager.getCellLocation();
                    }
                    if (location != null) {
                        // Keeps only the low 16 bits. For example, 0x1A2B3C4D becomes 0x3C4D,
                        // which is 15437. A raw -1 (unknown) is kept, so the "-1" checks below
                        // blank it.
                        cellID = cellID + (location.getCid() == -1 ? -1 : location.getCid() & 0xffff);
                        lac = lac + (location.getLac() == -1 ? -1 : location.getLac() & 0xffff);
                    }
                } else {
                    List<CellInfo> list = null;
                    // getAllCellInfo is only called from API 17. Below that, list stays null, and
                    // cell ID and LAC remain empty strings.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        list = telephonyManager.getAllCellInfo();
                    }
                    if (list != null && list.size() > 0) {
                        // Only the first cell entry is used, and its values are not masked. A
                        // CellInfo class the helpers do not handle returns 0, so "0" is reported
                        // rather than blanked.
                        CellInfo cellInfo = list.get(0);
                        if (cellInfo != null) {
                            cellID = cellID + neighboringCellInfoGetCid(cellInfo);
                            lac = lac + neighboringCellInfoGetLac(cellInfo);
                        }
                    }
                }
                // Only the exact string "-1" is blanked. For example, a raw getCid() of -1 gives
                // "-1", which becomes "", while "0" or any other value is kept.
                if (cellID.equals("-1")) {
                    cellID = "";
                }
                if (lac.equals("-1")) {
                    lac = "";
                }
                // All reads happen inside the try. If any getter here throws, control jumps to the
                // catch, and the remaining attributes are left unset on the item.
                item.addAttribute(CARD_ICCID_ATT, telephonyManager.getSimSerialNumber());
                Utils utils = new Utils(mContext);
                item.addAttribute(CARD_IMSI_ATT, utils.getSubscriberId(mContext));
                item.addAttribute(CARD_OPERATOR_ATT, telephonyManager.getNetworkOperatorName());
                item.addAttribute(CARD_OPERATORCODE_ATT, telephonyManager.getSimOperator());
                item.addAttribute(CARD_COUNTRY_ATT, telephonyManager.getSimCountryIso());
                item.addAttribute(CARD_NUMBER_ATT, telephonyManager.getLine1Number());
                item.addAttribute(CARD_NETWORKTYPE_ATT, cellTech);
                item.addAttribute(CARD_LOCATIONAREA_ATT, lac);
                item.addAttribute(CARD_CELLID_ATT, cellID);
                // Network roaming comes from TelephonyManager. Data roaming below comes from the
                // active network in ConnectivityManager.
                item.addAttribute(CARD_STATEROAMING_ATT, telephonyManager.isNetworkRoaming() ? "1" : "0");
                // Si no se conoce el estado de itinerancia de datos se informa como desactivada
                item.addAttribute(CARD_DATAROAMING_ATT, Boolean.TRUE.equals(isDataRoamingEnabled()) ? "1" : "0");
            }
        } catch (Exception e) {
            // The error is recorded rather than rethrown, so the item is still added and fillItems
            // still reaches complete().
            addError(e.getMessage());
        }
        // The slot-1 attempt runs whenever the telephony service was obtained, even if the block
        // above threw or the SIM was not ready.
        if (telephonyManager!=null) {
            try {
                duaSIM = false;
                item2 = new InventoryItem(mContext, CARD_TAG, "", mErrorList);
                // item2 is kept only when addDualSim returns true. An exception here leaves duaSIM
                // false, so item2 is dropped.
                duaSIM=addDualSim(telephonyManager,item2);
            } catch (Exception e) {
                addError(e.getMessage());
            }
        }
        // The default SIM item always comes first. The slot-1 item, when present, follows it.
        addInventoryItem(item);
        if (duaSIM) {
            addInventoryItem(item2);
        }
    }
    /**
     * Returns one of three values: true or false from isRoaming() of the active network, or null
     * if the lookup throws. For example, with no active network getActiveNetworkInfo returns null,
     * isRoaming() throws, an error is recorded and null is returned, which fillSIM reports as "0".
     */
    public Boolean isDataRoamingEnabled() {
        try {
            ConnectivityManager connectivity = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ninfo = connectivity.getActiveNetworkInfo();
            return ninfo.isRoaming();
        } catch (Exception e) {
            addError(e.getMessage());
        }
        return null;
    }

    /**Obtenemos los datos de la tarjeta Dual Sim*
     *
     */
    public boolean addDualSim(TelephonyManager telephonyManager, InventoryItem item)
    {
        try {
            // The standard names are tried only if a Gemini call throws. If the Gemini state
            // method works but slot 1 is not READY, the method returns false at once without
            // trying the standard names.
            if (!getSIMStateBySlot(mContext, "getSimStateGemini", 1)) return false;
            String imsi =getDeviceIdBySlot(mContext, "getSubscriberIdGemini", 1);
            String simSerialNumber =getDeviceIdBySlot(mContext, "getSimSerialNumberGemini", 1);
            String operatorName =getDeviceIdBySlot(mContext, "getNetworkOperatorNameGemini", 1);
            String operatorId =getDeviceIdBySlot(mContext, "getSimOperatorGemini", 1);
            int networkType = 0;
            try{
                // getDeviceIdBySlot returns null when the invoked method returns null.
                // parseInt(null) then throws NumberFormatException, so networkType stays 0
                // (NETWORK_TYPE_UNKNOWN) and is labelled "NONE".
                networkType =Integer.parseInt(getDeviceIdBySlot(mContext, "getNetworkTypeGemini", 1));
            }catch (NumberFormatException e){
                //valor mantenido por defecto
            }
            Log.i("PROACTIVANET", getClass().getSimpleName(),"SIM1 TYPE "+networkType);
            String cellTech= getCellTecnology(networkType);
            String phoneNumber =getDeviceIdBySlot(mContext, "getLine1NumberGemini", 1);
            String countryIso =getDeviceIdBySlot(mContext, "getSimCountryIsoGemini", 1);
            item.addAttribute(CARD_ICCID_ATT, simSerialNumber);
            item.addAttribute(CARD_IMSI_ATT, imsi);
            item.addAttribute(CARD_OPERATOR_ATT, operatorName);
            item.addAttribute(CARD_OPERATORCODE_ATT, operatorId);
            item.addAttribute(CARD_COUNTRY_ATT, countryIso);
            item.addAttribute(CARD_NUMBER_ATT, phoneNumber);
            item.addAttribute(CARD_NETWORKTYPE_ATT, cellTech);
            // The slot-1 item gets empty location, cell and data-roaming values, and stateRoaming
            // is not added to it.
            item.addAttribute(CARD_LOCATIONAREA_ATT, "");
            item.addAttribute(CARD_CELLID_ATT, "");
            item.addAttribute(CARD_DATAROAMING_ATT,  "");
            // Every reflective read happens before the first addAttribute. A
            // GeminiMethodNotFoundException from any of them therefore leaves item without
            // attributes when the standard-name attempt starts.
            return true;
            }catch (GeminiMethodNotFoundException e) {
            //sin métodos Gemini se prueban los métodos estándar con el índice de ranura
            try {
                // Looks up public methods with these standard names that take a single int,
                // passing slot index 1. If any of them is absent or fails, the method returns
                // false.
                if (!getSIMStateBySlot(mContext, "getSimState", 1)) return false;
                String imsi =getDeviceIdBySlot(mContext, "getSubscriberId", 1);
                String simSerialNumber =getDeviceIdBySlot(mContext, "getSimSerialNumber", 1);
                String operatorName =getDeviceIdBySlot(mContext, "getNetworkOperatorName", 1);
                String operatorId =getDeviceIdBySlot(mContext, "getSimOperator", 1);
                int networkType = 0;
                try {
                    networkType = Integer.parseInt(getDeviceIdBySlot(mContext, "getNetworkType", 1));
                } catch (NumberFormatException nfe) {
                //valor mantenido por defecto
                }
                String cellTech = getCellTecnology(networkType);
                String phoneNumber = getDeviceIdBySlot(mContext, "getLine1Number", 1);
                String countryIso = getDeviceIdBySlot(mContext, "getSimCountryIso", 1);
                item.addAttribute(CARD_ICCID_ATT, simSerialNumber);
                item.addAttribute(CARD_IMSI_ATT, imsi);
                item.addAttribute(CARD_OPERATOR_ATT, operatorName);
                item.addAttribute(CARD_OPERATORCODE_ATT, operatorId);
                item.addAttribute(CARD_COUNTRY_ATT, countryIso);
                item.addAttribute(CARD_NUMBER_ATT, phoneNumber);
                item.addAttribute(CARD_NETWORKTYPE_ATT, cellTech);
                item.addAttribute(CARD_LOCATIONAREA_ATT, "");
                item.addAttribute(CARD_CELLID_ATT, "");
                item.addAttribute(CARD_DATAROAMING_ATT, "");
                return true;
            } catch (GeminiMethodNotFoundException e2) {
                //Call here for next manufacturer's predicted method name if you wish
                return false;
            }
        }
    }

    /**
     * Calls predictedMethodName(int) on the telephony service object and returns the result's
     * toString(), or null if the result is null. It is used for every string value in addDualSim,
     * not only device IDs. Any failure prints a stack trace and is rethrown as
     * GeminiMethodNotFoundException carrying the method name.
     */
    private static String getDeviceIdBySlot(Context context, String predictedMethodName, int slotID) throws GeminiMethodNotFoundException {


        String imei = null;

        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        try{

            // Resolves the runtime class of the service object, so getMethod sees that class's
            // public methods, including inherited ones.
            Class<?> telephonyClass = Class.forName(telephony.getClass().getName());

            Class<?>[] parameter = new Class[1];
            parameter[0] = int.class;
            Method getSimID = telephonyClass.getMethod(predictedMethodName, parameter);

            Object[] obParameter = new Object[1];
            obParameter[0] = slotID;
            Object ob_phone = getSimID.invoke(telephony, obParameter);
            // A null result stays null and reaches addAttribute as null.
            if(ob_phone != null){
                imei = ob_phone.toString();

            }
        } catch (Exception e) {

            e.printStackTrace();
            // Every exception here becomes GeminiMethodNotFoundException, including one thrown by
            // the invoked method itself (wrapped as InvocationTargetException). The caller
            // therefore treats any failure as a missing method.
            throw new GeminiMethodNotFoundException(predictedMethodName);
        }

        return imei;
    }

    /**
     * Uses the same reflection as getDeviceIdBySlot. It returns true only when the result parses
     * to SIM_STATE_READY, and false when the result is null or any other state.
     */
    private static boolean getSIMStateBySlot(Context context, String predictedMethodName, int slotID) throws GeminiMethodNotFoundException {
        boolean isReady = false;


        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        try{
            Class<?> telephonyClass = Class.forName(telephony.getClass().getName());

            Class<?>[] parameter = new Class[1];
            parameter[0] = int.class;
            Method getSimStateGemini = telephonyClass.getMethod(predictedMethodName, parameter);

            Object[] obParameter = new Object[1];
            obParameter[0] = slotID;
            Object ob_phone = getSimStateGemini.invoke(telephony, obParameter);

            if(ob_phone != null){
                // The result is converted through its string form. An Integer result prints as its
                // digits and parses back to the same int.
                int simState = Integer.parseInt(ob_phone.toString());
                if(simState == TelephonyManager.SIM_STATE_READY){
                    isReady = true;
                }
            }
        } catch (Exception e) {

            Log.w("PROACTIVANET", "SIMItem", String.format("%s: %s", e.getClass().getCanonicalName(), e.getMessage()));
            // A non-numeric result causes a NumberFormatException, which also ends here, so
            // addDualSim moves on to the standard names.
            throw new GeminiMethodNotFoundException(predictedMethodName);
        }


        return isReady;
    }




    /**
     * A checked exception whose message is the method name that failed. addDualSim uses it to move
     * from Gemini names to standard names.
     */
    private static class GeminiMethodNotFoundException extends Exception {

        private static final long serialVersionUID = -996812356902545308L;

        public GeminiMethodNotFoundException(String info) {
            super(info);
        }}

    /**
     * Returns an area code matched to the cell technology: the LAC for GSM, the TAC for LTE, the
     * LAC for WCDMA (API 18 and up), the network ID for CDMA, and the LAC for TD-SCDMA (API 29 and
     * up). It returns 0 below API 17, for unlisted CellInfo classes, or when an exception is
     * caught.
     */
    public static int neighboringCellInfoGetLac(CellInfo nCellInfo) {
        int lac = 0;

        try{
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1){
                if(nCellInfo instanceof CellInfoGsm) {
                    lac = ((CellInfoGsm)nCellInfo).getCellIdentity().getLac();

                }else if(nCellInfo instanceof CellInfoLte){
                    lac = ((CellInfoLte)nCellInfo).getCellIdentity().getTac();

                }else if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR2 && nCellInfo instanceof CellInfoWcdma){
                    lac = ((CellInfoWcdma)nCellInfo).getCellIdentity().getLac();
                }else if(nCellInfo instanceof CellInfoCdma){
                    lac = ((CellInfoCdma)nCellInfo).getCellIdentity().getNetworkId();
                }else if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.Q && nCellInfo instanceof CellInfoTdscdma){
                    lac = ((CellInfoTdscdma)nCellInfo).getCellIdentity().getLac();
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }

        return lac;

    }



    /**
     * Mirrors the LAC helper. It returns the CID for GSM, WCDMA and TD-SCDMA, the CI for LTE, and
     * the base station ID for CDMA, and 0 in the same fallback cases.
     */
    public static int neighboringCellInfoGetCid(CellInfo nCellInfo) {
        int cid = 0;

        try{
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1){

                if(nCellInfo instanceof CellInfoGsm) {
                    cid = ((CellInfoGsm)nCellInfo).getCellIdentity().getCid();

                }else if(nCellInfo instanceof CellInfoLte){
                    cid = ((CellInfoLte)nCellInfo).getCellIdentity().getCi();

                }else if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR2 && nCellInfo instanceof CellInfoWcdma){
                    cid = ((CellInfoWcdma)nCellInfo).getCellIdentity().getCid();
                }else if(nCellInfo instanceof CellInfoCdma){
                    cid = ((CellInfoCdma)nCellInfo).getCellIdentity().getBasestationId();
                }else if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.Q && nCellInfo instanceof CellInfoTdscdma){
                    cid = ((CellInfoTdscdma)nCellInfo).getCellIdentity().getCid();
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }

        return cid;
    }
    /**
     * Maps a TelephonyManager network type to a label; for example, NETWORK_TYPE_LTE gives
     * "LTE/4G". NETWORK_TYPE_UNKNOWN gives "NONE", and any type not listed gives an empty string.
     */
    private String getCellTecnology(int networkType) {
        String cellTech = "";
        switch (networkType){
            case TelephonyManager.NETWORK_TYPE_GPRS: cellTech = "GSM"; break;
            case TelephonyManager.NETWORK_TYPE_EDGE: cellTech = "EDGE"; break;
            case TelephonyManager.NETWORK_TYPE_CDMA: cellTech = "CDMA"; break;
            case TelephonyManager.NETWORK_TYPE_UMTS: cellTech = "UMTS"; break;
            case TelephonyManager.NETWORK_TYPE_1xRTT: cellTech = "1xRTT"; break;
            case TelephonyManager.NETWORK_TYPE_EVDO_0: cellTech = "EVDO_0"; break;
            case TelephonyManager.NETWORK_TYPE_EVDO_A: cellTech = "EVDO_A"; break;
            case TelephonyManager.NETWORK_TYPE_EVDO_B: cellTech = "EVDO_B"; break;
            case TelephonyManager.NETWORK_TYPE_EHRPD: cellTech = "EHRPD"; break;
            case TelephonyManager.NETWORK_TYPE_HSUPA: cellTech = "HSUPA"; break;
            case TelephonyManager.NETWORK_TYPE_HSPA: cellTech = "HSPA"; break;
            case TelephonyManager.NETWORK_TYPE_HSDPA: cellTech = "HSDPA"; break;
            case TelephonyManager.NETWORK_TYPE_IDEN: cellTech = "IDEN"; break;
            case TelephonyManager.NETWORK_TYPE_LTE: cellTech = "LTE/4G"; break;
            case TelephonyManager.NETWORK_TYPE_HSPAP: cellTech = "HSPAP"; break;
            case TelephonyManager.NETWORK_TYPE_UNKNOWN: cellTech = "NONE"; break;
            default: cellTech = "";
        }
        return cellTech;
    }

    /**
     * Returns true only for the ten listed types. fillSIM uses the result to read the cell from
     * GsmCellLocation rather than from getAllCellInfo.
     */
    private boolean newCell (int networkType) {
        boolean newCell = false;
        switch (networkType){
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                newCell = true;
                break;
            default: newCell = false;
        }
        return newCell;
    }
}
