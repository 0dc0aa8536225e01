/*
 * Checks each path by which an enrolled agent builds and sends an inventory: the inventory button,
 * the alarm, the periodic InventoryWork, boot, shutdown, network-type changes and WiFi changes.
 * Every test begins with start(), which enrolls, waits for the first scheduled upload and clears
 * server.inventories, so index 0 is always the inventory under test. received() takes the Data
 * element from that upload and decodes it with the server's key, so assertions work on the plain
 * XML. inventoryAlarm() gives the PendingIntent that tests fire or cancel to trigger a run.
 */
package com.rendara.proactivanet.androidagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.INetworkStatsService;
import android.net.INetworkStatsSession;
import android.net.NetworkInfo;
import android.net.NetworkStatsHistory;
import android.net.NetworkTemplate;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.widget.Button;

import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.rendara.proactivanet.androidagent.db.ProactivanetContract;
import com.rendara.proactivanet.androidagent.operations.InventoryIntentService;
import com.rendara.proactivanet.androidagent.settings.Config;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import playservices.FcmPush;

public class InventoryJobsTest extends AgentTestCase {

    /**
     * Top-level element names that a full inventory must contain; the button test checks each one
     * appears as an opening tag.
     */
    private static final String[] SECTIONS = {"Panet", "Errors", "BIOS", "Extra", "Multimedia", "Memory", "Processor",
            "OS", "Drives", "Packages", "DataUsage", "Bluetooth", "NetworkDevices", "Sensors", "SIM", "Battery", "WI-FI",
            "Security", "Location", "Policies", "Profiles", "Accounts", "Configuration", "NewPermissionsRequired"};

    /** An enrolled agent whose first scheduled inventory (run at once by WorkManager) is already sent. */
    private Config start() throws Exception {
        sendBattery();
        Config config = enrolled();
        runHost();
        // Enrollment's scheduled work must send exactly one inventory; clearing it lets each test
        // count its own uploads from zero.
        assertEquals(1, server.inventories.size());
        server.inventories.clear();
        return config;
    }

    /** The first inventory the server received since start(), read back with its private key. */
    private String received() throws Exception {
        // The group captures text up to the next '<', so only the first Data element of the first
        // upload is read; assertTrue fails the test cleanly when none is present.
        Matcher data = Pattern.compile("<Data>([^<]+)</Data>").matcher(server.inventories.get(0));
        assertTrue(data.find());
        return server.decode(data.group(1));
    }

    private PendingIntent inventoryAlarm() {
        // The inventory alarm is taken to be the next scheduled one, so these tests rely on no
        // other alarm coming first.
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation;
    }

    private static void assertMovedByOneDay(long before, long next) {
        // The new date must be at least a day after the time taken before the trigger and at most
        // a day after now. With before = 1,000,000 ms it must lie between 87,400,000 ms and now
        // plus 86,400,000 ms, so a date left at 0 fails.
        assertTrue(next >= before + 24 * 3600000L && next <= System.currentTimeMillis() + 24 * 3600000L);
    }

    @Test
    public void inventoryButtonSendsAnInventoryNow() throws Exception {
        Config config = start();
        // Pending is set and the last date zeroed so that the send can be seen to clear the one
        // and set the other.
        config.setPendingInventory(true);
        config.setLastInventoryDate(0);
        // Storage access is granted so that the check on shared storage below shows the plain XML
        // is kept out even when writing there is allowed.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        ((Button) activity.findViewById(R.id.btn_inventory)).performClick();
        // The click shows a ProgressDialog and starts InventoryIntentService with force set to
        // true in its JSON params, all before runHost lets the send happen.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        Intent started = shadowOf(app).peekNextStartedService();
        assertEquals(InventoryIntentService.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getStringExtra("params").contains("\"force\":\"true\""));
        runHost();

        assertEquals(1, server.inventories.size());
        String xml = received();
        // The decoded upload must match the plain copy in the app's files dir byte for byte, read
        // as ISO-8859-1.
        assertEquals(new String(Files.readAllBytes(new File(app.getFilesDir(), "inventory_plain.xml").toPath()), "ISO-8859-1"), xml);
        for (String section : SECTIONS) {
            assertTrue(section, xml.contains("<" + section));
        }
        // Debug mode is not turned on here, so no LOG element is expected; the alarm test turns it
        // on and expects one.
        assertFalse(xml.contains("<LOG"));
        // The plain inventory stays out of shared storage; no serial is readable without the phone permission
        assertFalse(new File(Environment.getExternalStorageDirectory(), "Inventory.xml").exists());
        assertTrue(xml, xml.contains(" serialNumber=\"\""));
        assertTrue(config.getLastInventoryDate() > 0);
        assertFalse(config.isPendingInventory());
    }

