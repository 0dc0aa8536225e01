package com.rendara.proactivanet.androidagent.inventoryData;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.rendara.proactivanet.androidagent.inventory.InventoryErrors;
import com.rendara.proactivanet.androidagent.inventory.InventoryItem;
import com.rendara.proactivanet.androidagent.inventory.InventoryItemListener;
import com.rendara.proactivanet.androidagent.receivers.ProactivanetDeviceAdminReceiver;
import com.rendara.proactivanet.androidagent.utils.Log;

import java.io.File;
import java.util.Map;

/**
 * Esta clase se encarga de generar el apartado Security para la actualización del inventario. Por cada
 * producto se extraerán al menos los siguientes valores:
 *
 * <b>ROOT            :: Sistema</b>
 * <table border="1" >
 * 		<tr><td><b>Campo ROOT</b></td><td><b>Descripción</b></td><td><b>Etiqueta</b></td></tr>
 * 		<tr><td><b>test_keys</b></td><td><b>En caso de que el terminal lo tenga deja constancia de ello. </b></td><td><b>test_keys</b></td></tr>
 * 	    <tr><td><b>Su_apk</b></td><td><b>Si se encuentra instalado el superusuario.  </b></td><td><b>su_apk</b></td></tr>
 * 	    <tr><td><b>Root_exec</b></td><td><b>Si el binario su es ejecutable. </b></td><td><b>root_exec</b></td></tr>
 * 	    <tr><td><b>Rooted</b></td><td><b>Booleano que indica si es root. </b></td><td><b>rootState</b></td></tr>
 * 		<tr><td><b>Administrator</b></td><td><b>Si se tiene privilegios de administrador. </b></td><td><b>deviceAdministration</b></td></tr>
 * 		<tr><td><b>External installation</b></td><td><b>Si se permite instalar aplicaciones externas. </b></td><td><b>externalInstallation</b></td></tr>
 </table>

*/

public class SecurityItem extends InventoryItem {


    protected static final String SECURITY_ROOT_ATT = "rootState";
    protected static final String SECURITY_TEST_KEYS_ATT = "test_keys";
    protected static final String SECURITY_SU_APK_ATT = "su_apk";
    protected static final String SECURITY_ROOT_EXEC_ATT = "root_exec";
    protected static final String SECURITY_ADMINISTRATOR_ATT = "deviceAdministration";
    protected static final String SECURITY_EXTERNAL_INSTALLATION = "externalInstallation";
    public static final String SECURITY_TAG = "Security";

    private Context mContext;

    public SecurityItem(Context context, InventoryErrors listError, InventoryItemListener listener) {
        super(context, SECURITY_TAG, listError);
        mContext = context;
        setListener(listener);
    }

    @Override
    protected void fillItem() {
        boolean test_keys = isTestKeysPresent();
        boolean superuser_apk = isSuperuserInstalled();
        boolean rootExec = canExecuteSu();
        // rootState is "1" if any of the three indicators is true. The individual flags follow so
        // each cause can be seen.
        addAttribute(SECURITY_ROOT_ATT, (test_keys || superuser_apk || rootExec) ? "1" : "0");
        addAttribute(SECURITY_TEST_KEYS_ATT, test_keys ? "1" : "0");
        addAttribute(SECURITY_SU_APK_ATT, superuser_apk ? "1" : "0");
        addAttribute(SECURITY_ROOT_EXEC_ATT, rootExec ? "1" : "0");
        addAttribute(SECURITY_ADMINISTRATOR_ATT, isDeviceAdminActive() ? "1" : "0");
        // The setting moved from Secure to Global at API 17, so the lookup must match the running
        // version. The raw integer is sent as text.
        if (Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN_MR1)
            addAttribute(SECURITY_EXTERNAL_INSTALLATION, getExternalInstallationEnabled()+"");
        else
            addAttribute(SECURITY_EXTERNAL_INSTALLATION, getExternalInstallationEnabledAPI17()+"");
        super.complete();
    }

    /**
     * Chequea si tenemos permisos de administrador.
     *
     * @return true si tenemos permisos de administrador.
     */
    private boolean isDeviceAdminActive() {
        // Active only if this app's own admin receiver is enabled; other device admins do not
        // count.
        DevicePolicyManager dpm = (DevicePolicyManager) mContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName deviceAdmin = new ComponentName(mContext, ProactivanetDeviceAdminReceiver.class);
        if (!dpm.isAdminActive(deviceAdmin)) {
            return false;
        }
        return true;
    }

    /**
     * Comprueba si el telefono permite la instalación de aplicaciones externas
     *
     * @return valor del ajuste; 0 si no se encuentra
     */
    private int getExternalInstallationEnabled() {
        int enabled = 0;
        try {
            // A missing setting is logged and reported as 0.
            enabled = Settings.Secure.getInt(mContext.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS);
        } catch (Settings.SettingNotFoundException e) {
            Log.e("PROACTIVANET", getClass().getSimpleName(), e);
        }
        return enabled;
    }

    /**
     * Comprueba si el telefono permite la instalación de aplicaciones externas en Android 17 o más
     *
     * @return valor del ajuste; 0 si no se encuentra
     */

    private int getExternalInstallationEnabledAPI17() {
        int enabled = 0;
        try {
            enabled = Settings.Global.getInt(mContext.getContentResolver(), Settings.Global.INSTALL_NON_MARKET_APPS);
        } catch (Settings.SettingNotFoundException e) {
            Log.e("PROACTIVANET", getClass().getSimpleName(), e);
        }
        return enabled;
    }

    /**
     * Comprueba las keys con el sistema de creación.
     *
     * @return true si la build está firmada con test-keys.
     */

    private boolean isTestKeysPresent() {
        String buildTags = android.os.Build.TAGS;
        // A null TAGS value counts as no test keys.
        return buildTags != null && buildTags.contains("test-keys");
    }

    /**
     * Comprueba sí el apk del súper usuario se encuentra instalado.
     *
     * @return true o False
     */

    private boolean isSuperuserInstalled() {
        try {
            // Checks one fixed path only; a superuser app installed anywhere else is not detected.
            File file = new File("/system/app/Superuser.apk");
            return file.exists();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Busca un su ejecutable en las carpetas del PATH.
     *
     * @return true si el su es ejecutable.
     */

    private boolean canExecuteSu() {
        boolean rooted = false;
        // Reads the PATH of the app's own process and splits it on ":".
        Map<String, String> env = new ProcessBuilder().environment();
        String path = env.get("PATH");

        String[] folderList = path.split(":");

        for (String folder : folderList) {
            String suPath = folder + "/su";
            File suFile = new File(suPath);

            // Uses |= so every folder is still checked after a match. The result is true if any su
            // there exists and is executable.
            rooted|= suFile.exists() && suFile.canExecute();
        }
        return rooted;
    }

}
