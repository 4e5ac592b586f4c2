// Stand-in for the MDM ad and push backend (mbh-api / mdm-api): doorbell, ur, act, app, catalogue, installed apps, push token and delivery.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Answers each request by its path with a JSON object, first logging {path, body} in requests,
 * which tests read back through posted; the static sets, seeded from mdm-apps.json and open to
 * tests, steer the answers. The doorbell gives comein only for known app ids and leaves it out for
 * undecided devices, and act binds a device to the first app id it sees through putIfAbsent. The
 * euid and puid values are name-based UUIDs of kind, duid and apid, so repeated calls get the same
 * ids. Report paths answer 201 with a count that already includes the current request, and unknown
 * paths get a 404 with no body.
 */
public class MdmBackend implements HttpHandler {

    private static final JsonObject DATA = new JsonParser().parse(new InputStreamReader(
            MdmBackend.class.getResourceAsStream("mdm-apps.json"), StandardCharsets.UTF_8)).getAsJsonObject();

    /** App ids the doorbell lets in (seeded from mdm-apps.json). */
    public static final Set<String> knownApps = Collections.synchronizedSet(new HashSet<String>());
    /** Device id → the app id its activation is bound to (the first app that called act). */
    public static final Map<String, String> activeApps = Collections.synchronizedMap(new HashMap<String, String>());
    /** Device ids whose doorbell answer carries no comein decision. */
    public static final Set<String> undecidedDevices = Collections.synchronizedSet(new HashSet<String>());
    /** Device ids whose activation is refused (act false). */
    public static final Set<String> inactiveDevices = Collections.synchronizedSet(new HashSet<String>());
    /** Every request received: {path, body}. */
    public static final List<String[]> requests = Collections.synchronizedList(new ArrayList<String[]>());

    static {
        for (JsonElement app : DATA.getAsJsonArray("known_apps")) {
            knownApps.add(app.getAsString());
        }
    }

    /** Bodies received on a path, oldest first. */
    public static List<String> posted(String path) {
        List<String> bodies = new ArrayList<>();
        synchronized (requests) {
            for (String[] request : requests) {
                if (request[0].equals(path)) {
                    bodies.add(request[1]);
                }
            }
        }
        return bodies;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = read(exchange.getRequestBody());
        requests.add(new String[]{path, body});
        JsonObject in = body.trim().isEmpty() ? new JsonObject() : new JsonParser().parse(body).getAsJsonObject();
        String duid = text(in, "duid");
        String apid = text(in, "apid");
        JsonObject out = new JsonObject();
        int status = 200;
        switch (path) {
            case "/mbh-ad/doorbell":
                if (!undecidedDevices.contains(duid)) {
                    out.addProperty("comein", knownApps.contains(apid));
                }
                break;
            case "/mbh-ad/v2/ur":
                out.addProperty("euid", derive("euid", duid, apid));
                break;
            case "/mbh-ad/v2/act":
                String bound = activeApps.putIfAbsent(duid, apid);
                out.addProperty("act", !inactiveDevices.contains(duid));
                out.addProperty("apid", bound != null ? bound : apid);
                out.addProperty("euid", derive("euid", duid, apid));
                break;
            case "/mdm-ad/app":
                out.addProperty("puid", derive("puid", duid, apid));
                break;
            case "/mdm-ad/appbehavior/conf":
                out.add("android", DATA.getAsJsonArray("android"));
                break;
            case "/mdm-ad/app/installedapps":
            case "/mdm-ad/notification/token":
            case "/mdm-ad/notification/delivery":
                // Each report is a new record: 201 Created.
                status = 201;
                out.addProperty("received", posted(path).size());
                break;
            default:
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
        }
        byte[] answer = out.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, answer.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(answer);
        }
    }

    private static String derive(String kind, String duid, String apid) {
        return UUID.nameUUIDFromBytes((kind + ":" + duid + ":" + apid).getBytes(StandardCharsets.UTF_8)).toString();
    }

    private static String text(JsonObject json, String key) {
        return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : null;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
