/*
 * Checks the rules the pushes build on, without going through a push. Request serialises its
 * parameters nested or flat, and Response parses a body, fills defaults and decodes an encoded
 * expiration. The content provider accepts some URIs and rejects others, URLSchemeManager reads a
 * link's query, and Config's status moves with the expiration date. Each test builds its objects
 * directly on the app and the Config singleton that AgentTestCase provides.
 */
package com.rendara.proactivanet.androidagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.rendara.proactivanet.androidagent.com.Request;
import com.rendara.proactivanet.androidagent.com.Response;
import com.rendara.proactivanet.androidagent.crypto.CryptoManager;
import com.rendara.proactivanet.androidagent.db.ProactivanetContract;
import com.rendara.proactivanet.androidagent.manager.URLSchemeManager;
import com.rendara.proactivanet.androidagent.settings.Config;
import com.rendara.proactivanet.androidagent.settings.RemoteConfig;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

import java.net.URISyntaxException;

/** The rules the pushed operations rest on: the wire format, the provider, the link and the status. */
public class ProtocolRulesTest extends AgentTestCase {

    @Test
    public void requestNestsOrFlattensItsParameters() throws Exception {
        // An enrollment request nests its parameters under "parameters" and leaves out any
        // parameter whose value is null.
        Request enrollment = new Request(Request.REQUEST_ENROLLMENT);
        enrollment.addParam("invitationId", "7");
        enrollment.addParam("phoneId", null);
        JSONObject nested = new JSONObject(enrollment.getJSONRequest());
        assertEquals("enrollmentRequest", nested.getString("method"));
        assertEquals("7", nested.getJSONObject("parameters").getString("invitationId"));
        assertFalse(nested.getJSONObject("parameters").has("phoneId"));

        // A notification request puts its parameters at the top level instead. A null value
        // becomes "", and "value" is parsed as JSON, so a value that is not JSON makes the
        // serialisation throw.
        Request notification = new Request(Request.REQUEST_NOTIFICATION);
        notification.addParam("message", null);
        notification.addParam("value", "{\"lat\":40.5}");
        JSONObject flat = new JSONObject(notification.getNotificationJSONRequest());
        assertEquals("", flat.getString("message"));
        assertEquals(40.5, flat.getJSONObject("value").getDouble("lat"), 0);
        notification.addParam("value", "not json");
        assertThrows(JSONException.class, notification::getNotificationJSONRequest);
    }

    @Test
    public void responseFillsDefaultsAndDecodesTheExpiration() throws Exception {
        // A body with code 1 and blank SSIDs falls back to frequency 24, SSIDs "[]", and an empty
        // client id and expiration.
        Response response = new Response().parseJSONResponse("{\"result\":{\"code\":1},\"data\":{\"SSIDs\":\" \"}}");
        assertEquals(1, response.getResponseResult().getCode());
        RemoteConfig remote = response.getResponseData().getRemoteConfig();
        assertEquals(24, remote.getFrecuency());
        assertEquals("[]", remote.getSSIDS());
        assertEquals("", remote.getClientId());
        assertEquals("", remote.getAgentExpiration());

        // The expiration travels encoded with the phone id as key, so setPhoneId comes before
        // parsing for the decoded date to appear.
        String past = new CryptoManager().simetricEncode("20200101", "PHONE-1");
        Response expiring = new Response();
        expiring.setPhoneId("PHONE-1");
        // The body key is "frequency"; its value 8 replaces the default 24 that getFrecuency
        // returned above.
        expiring.parseJSONResponse("{\"data\":{\"frequency\":8,\"SSIDs\":\"[\\\"Office\\\"]\",\"agentExpiration\":\"" + past + "\"}}");
        remote = expiring.getResponseData().getRemoteConfig();
        // With no "result" key the result object stays null while the data is still parsed.
        assertNull(expiring.getResponseResult());
        assertEquals(8, remote.getFrecuency());
        assertEquals("[\"Office\"]", remote.getSSIDS());
        assertEquals("20200101", remote.getAgentExpiration());
        // Both the decoded date and the encoded text are kept, the latter as the source.
        assertEquals(past, remote.getAgentExpirationSource());

        // A blank body yields no data, but a body that is not JSON throws.
        assertNull(new Response().parseJSONResponse(" ").getResponseData());
        assertThrows(JSONException.class, () -> new Response().parseJSONResponse("Mobile audit received."));
    }