    @Test
    public void alarmAndInventoryWorkSendOrKeepTheScheduledInventory() throws Exception {
        Config config = start();
        // Debug mode is turned on so that the alarm-sent inventory must carry a LOG element.
        config.setAgentDebugMode(true);
        config.setNextInventoryDate(0);

        long before = System.currentTimeMillis();
        // Firing the alarm must send one inventory and move the next date forward by a day.
        inventoryAlarm().send();
        runHost();
        assertMovedByOneDay(before, config.getNextInventoryDate());
        assertEquals(1, server.inventories.size());
        assertTrue(received().contains("<LOG"));

        // Sent only on WiFi, and the phone is off WiFi: the inventory is kept pending
        config.setSendMethod("WiFi");
        config.setNextInventoryDate(0);
        // The id of the first InventoryWork is needed to mark its period delay met, which runs the
        // periodic worker at once.
        UUID work = WorkManager.getInstance(app).getWorkInfosByTag("InventoryWork").get().get(0).getId();
        before = System.currentTimeMillis();
        WorkManagerTestInitHelper.getTestDriver(app).setPeriodDelayMet(work);
        runHost();
        // The next date still moves forward a day, but nothing new reaches the server and the
        // inventory is flagged pending.
        assertMovedByOneDay(before, config.getNextInventoryDate());
        assertTrue(config.isPendingInventory());
        assertEquals(1, server.inventories.size());
    }

    @Test
    public void bootRunsPendingOperationsAndSendsAnInventory() throws Exception {
        Config config = start();
        // Delivers a pushed GetEMMcVersion operation with notification id N-1, which the boot
        // below must report.
        FcmPush.deliver(Map.of("method", "GetEMMcVersion", "params", "7.1", "notificationId", "N-1"));
        // The phone shuts down before it runs the pushed operation; its alarms are gone
        shadowOf(Looper.getMainLooper()).idle();
        // Clearing started services and cancelling the alarm leaves the state of a phone that has
        // just restarted; lastStart is zeroed so the boot can be seen to record a new start.
        shadowOf(app).clearStartedServices();
        ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(inventoryAlarm());
        config.setLastStart(0);

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        runHost();

        // After boot the pushed operation must be reported with codeResult 1, a start time
        // recorded, an inventory sent and the alarm scheduled again.
        assertEquals(1, server.notifications.get("N-1").getInt("codeResult"));
        assertTrue(config.getLastStart() > 0);
        assertFalse(server.inventories.isEmpty());
        assertNotNull(inventoryAlarm());
    }

    /** Bytes each app sent on each network since the last start, as the phone's network stats tell. */
    private long usage = 10240;
    /** Stats sessions the app opened and closed. */
    private int opened, closed;

