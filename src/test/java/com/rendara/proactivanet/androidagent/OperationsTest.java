/*
 * Drives each operation the agent handles from a push. push() delivers a data message with the
 * method, the optional params and a notification id that counts up from "N1". It then runs the
 * host and returns the result JSON the fake server filed under that id. Each test starts from the
 * Config that enrolled() prepares, pushes, checks the codeResult string ("1" where the agent acts,
 * "0" where it declines), then looks at the effects in Config, the fake server, the provider or
 * the shadowed Android services. JUnit builds a new instance for each test, so the counter
 * restarts and a test's second push answers as "N2".
 */
package com.rendara.proactivanet.androidagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.Button;
import android.widget.TextView;

import com.rendara.proactivanet.androidagent.crypto.CryptoManager;
import com.rendara.proactivanet.androidagent.db.ProactivanetContract;
import com.rendara.proactivanet.androidagent.settings.Config;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Pushed operations on the agent itself: inventory, enrollment, licence, state, messages. */
public class OperationsTest extends PushTestCase {

    @Test
    public void inventoryRequestSendsAnInventory() throws Exception {
        enrolled();
        sendBattery();
        runHost();
        // runHost has already sent data to the fake server, so the list is cleared here and the
        // size check below counts only what the InventoryRequest produced.
        server.inventories.clear();
        JSONObject result = push("InventoryRequest", "{\"force\":true,\"debug\":false}");
        assertEquals("1", result.getString("codeResult"));
        assertEquals(1, server.inventories.size());
        // With (?s) the dot also matches line breaks, so the whole upload collapses to the text
        // between <Data> and </Data>; server.decode turns that back into the inventory XML, which
        // must hold a BIOSInformation element.
        String data = server.inventories.get(0).replaceAll("(?s).*<Data>(.*)</Data>.*", "$1");
        assertTrue(server.decode(data).contains("<BIOSInformation"));
        // The handled push leaves no row behind in the Operations table.
        assertEquals(0, rows(ProactivanetContract.Operations.CONTENT_URI));
    }

    @Test
    public void inventoryRequestIsRefusedWhenExpired() throws Exception {
        // The expiration is set before runHost, so the agent is already past its date when the
        // push arrives.
        enrolled().setAgentExpiration("20200101");
        runHost();
        server.inventories.clear();
        JSONObject result = push("InventoryRequest", "{\"force\":true,\"debug\":false}");
        assertEquals("0", result.getString("codeResult"));
        // A refusal still answers, with "0" and a message holding "(5)", and nothing is uploaded.
        assertTrue(result.getString("message").contains("(5)"));
        assertTrue(server.inventories.isEmpty());
    }

    @Test
    public void reconfigurationEnrollsAgainWithTheNewLink() throws Exception {
        Config config = enrolled();
        // The params are a link in the emmpro scheme: urlemms points at the fake server and
        // invitationId carries the new invitation, which ends up as both the temporary and the
        // stored invitation id.
        JSONObject result = push("Reconfiguration", "emmpro://proactivanet?urlemms=" + server.url() + "&invitationId=INV-1");
        assertEquals("1", result.getString("codeResult"));
        assertEquals(server.url(), config.getTempUrl());
        assertEquals("INV-1", config.getTempInvitationId());
        assertEquals("INV-1", config.getInvitationId());
        // The first request the server sees is an enrollmentRequest, so the agent enrolls again
        // inside this push and keeps the token the server handed out.
        assertEquals("enrollmentRequest", server.requests.get(0).getString("method"));
        assertEquals(server.token, config.getToken());
        assertEquals(AppProactivanetInfo.APP_ENROLLMENTFINISHED, config.getAgentStatus());
    }

    @Test
    public void changeExpirationToAPastDateExpiresTheAgent() throws Exception {
        Config config = enrolled();
        // The phone id is the key for simetricEncode, so it is set before the date is encoded; the
        // agent decodes the params with the same stored id.
        config.setPhoneId("PHONE-1");
        String date = new CryptoManager().simetricEncode("20200101", "PHONE-1");
        JSONObject result = push("ChangeExpiration", date);
        assertEquals("1", result.getString("codeResult"));
        assertEquals("20200101", config.getAgentExpiration());
        // A past date leaves status 5, the value ProtocolRulesTest reads when 3 is stored together
        // with a past expiration.
        assertEquals(5, config.getAgentStatus());
    }