    @Test
    public void providerMatchesItsUris() {
        ContentResolver resolver = app.getContentResolver();
        // A table URI gets the directory type and a URI ending in an id gets the item type.
        assertEquals(ProactivanetContract.Operations.CONTENT_TYPE, resolver.getType(ProactivanetContract.Operations.CONTENT_URI));
        assertEquals(ProactivanetContract.Applications.CONTENT_ITEM_TYPE,
                resolver.getType(ContentUris.withAppendedId(ProactivanetContract.Applications.CONTENT_URI, 3)));
        ContentValues values = new ContentValues();
        values.put("name", "PasswdLength");
        values.put("profile_id", "P1");
        // Two rows share a name and differ in profile_id; both are stored, and the URI returned by
        // the second insert selects that row alone.
        resolver.insert(ProactivanetContract.Profiles.CONTENT_URI, values);
        values.put("profile_id", "P2");
        Uri second = resolver.insert(ProactivanetContract.Profiles.CONTENT_URI, values);
        try (Cursor row = resolver.query(second, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(1, row.getCount());
            assertEquals("P2", row.getString(row.getColumnIndex("profile_id")));
        }
        // Deleting through the item URI removes exactly one row.
        assertEquals(1, resolver.delete(second, null, null));

        // A path the provider does not know throws IllegalArgumentException for a query and an
        // insert alike.
        Uri unknown = Uri.withAppendedPath(ProactivanetContract.CONTENT_URI, "settings");
        assertThrows(IllegalArgumentException.class, () -> resolver.query(unknown, null, null, null, null));
        assertThrows(IllegalArgumentException.class, () -> resolver.insert(unknown, values));
    }

    @Test
    public void linkParametersAreDecoded() throws Exception {
        // Values are percent-decoded, a repeated key gives its last value ("2"), and an absent key
        // gives null.
        URLSchemeManager link = new URLSchemeManager("emmpro://proactivanet?urlemms=http%3A%2F%2Fh%2Femm&error=Invitacion%20caducada&n=1&n=2");
        assertEquals("http://h/emm", link.getParameterValue("urlemms"));
        assertEquals("Invitacion caducada", link.getParameterValue("error"));
        assertEquals("2", link.getParameterValue("n"));
        assertNull(link.getParameterValue("invitationId"));
        // An unescaped space makes the constructor throw URISyntaxException.
        assertThrows(URISyntaxException.class, () -> new URLSchemeManager("emmpro://proactivanet?urlemms=a b"));
    }

    @Test
    public void expiryMovesTheStatus() {
        Config config = Config.getInstance();
        // Storing 1 reads back as 0.
        config.setAgentStatus(1);
        assertEquals(0, config.getAgentStatus());
        config.setAgentStatus(4);
        // With no expiration date set, status 4 already counts as expired while the stored 4 reads
        // back unchanged.
        assertTrue(config.isAgentExpirated());
        assertEquals(4, config.getAgentStatus());

        // After a past date the stored 4 reads back as 6 and audit is refused; storing 3 then
        // reads back as 5 and the agent is not active.
        config.setAgentExpiration("20200101");
        assertTrue(config.isAgentExpirated());
        assertEquals(6, config.getAgentStatus());
        assertFalse(config.isAgentAuditAllowed());
        config.setAgentStatus(3);
        assertFalse(config.isAgentActive());
        assertEquals(5, config.getAgentStatus());

        // With a future date the same values map back: the stored 3 reads as 3, and a stored 6
        // reads as 4 with audit allowed.
        config.setAgentExpiration("29991231");
        assertFalse(config.isAgentExpirated());
        assertEquals(3, config.getAgentStatus());
        config.setAgentStatus(6);
        assertTrue(config.isAgentAuditAllowed());
        assertEquals(4, config.getAgentStatus());
    }
}
