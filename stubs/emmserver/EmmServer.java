package emmserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * STAND-IN for the EMM server that enrolls and commands the phones (not a rebuild of it): a small
 * HTTP server on 127.0.0.1 that answers the five requests RequestManager sends, as Response and
 * ResponseData read them, and keeps what it received for the launcher and the tests to read back.
 * It grants no licence: its enrollment reply holds no agentExpiration.
 */
public class EmmServer {

    public static final String INVENTORY_OK = "Mobile audit received.";

    /** Configuration handed to an enrolled device. */
    public int frequency = 24;
    public String sendMethod = "WiFi_3G";
    public String ssids = "[]";
    public String clientId = "CLIENT-1";
    public String extra = "";

    /** What the server received. */
    public final List<JSONObject> requests = Collections.synchronizedList(new ArrayList<JSONObject>());
    public final List<String> inventories = Collections.synchronizedList(new ArrayList<String>());
    public final Map<String, JSONObject> notifications = Collections.synchronizedMap(new LinkedHashMap<String, JSONObject>());
    public volatile String token;

    private final Set<String> invitationIds;
    private final KeyPair keys;
    private final HttpServer server;

    /** Port 0 takes a free port; invitationIds are the invitations the server accepts. */
    public EmmServer(int port, String... invitationIds) throws Exception {
        this.invitationIds = new HashSet<>(Arrays.asList(invitationIds));
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keys = generator.generateKeyPair();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/emm", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/emm";
    }

    /** The public key the agent encrypts its inventories with (X.509, base64). */
    public String publicKey() {
        return Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
    }

    public void stop() {
        server.stop(0);
    }

    /** Reads back a CryptoManager.encode text: RSA-wrapped AES key, then the gzipped text in AES-CBC. */
    public String decode(String encoded) throws Exception {
        byte[] all = Base64.getDecoder().decode(encoded.trim());
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA1AndMGF1Padding");
        rsa.init(Cipher.DECRYPT_MODE, keys.getPrivate());
        int keyLength = 256;
        byte[] key = rsa.doFinal(all, 0, keyLength);
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, 0, 16, "AES"), new IvParameterSpec(key, 16, 16));
        byte[] zipped = aes.doFinal(all, keyLength, all.length - keyLength);
        return new String(new GZIPInputStream(new ByteArrayInputStream(zipped)).readAllBytes(), StandardCharsets.ISO_8859_1);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        if (body.startsWith("data=")) {
            body = body.substring(5);
        }
        try {
            if (query == null) {
                inventories.add(body);
                reply(exchange, INVENTORY_OK);
                return;
            }
            JSONObject request = new JSONObject(body);
            requests.add(request);
            String method = request.getString("method");
            JSONObject parameters = request.optJSONObject("parameters");
            JSONObject response = new JSONObject();
            int code = 1;
            String message = "OK";
            if (method.equals("enrollmentRequest")) {
                if (invitationIds.contains(parameters.optString("invitationId"))) {
                    response.put("data", new JSONObject().put("frequency", frequency).put("clientId", clientId)
                            .put("sendMethod", sendMethod).put("SSIDs", ssids).put("extra", extra).put("PK", publicKey()));
                } else {
                    code = 0;
                    message = "Unknown invitation";
                }
            } else if (method.equals("enrollmentFinished")) {
                token = parameters.optString("token");
            } else if (method.equals("notificationRequest")) {
                notifications.put(request.optString("notificationId"), request);
            } else if (method.equals("changeTokenRequest")) {
                token = request.optString("token");
            } else {
                code = 0;
                message = "Unknown method";
            }
            reply(exchange, response.put("result", new JSONObject().put("code", code).put("message", message)).toString());
        } catch (Exception e) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
        }
    }

    private void reply(HttpExchange exchange, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
