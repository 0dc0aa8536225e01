/*
 * Reads operating-system details: the codename of the SDK level, the release string, the kernel
 * version and the Android secure ID.
 */
package com.rendara.proactivanet.androidagent.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.lang.reflect.Field;

public class OSData {

   
    /**
     * Scans the public fields of Build.VERSION_CODES for one equal to SDK_INT. If several match,
     * the last one in getFields order wins. If none matches, an empty string is returned.
     */
    public String getOSName() throws Exception {
        String codename="";

      //Name of the field of Build.VERSION_CODES that equals the device's SDK level
      Field[] fields = Build.VERSION_CODES.class.getFields();
      for (Field field : fields) {
	 String fieldName = field.getName();
         if (field.getInt(null) == Build.VERSION.SDK_INT)
            codename = fieldName;
      }
        return codename;

    }

    public String getOSVersion(){
        return Build.VERSION.RELEASE;
    }
    
    public String getKernel() {
        return System.getProperty("os.version");
    }

     /**
      * Any exception is logged and turned into an empty string, so callers never get an exception
      * from here.
      */
     public String getSecureID(Context context){
    	String secureID;
    	
    	try{
    		secureID =  Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    	}catch(Exception ex){
    		Log.d("PROACTIVANET", "OSData","Error accediendo al identificador de Android");
    		secureID = "";
    	}
    	
    	return secureID;
    }  


}
