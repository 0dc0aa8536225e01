/*
 * Collects network traffic per app for a list of installed packages and returns one DataUsageDTO
 * for each UID that moved at least 0.01 KB in either direction. On API 23 and up, counts come from
 * NetworkStatsManager, summing WiFi and mobile traffic since Config's last start. Below that, they
 * come from TrafficStats per-UID totals. Every DTO also carries the same mobile totals and the
 * same last start time. obtainDataUsage stores the context that the NetworkStatsManager overload
 * needs, so it must run before that overload.
 */
package com.rendara.proactivanet.androidagent.utils;

import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Build;
import android.os.RemoteException;
import android.telephony.TelephonyManager;

import androidx.core.util.Pair;

import com.rendara.proactivanet.androidagent.ProactivanetApplication;
import com.rendara.proactivanet.androidagent.settings.Config;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DataUsageData {
	/**
	 * Set by obtainDataUsage; the four-argument getRxTxData reads context.
	 */
	Context context;
    TelephonyManager manager;

    public List<DataUsageDTO> obtainDataUsage(Context context, List<ApplicationInfo> packages, TelephonyManager telMgr) {
        this.context = context;
        manager = telMgr;

        double sent = 0, received = 0;
        long txBytes, rxBytes;

        Config config = Config.getInstance();
        DataUsageDTO usage;
        ConnectivityManager connManager = (ConnectivityManager) ProactivanetApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = null;

        //Filtering packages in order to avoid processing these ones that are related with the same UID
        List<DataUsageDTO> listData = new ArrayList<DataUsageDTO>();
        // Stats are kept per UID, so packages that share a UID are counted once, under the first
        // package that carries it.
        List<Integer> listUID = new ArrayList<Integer>();
        int packageUID;
        String packageName;
        networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        double totalMobileSent = 0, totalMobileReceived = 0;

        if(networkInfo == null || !networkInfo.isConnected()) {
            //Without WiFi the mobile counters are read directly
            txBytes = TrafficStats.getMobileTxBytes();
            rxBytes = TrafficStats.getMobileRxBytes();
            Log.d("PROACTIVANET", this.getClass().getName(), String.format("(WiFi NOT Connected) Mobile RX=%d TX=%d",rxBytes, txBytes));
        }else{
            //With WiFi the stored mobile counters are used
            txBytes = config.getTempMobileDataTX();
            rxBytes = config.getTempMobileDataRX();

            Log.d("PROACTIVANET", this.getClass().getName(), String.format("(WiFi Connected) Mobile RX=%d TX=%d",rxBytes, txBytes));
        }

        // Converts bytes to kilobytes, so for example 2048 bytes becomes 2.0.
        totalMobileSent = txBytes / 1024.0;
        totalMobileReceived = rxBytes / 1024.0;

        for (int arrayPos=0; arrayPos<packages.size(); arrayPos++) {
            packageUID = packages.get(arrayPos).uid;

            if (!(listUID.contains(packageUID))){
                listUID.add(packageUID);

                packageName = packages.get(arrayPos).packageName;

                try {
                    if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ){
                        //use NetworkStats
                        NetworkStatsManager networkStatsManager = (NetworkStatsManager) ProactivanetApplication.getInstance().getSystemService(Context.NETWORK_STATS_SERVICE);

                        Calendar today = Calendar.getInstance();

                        // end of the range is moved one day ahead
                        today.add(Calendar.DATE, 1);

                        // The range starts at Config's last start and ends one day after now.
                        Pair<Long, Long> rxTxPair = getRxTxData(networkStatsManager, config.getLastStart(), today.getTimeInMillis(), packageUID);
                        rxBytes = rxTxPair.first;
                        received = rxBytes / 1024.0;
                        txBytes = rxTxPair.second;
                        sent = txBytes / 1024.0;
                    }else{
                        //use TrafficStats
                        Pair<Long, Long> rxTxPair = getRxTxData(packageUID);
                        rxBytes = rxTxPair.first;
                        received = rxBytes / 1024.0;
                        txBytes = rxTxPair.second;
                        sent = txBytes / 1024.0;
                    }

                    // Drops UIDs with almost no traffic. With 11 bytes the value is 11/1024, about
                    // 0.0107 KB, and the record is kept. With 10 bytes it is about 0.0098 KB and
                    // dropped. A negative count, such as TrafficStats' unsupported value, also
                    // fails the test.
                    if ((received >= 0.01) || (sent >= 0.01)) {
                        //Check for application UID inside the array of packages installed, because some UIDs could
                        //have more than 1 package associated
                        for (int j = arrayPos+1; j < packages.size(); j++) {
                            if(packages.get(j).uid == packageUID){
                                // The name is replaced by the first later package that has the
                                // same UID and a shorter name, and the search stops there. For
                                // example, com.a.service is followed by com.a and becomes com.a.
                                if(packages.get(j).packageName.length() < packageName.length()){
                                    packageName = packages.get(j).packageName;
                                    break;
                                }
                            }
                        }

                        usage = new DataUsageDTO();
                        usage.setPackageName(packageName);
                        usage.setUID(packageUID);
                        usage.setSent(sent);
                        usage.setReceived(received);
                        usage.setTotalMobileSent(totalMobileSent);
                        usage.setTotalMobileReceived(totalMobileReceived);
                        usage.setBootDate(config.getLastStart());

                        listData.add(usage);
                    }
                } catch(Exception er) {
                    Log.e( "PROACTIVANET", this.getClass().getSimpleName(), er );
                }
            }
        }

        return listData;
    }

    /**
     * Returns TrafficStats byte counts for the UID as a pair of received first, then sent.
     */
    public Pair<Long, Long> getRxTxData(int uid) throws RemoteException {
        Long rxBytes;
        Long txBytes;

        rxBytes = TrafficStats.getUidRxBytes(uid);
        txBytes = TrafficStats.getUidTxBytes(uid);

        return new Pair<Long, Long>(rxBytes, txBytes);
    }

    /**
     * Sums every bucket of a WiFi query, made with an empty subscriber, and of a mobile query,
     * made with the value from Utils.getSubscriberId. Returns the total received bytes first, then
     * the total sent. Relies on context having been set by obtainDataUsage.
     */
    public Pair<Long, Long> getRxTxData(NetworkStatsManager networkStatsManager, long startTimeMillis, long endTimeMillis, int packageUID ) throws RemoteException {
        NetworkStats nwStats;
        NetworkStats.Bucket bucket;
        long rxBytes = 0;
        long txBytes = 0;

        String subscriberID = new Utils(context).getSubscriberId(context);

        //Query for WIFI
        nwStats = networkStatsManager.queryDetailsForUid(ConnectivityManager.TYPE_WIFI , "", startTimeMillis, endTimeMillis, packageUID);

        bucket = new NetworkStats.Bucket();
        do {
            nwStats.getNextBucket(bucket);
            rxBytes += bucket.getRxBytes();
            txBytes += bucket.getTxBytes();
        } while (nwStats.hasNextBucket());
        // Each query's stats are closed before the next query starts.
        nwStats.close();

        //Query for MOBILE
        nwStats = networkStatsManager.queryDetailsForUid(ConnectivityManager.TYPE_MOBILE, subscriberID, startTimeMillis, endTimeMillis, packageUID);

        bucket = new NetworkStats.Bucket();

        do {
            nwStats.getNextBucket(bucket);
            rxBytes += bucket.getRxBytes();
            txBytes += bucket.getTxBytes();
        } while (nwStats.hasNextBucket());
        nwStats.close();

        return new Pair<Long, Long>(rxBytes, txBytes);
    }
}