    @Test
    public void activeAuditMovesTheStatus() throws Exception {
        Config config = enrolled();
        // From the status enrolled() leaves, "false" gives 4 and "true" gives 3; from 5 the same
        // pushes give 6 and 5, so the flag flips within whichever pair, 3/4 or 5/6, the status is
        // in.
        assertEquals("1", push("ActiveAudit", "false").getString("codeResult"));
        assertEquals(4, config.getAgentStatus());
        push("ActiveAudit", "true");
        assertEquals(3, config.getAgentStatus());
        config.setAgentStatus(5);
        push("ActiveAudit", "false");
        assertEquals(6, config.getAgentStatus());
        push("ActiveAudit", "true");
        assertEquals(5, config.getAgentStatus());
        // From status 0 the push is declined with "0" and the status stays at 0.
        config.setAgentStatus(0);
        assertEquals("0", push("ActiveAudit", "true").getString("codeResult"));
        assertEquals(0, config.getAgentStatus());
    }

    @Test
    public void removeAgentShowsTheUninstallScreen() throws Exception {
        Config config = enrolled();
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // The admin receiver is made active first so that the removal has an admin to turn off,
        // which the next assertion checks.
        shadowOf(dpm).setActiveAdmin(admin());
        JSONObject result = push("RemoveAgent", null);
        assertEquals("1", result.getString("codeResult"));
        assertFalse(dpm.isAdminActive(admin()));
        assertEquals(AppProactivanetInfo.APP_UNISTALLED, config.getAgentStatus());
        // The removal starts an activity; MainActivity built from that intent shows the uninstall
        // text in the error view and relabels the inventory button.
        Intent started = shadowOf(app).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        assertEquals(app.getString(R.string.uninstall_status), ((TextView) main.findViewById(R.id.error_msg)).getText().toString());
        assertEquals(app.getString(R.string.btn_uninstall), ((Button) main.findViewById(R.id.btn_inventory)).getText().toString());
    }

    @Test
    public void setDebugModeReschedulesTheInventory() throws Exception {
        Config config = enrolled();
        // Besides storing the flag in Config, the push sets the inventory alarm again.
        JSONObject result = push("SetDebugMode", "true");
        assertEquals("1", result.getString("codeResult"));
        assertTrue(config.isAgentDebugMode());
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The next scheduled alarm holds a PendingIntent; its saved intent carries the params
        // extra as JSON in which debug is the string "true", not a boolean.
        Intent alarm = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertTrue(alarm.getStringExtra(app.getString(R.string.extra_params)).contains("\"debug\":\"true\""));
    }

    @Test
    public void getEMMcVersionIsReported() throws Exception {
        enrolled();
        // Only the answer code is checked for this method.
        assertEquals("1", push("GetEMMcVersion", "5.1").getString("codeResult"));
    }

    @Test
    public void getLocationReportsTheNewestLastKnownLocation() throws Exception {
        enrolled();
        // Before any location permission or fix exists, the push is declined with a fixed message.
        JSONObject none = push("GetLocation", null);
        assertEquals("0", none.getString("codeResult"));
        assertEquals("Localización no disponible", none.getString("message"));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The GPS fix has time 1000 and the network fix time 2000; the answer carries 41.25, 2.125
        // from the network fix, the one with the larger time.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(40.5, -3.5, 1000));
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location(41.25, 2.125, 2000));
        JSONObject result = push("GetLocation", null);
        assertEquals("1", result.getString("codeResult"));
        JSONObject value = result.getJSONObject("value");
        assertEquals(41.25, value.getDouble("lat"), 1e-6);
        assertEquals(2.125, value.getDouble("lon"), 1e-6);
        // Both fixes have accuracy 15 from location(), so this only shows the field is passed
        // through.
        assertEquals(15, value.getDouble("accuracy"), 1e-6);
    }

    /**
     * Builds a fix whose accuracy is always 15; only the coordinates and the time vary between
     * calls.
     */
    private static Location location(double lat, double lon, long time) {
        Location location = new Location("test");
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(15);
        location.setTime(time);
        return location;
    }

    @Test
    public void sendAdminMessageShowsTheMessage() throws Exception {
        enrolled();
        // Params without a "message" key are declined. That push took id N1, so the push that
        // succeeds is N2 and its notification id is "N2".hashCode().
        assertEquals("0", push("SendAdminMessage", "{\"title\":\"IT\"}").getString("codeResult"));
        JSONObject result = push("SendAdminMessage", "{\"message\":\"Update tonight\"}");
        assertEquals("1", result.getString("codeResult"));
        // The notification sits on a channel whose importance is above none.
        assertTrue(importance("N2".hashCode()) > NotificationManager.IMPORTANCE_NONE);
        // Tapping opens MainActivity, which shows the message in a dialog titled with the app
        // name.
        Intent tapped = tap("N2".hashCode());
        Robolectric.buildActivity(MainActivity.class, tapped).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.app_name), shadowOf(dialog).getTitle().toString());
        assertEquals("Update tonight", shadowOf(dialog).getMessage().toString());
    }
}
