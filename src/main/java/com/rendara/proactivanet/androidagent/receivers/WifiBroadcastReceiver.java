/*
 * Records mobile data counters into Config's temporary RX and TX fields, and starts a pending
 * inventory on Wi-Fi. The counters are recorded when Wi-Fi reports an unknown, disabled or
 * disabling state, and after a network state change while the active network is mobile. When Wi-Fi
 * connects, Config accepts the connection and an inventory is pending, InventoryIntentService is
 * started with force off and the current debug flag.
 */
package com.rendara.proactivanet.androidagent.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.rendara.proactivanet.androidagent.R;
import com.rendara.proactivanet.androidagent.operations.InventoryIntentService;
import com.rendara.proactivanet.androidagent.settings.Config;
import com.rendara.proactivanet.androidagent.utils.Log;

public class WifiBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        Config config = Config.getInstance();
        NetworkInfo networkInfo;

        if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
            // A missing state extra defaults to unknown, so it is handled like Wi-Fi being off.
            int status = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);

            switch (status) {
                case WifiManager.WIFI_STATE_UNKNOWN:
                case WifiManager.WIFI_STATE_DISABLED:
                case WifiManager.WIFI_STATE_DISABLING:
                    // These are totals since boot across all mobile interfaces. On devices without
                    // support, TrafficStats returns UNSUPPORTED (-1), and that value is stored as
                    // it is.
                    long totalTxMobile = TrafficStats.getMobileTxBytes();
                    long totalRxMobile = TrafficStats.getMobileRxBytes();

                    Log.d("PROACTIVANET", getClass().getSimpleName(), String.format("%s || TX: %d RX: %d", "DISABLED", totalTxMobile, totalRxMobile));

                    config.setTempMobileDataRX(totalRxMobile);
                    config.setTempMobileDataTX(totalTxMobile);

                    break;

                // The enabling and enabled states leave the stored counters unchanged.
                default:
            }
        }

        // This is a separate if rather than an else-if, but a broadcast has only one action, so at
        // most one branch runs.
        if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {

            networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            Log.d("PROACTIVANET", getClass().getSimpleName(), String.format("WiFi %s", (networkInfo.isConnected() ? "Connected" : "Disconnected")));
            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo nInfo = connManager.getActiveNetworkInfo();
            // When Wi-Fi or no network is active, the counters are not touched here.
            if (nInfo != null && nInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                long totalTxMobile = TrafficStats.getMobileTxBytes();
                long totalRxMobile = TrafficStats.getMobileRxBytes();

                Log.d("PROACTIVANET", getClass().getSimpleName(), String.format("%s || TX: %d RX: %d", nInfo.getTypeName(), totalTxMobile, totalRxMobile));
                config.setTempMobileDataRX(totalRxMobile);
                config.setTempMobileDataTX(totalTxMobile);
            }

            if (networkInfo.isConnected()) {

                // The inventory starts only when connected, the connection is valid and an
                // inventory is pending.
                if (config.isValidWifiConnected()) {

                    Log.i("PROACTIVANET", getClass().getSimpleName(),
                            String.format("Valid WiFi Connection (Pending: %s)", config.isPendingInventory()));
                    

                    if (config.isPendingInventory()) {
                        Log.v("PROACTIVANET", getClass().getSimpleName(), "Sending pending inventory");
                        // The booleans are formatted as quoted strings. With debug mode on, this
                        // gives {"<force key>":"false","<debug key>":"true"}, where the keys come
                        // from string resources.
                        Intent sendInventoryIntent = new Intent(context, InventoryIntentService.class)
                                .putExtra(context.getString(R.string.extra_params), String.format("{\"%s\":\"%s\",\"%s\":\"%s\"}",
                                        context.getString(R.string.extra_param_force), false,
                                        context.getString(R.string.extra_param_debug), config.isAgentDebugMode()));

                        // This uses the same Android 8.0 rule as the boot receiver: background
                        // starts must go through startForegroundService.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                            context.startService(sendInventoryIntent);
                        } else {
                            context.startForegroundService(sendInventoryIntent);
                        }
                    }
                }
            }
        }
    }
}
