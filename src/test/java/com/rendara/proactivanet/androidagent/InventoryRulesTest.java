/*
 * Checks the rules behind sending an inventory, one class at a time: which WiFi counts as valid,
 * which send method allows an upload, how RequestManager reports failed exchanges, how list MD5s
 * and error flags are built, and that CryptoManager output decodes with the server's key. onWifi
 * sets up the phone's network, and manager() binds a RequestManager to the heard list, which
 * records each listener call in order.
 */
package com.rendara.proactivanet.androidagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.rendara.proactivanet.androidagent.com.RequestListener;
import com.rendara.proactivanet.androidagent.com.RequestManager;
import com.rendara.proactivanet.androidagent.com.Response;
import com.rendara.proactivanet.androidagent.crypto.CryptoManager;
import com.rendara.proactivanet.androidagent.inventory.InventoryErrors;
import com.rendara.proactivanet.androidagent.inventory.InventoryItem;
import com.rendara.proactivanet.androidagent.inventory.InventoryItemList;
import com.rendara.proactivanet.androidagent.services.RequestIntentService;
import com.rendara.proactivanet.androidagent.settings.Config;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class InventoryRulesTest extends AgentTestCase {

    /** The phone joins a WiFi network with this SSID. */
    private void onWifi(String ssid) {
        // Makes a connected WiFi the active network and sets the SSID that WifiManager reports.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    @Test
    public void validWifiMatchesTheStoredSsidsIgnoringCase() {
        Config config = Config.getInstance();
        config.setSSIDS("[\"Office\",\"Lab\"]");
        // No WiFi is connected yet, so the check fails; "office" then matches "Office" regardless
        // of case, while "Guest" does not.
        assertFalse(config.isValidWifiConnected());
        onWifi("office");
        assertTrue(config.isValidWifiConnected());
        onWifi("Guest");
        assertFalse(config.isValidWifiConnected());
        config.setSSIDS("[]");
        // An empty JSON list accepts the current WiFi whatever its name, while a bare "Office"
        // that is not a JSON array accepts nothing.
        assertTrue(config.isValidWifiConnected());
        config.setSSIDS("Office");
        assertFalse(config.isValidWifiConnected());
    }

    @Test
    public void inventoryIsSentWithWifi3gOrOnAValidWifi() {
        Config config = Config.getInstance();
        config.setSSIDS("[\"Office\"]");
        // "WiFi_3G" in exactly this case allows sending on any network; lowercase does not, and
        // "WiFi" needs a valid WiFi connection.
        config.setSendMethod("WiFi_3G");
        assertTrue(config.isInventorySendAvailable());
        config.setSendMethod("wifi_3g");
        assertFalse(config.isInventorySendAvailable());
        config.setSendMethod("WiFi");
        assertFalse(config.isInventorySendAvailable());
        onWifi("Office");
        assertTrue(config.isInventorySendAvailable());
    }

    /** What a RequestManager told its listener. */
    private final List<String> heard = new ArrayList<>();

    /**
     * Every call builds a new manager, but all of them report into the same heard list.
     */
    private RequestManager manager() {
        return new RequestManager(app, new RequestListener() {
            public void responseReceived(String method, Response response) {
                heard.add("response");
            }
            public void httpError(String method, int code, String message) {
                heard.add("http " + code);
            }
            public void JsonError(String method, int code, String message) {
                heard.add("json " + code);
            }
        });
    }

    @Test
    public void requestErrorsReachTheListenerAndKeepTheInventoryPending() throws Exception {
        // Port 0 picks a free port. /500 answers 500 with no body, and /empty answers 200 with no
        // body.
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        failing.createContext("/500", exchange -> exchange.sendResponseHeaders(500, -1));
        failing.createContext("/empty", exchange -> exchange.sendResponseHeaders(200, -1));
        failing.start();
        String url = "http://127.0.0.1:" + failing.getAddress().getPort();
        try {
            assertFalse(manager().inventoryRequest(url + "/500", "<Panet/>"));
            // A 500 is heard as http 500, then http -2 twice, then json -1, in that order; an
            // empty 200 gives only http -2 and json -1. Both requests return false.
            assertEquals(Arrays.asList("http 500", "http -2", "http -2", "json -1"), heard);
            heard.clear();
            assertFalse(manager().inventoryRequest(url + "/empty", "<Panet/>"));
            assertEquals(Arrays.asList("http -2", "json -1"), heard);
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            failing.stop(0);
        }

        // The server is down: the inventory stays pending for a later try
        Config config = enrolled();
        // Pending is cleared first, so the true below can only come from the failed send to the
        // stopped server.
        config.setPendingInventory(false);
        server.stop();
        runService(new Intent(app, RequestIntentService.class).putExtra("requestMethod", "inventoryRequest").putExtra("inventory", "<Panet/>"));
        assertTrue(config.isPendingInventory());
    }

    private static String md5(String text) throws Exception {
        // Signum 1 keeps the digest positive, and %032x puts back the leading zeros BigInteger
        // drops, giving a 32-digit hex string.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes())));
    }

    private static String attribute(InventoryItem item, String name) {
        // Scans the attributes by name and returns null when none matches.
        for (int i = 0; i < item.countAtts(); i++) {
            if (item.getAttributeName(i).equals(name)) return item.getAttributeValue(i);
        }
        return null;
    }

    /**
     * Builds a Packages list holding one Package child named mail, optionally with an error and
     * optionally completed before the list is.
     */
    private InventoryItemList packages(InventoryErrors errors, boolean completeChild, String error) {
        InventoryItem child = new InventoryItem(app, "Package", errors);
        child.addAttribute("name", "mail");
        if (error != null) child.addError(error);
        if (completeChild) child.complete();
        InventoryItemList list = new InventoryItemList(app, "Packages", errors);
        list.addInventoryItem(child);
        list.complete();
        return list;
    }

    @Test
    public void listMd5ComesFromTheChildrenAndLeavesErrorsOut() throws Exception {
        InventoryErrors errors = new InventoryErrors();
        // The expected value is the MD5 of the child's MD5 of "name|mail": the child hashes its
        // attributes, and the list hashes its children's hashes. The same value comes out whether
        // or not the child was completed first.
        String expected = md5(md5("name|mail"));
        assertEquals(expected, attribute(packages(errors, true, null), "md5"));
        assertEquals(expected, attribute(packages(errors, false, null), "md5"));
        InventoryItemList failed = packages(errors, true, "no size");
        // An error on the child leaves the list's md5 unchanged and adds error="1" to the child
        // only, not to the list.
        assertEquals(expected, attribute(failed, "md5"));
        assertEquals("1", attribute(failed.getItem(0), "error"));
        assertNull(attribute(failed, "error"));

        // A list with no children but an error of its own gets error="1" and no md5; errors then
        // holds two entries, the second from Sensors.
        InventoryItemList empty = new InventoryItemList(app, "Sensors", errors);
        empty.addError("no sensor service");
        empty.complete();
        assertNull(attribute(empty, "md5"));
        assertEquals("1", attribute(empty, "error"));
        assertEquals(2, errors.size());
        assertEquals("Sensors", errors.getErrorList().get(1).getmErrorfunc());
    }

    @Test
    public void encodedTextReadsBackWithTheServerKey() throws Exception {
        Config.getInstance().setPK(server.publicKey());
        StringBuilder text = new StringBuilder();
        // Two hundred lines with an accented character make an input long enough to test the
        // encoding.
        for (int i = 0; i < 200; i++) text.append("<Error description=\"Permiso de c\u00e1mara no concedido\"/>\n");
        String encoded = new CryptoManager().encode(text.toString());
        assertEquals(text.toString(), server.decode(encoded));
        // Two encodings of the same text differ, yet both decode, so the output changes from call
        // to call.
        assertNotEquals(encoded, new CryptoManager().encode(text.toString()));
    }
}
