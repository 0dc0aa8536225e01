/*
 * Builds intents that install, download-and-install or uninstall Android apps; the caller starts
 * each returned intent. Store installs go to the Play Store app when it is among the resolvers of
 * the market URI, and to a play.google.com web link otherwise. URL installs first check the
 * unknown-sources setting. The APK is then downloaded into the public Downloads folder on a worker
 * thread that the caller waits for. Its path is recorded in the applications content provider, and
 * the file is wrapped in an install intent that suits the API level.
 */
package com.rendara.proactivanet.androidagent.utils;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Message;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.rendara.proactivanet.androidagent.db.ProactivanetContract;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

public class ApplicationManagementUtils {

    private Context mContext;

    public ApplicationManagementUtils(Context context) {
        mContext = context;
    }

    /**
     * If nothing resolves the market URI, the bare market intent is returned unchanged and without
     * flags. If there are resolvers but none belongs to com.android.vending, the web URL is used
     * instead.
     */
    public Intent installAppFromStore( String appPackageId ) {
        ComponentName googlePlay = null;
        Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+appPackageId));
        PackageManager manager = mContext.getPackageManager();
        List<ResolveInfo> list = manager.queryIntentActivities(marketIntent, 0);

        if (list.size() > 0) {
            boolean validApplicationFound = false;
            // The flag stops the loop at the first resolver from the Play Store package.
            for ( int a = 0; a<list.size() && !validApplicationFound; a++){
                ResolveInfo rInfo = list.get(a);

                //Filtering application that are going to handle market intent
                if( rInfo.activityInfo.applicationInfo.packageName.equals("com.android.vending")){
                    googlePlay = new ComponentName( rInfo.activityInfo.applicationInfo.packageName,
                            rInfo.activityInfo.name );
                    validApplicationFound = true;
                }
            }

            if( validApplicationFound ){
                // NEW_TASK lets the intent be started from a context that is not an Activity.
                marketIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED |
                        Intent.FLAG_ACTIVITY_NEW_TASK);
                // Pinning the component sends the intent straight to the Play Store activity, so
                // no chooser is shown.
                marketIntent.setComponent(googlePlay);
            }else{   //No application that handle the request were found
                marketIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id="+appPackageId));
                marketIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED |
                        Intent.FLAG_ACTIVITY_NEW_TASK);

            }
        }

        return marketIntent;
    }

    /**
     * Throws IllegalStateException before touching storage when the unknown-sources setting is not
     * 1. Any IOException from the download is rethrown. The file name is appId plus .apk, so
     * com.example.app gives com.example.app.apk in Downloads, and an older file with that name is
     * deleted first.
     */
    public Intent installAppFromUrl( final String appId, final String appUrl ) throws IOException {
        Intent installIntent;
        String apkFilename;
        File apkFile;

        if ( !isUnknownSourcesActivated() ) {
            throw new IllegalStateException( "Installation from unknown sources is not enabled" );
        }

        apkFilename = appId + ".apk";
        apkFile = new File( Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_DOWNLOADS ), apkFilename );

        apkFile.setReadable( true, false );

        if ( apkFile.exists() ) {
            apkFile.delete();
        }

        final File file = apkFile;
        // This one-slot array lets the worker thread hand its IOException back, since the
        // anonymous class can only capture final variables.
        final IOException[] failure = new IOException[1];
        Thread t = new Thread(new Runnable() {
            public void run() {
                int bytesRead;
                byte[] buffer;

                // try-with-resources closes both streams even when the copy fails. The path is
                // recorded only after the whole body has been written.
                try (InputStream input = new URL(appUrl).openStream();
                     FileOutputStream output = new FileOutputStream(file)) {

                    buffer = new byte[1024];

                    while( (bytesRead = input.read(buffer)) != -1 ) {
                        output.write(buffer, 0, bytesRead);
                    }

                    output.close();

                    // Stores the absolute path against appId in the applications table.
                    updateApplicationFilePath( appId, file.getAbsolutePath() );

                    Message completeMessage = new Message();
                    completeMessage.what = 1;
                    completeMessage.obj = file;

                } catch( IOException ex ) {
                    // The caller gets the error instead of an install intent
                    failure[0] = ex;
                }
            }
        });

        t.start();

        try {
            // join blocks the caller until the download ends, so the file is complete before any
            // install intent refers to it.
            t.join();
        } catch ( InterruptedException inEx) {
            //TODO - revisar manera de gestionar el error
        }

        if (failure[0] != null) {
            throw failure[0];
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //From API 24 the APK is shared through a FileProvider content URI
            installIntent = new Intent(Intent.ACTION_INSTALL_PACKAGE);

            // The authority must match the FileProvider's declared authority, or getUriForFile
            // throws IllegalArgumentException.
            Uri apkUri = FileProvider.getUriForFile(mContext, "com.rendara.proactivanet.androidagent.fileprovider", apkFile);

            installIntent.setData(apkUri);
            // The installer needs this grant to read the content URI.
            installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            installIntent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
        }else{
            // Before API 24 a file URI is passed, with the APK MIME type set explicitly.
            installIntent = new Intent(Intent.ACTION_VIEW);
            installIntent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
        }

        installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return installIntent;
    }

    /**
     * getPackageInfo throws NameNotFoundException when appId is not installed, so an uninstall
     * intent is only built for a package that is present.
     */
    public Intent removeApplication( String appId ) throws PackageManager.NameNotFoundException {
        PackageInfo pInfo;
        Intent uninstallIntent;

        pInfo = mContext.getPackageManager().getPackageInfo(appId, PackageManager.GET_ACTIVITIES);
        uninstallIntent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + pInfo.packageName));

        return uninstallIntent;
    }

    /**
     * Returns false when the setting is absent or holds any value other than 1.
     */
    private boolean isUnknownSourcesActivated(){
        boolean enableUnknownSource = false;
        try {
            // check if install apps from unknown sources is enabled.
            if (Settings.Secure.getInt(mContext.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS) == 1) {
                enableUnknownSource = true;
            }
        } catch (Settings.SettingNotFoundException ex) {
            // ignore error
        }
        return enableUnknownSource;
    }

    /**
     * Sets the path column on rows whose APP_ID equals appId, with appId passed as a selection
     * argument. If no row matches, nothing changes.
     */
    private void updateApplicationFilePath( String appId, String filePath ) {
        ContentValues values;

        values = new ContentValues();
        values.put( "path", filePath );

        mContext.getContentResolver().update(ProactivanetContract.Applications.CONTENT_URI, values,
                String.format("%s = ?", ProactivanetContract.Applications.APP_ID),
                new String[] { appId });
    }
}
