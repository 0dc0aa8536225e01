package com.rendara.proactivanet.androidagent.utils;

/**
 * Esta clase sobrescribe la original de logs formateando los logs para que sean mejor visibles en el Logcat
 */
public class Log {

    private final static String FORMAT = "[%-30s] %s"; //Hemos reservado un total de 30 caracteres para el tag

    public static void v(String TAG, String tag, String msg) {
        android.util.Log.v(TAG, String.format( FORMAT, tag, msg ) );
    }

    public static void d(String TAG, String tag, String msg) {
        android.util.Log.d(TAG, String.format( FORMAT, tag, msg ) );
    }

    public static void i(String TAG, String tag, String msg) {
        android.util.Log.i(TAG, String.format( FORMAT, tag, msg ) );
    }

    public static void w(String TAG, String tag, String msg) {
        android.util.Log.w(TAG, String.format( FORMAT, tag, msg ) );
    }

    public static void e(String TAG, String tag, String msg) {
        android.util.Log.e(TAG, String.format( FORMAT, tag, msg ) );
    }

    public static void e(String TAG, String tag, Throwable ex) {
        android.util.Log.e(TAG, String.format( FORMAT, tag, ex.getMessage() ), ex );
    }

}