    @Test
    public void shutdownStoresDataUsageForTheNextInventory() throws Exception {
        // Every stats session the app opens comes from this binder; opened and closed count
        // sessions so the test can check each one is closed.
        ShadowServiceManager.addBinderService(Context.NETWORK_STATS_SERVICE, INetworkStatsService.class, new INetworkStatsService.Default() {
            @Override
            public INetworkStatsSession openSessionForUsageStats(int flags, String pkg) {
                opened++;
                return new INetworkStatsSession.Default() {
                    @Override
                    public void close() {
                        closed++;
                    }

                    @Override
                    public NetworkStatsHistory getHistoryIntervalForUid(NetworkTemplate t, int uid, int set, int tag, int fields, long from, long to) {
                        // The upload app only sent data
                        long rx = uid == 10078 ? 0 : 2 * usage;
                        // Each history holds one entry starting at from, with rx bytes received
                        // and usage bytes sent. With usage 10240 the mail app gets 20480 received
                        // and 10240 sent; the expected 40.00 and 20.00 KB are twice these figures,
                        // from the per-network figures being summed.
                        return new NetworkStatsHistory.Builder(3600000, 1).addEntry(new NetworkStatsHistory.Entry(from, 0, rx, 20, usage, 10, 0)).build();
                    }
                };
            }
        });
        // Two apps with distinct uids; uid 10078 belongs to the upload app, which receives
        // nothing.
        for (String name : new String[]{"com.example.mail", "com.example.upload"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.applicationInfo = new android.content.pm.ApplicationInfo();
            info.applicationInfo.packageName = name;
            info.applicationInfo.uid = name.endsWith("mail") ? 10077 : 10078;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        start();

        broadcast(new Intent(Intent.ACTION_SHUTDOWN));
        // Shutdown must store one DataUsage row for each installed application.
        assertEquals(app.getPackageManager().getInstalledApplications(0).size(), rows(ProactivanetContract.DataUsage.CONTENT_URI));
        // With usage at zero, live stats add nothing, so the boot inventory can only report the
        // values stored at shutdown.
        usage = 0;

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        runHost();
        String xml = received();
        assertTrue(xml, xml.contains("<Package kbReceived=\"40.00\" kbSend=\"20.00\" name=\"com.example.mail\""));
        assertTrue(xml, xml.contains("<Package kbReceived=\"0.00\" kbSend=\"20.00\" name=\"com.example.upload\""));
        // The stored rows are removed once sent, and every opened stats session must have been
        // closed.
        assertEquals(0, rows(ProactivanetContract.DataUsage.CONTENT_URI));
        assertTrue(opened > 0);
        assertEquals(opened, closed);
    }

    @Test
    public void simCardIsReportedOnEvdoEdgeAndCdmaNetworks() throws Exception {
        // Phone-state and location permissions are granted so the SIM serial and cell data can be
        // read.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        phone.setSimState(TelephonyManager.SIM_STATE_READY);
        phone.setSimSerialNumber("8934071100000000017");
        // On EVDO the phone's cell location is a CDMA one
        phone.setCellLocation(new CdmaCellLocation());
        start();
        // The same alarm is fired once for each network type, and uploads are cleared after each
        // run so received() reads the new one.
        PendingIntent alarm = inventoryAlarm();
        int[] types = {TelephonyManager.NETWORK_TYPE_EVDO_A, TelephonyManager.NETWORK_TYPE_EDGE, TelephonyManager.NETWORK_TYPE_CDMA};
        String[] names = {"EVDO_A", "EDGE", "CDMA"};
        for (int i = 0; i < types.length; i++) {
            phone.setNetworkType(types[i]);
            alarm.send();
            runHost();
            String xml = received();
            assertTrue(xml, xml.contains(" iccid=\"8934071100000000017\""));
            // The networkType attribute must carry the name at the same index in names.
            assertTrue(xml, xml.contains(" networkType=\"" + names[i] + "\""));
            server.inventories.clear();
        }
    }

    @Test
    public void wifiChangesSaveMobileCountersAndSendThePendingInventory() throws Exception {
        Config config = start();
        // Sending is limited to WiFi with Office as the only allowed SSID, and an inventory is
        // already pending.
        config.setSendMethod("WiFi");
        config.setSSIDS("[\"Office\"]");
        config.setPendingInventory(true);
        ShadowTrafficStats.setMobileTxBytes(2048);
        ShadowTrafficStats.setMobileRxBytes(4096);

        // Turning WiFi off must copy the current mobile TX and RX counters into the agent's
        // temporary counters.
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
        runHost();
        assertEquals(2048, config.getTempMobileDataTX());
        assertEquals(4096, config.getTempMobileDataRX());

        // WiFi becomes the active network with SSID Office, which is in the allowed list, so the
        // network-change broadcast must send the pending inventory.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        WifiInfo office = ShadowWifiInfo.newInstance();
        shadowOf(office).setSSID("Office");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(office);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, wifi));
        runHost();

        // Exactly one inventory is sent, and the pending flag is cleared.
        assertEquals(1, server.inventories.size());
        assertFalse(config.isPendingInventory());
    }
}
