// Stand-in for the event server (RALF API v1_1, /api/v1_1/event/<slug>/...): attendees, leads and settings per event, in memory.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Routes, under an event's path (unknown event: 404):
 * POST /attendee/passhash {name, pass_hash} → the attendee's {id, participant_id, team_id}, or 401;
 * POST /attendee {email, pass_hash, ...} → a new attendee (login name = email, keeping phone, info,
 *   company_name, job_title, interests), its ids; no e-mail or pass hash: 422;
 * POST /user/{id}/lead [leads] → the leads stored (id 0 or unknown: a new server id), in order;
 * DELETE /user/{id}/lead?ids=..&ids=.. → {deleted: n}; (unknown user id: 401)
 * GET /team/{id}/lead?last_update=ms → {last_update: now ms, leads: the team's leads changed since};
 * GET /config → the event's settings.
 * State is static: tests seed it with reset(), addAttendee(), putLead() and read it back with attendee(), leads(), requests().
 */
public class EventServer implements HttpHandler {

    private static final String PREFIX = "/api/v1_1/event/";
    private static final Gson GSON = new Gson();

    private static final Map<String, Event> EVENTS = new HashMap<>();
    private static final List<String> REQUESTS = new ArrayList<>();
    private static long nextId = 100;

    static {
        reset();
    }

    private static class Event {
        JsonObject config = new JsonObject();
        List<JsonObject> attendees = new ArrayList<>();
        Map<Long, JsonObject> leads = new LinkedHashMap<>();
    }

    /** Back to the events of standin/events.json, no leads, no requests seen. */
    public static synchronized void reset() {
        EVENTS.clear();
        REQUESTS.clear();
        JsonObject data = GSON.fromJson(new InputStreamReader(
                EventServer.class.getResourceAsStream("/standin/events.json"), StandardCharsets.UTF_8), JsonObject.class);
        for (Map.Entry<String, JsonElement> entry : data.entrySet()) {
            JsonObject seed = entry.getValue().getAsJsonObject();
            Event event = event(entry.getKey());
            event.config = seed.getAsJsonObject("config");
            for (JsonElement attendee : seed.getAsJsonArray("attendees")) {
                event.attendees.add(attendee.getAsJsonObject());
            }
        }
    }

    private static Event event(String slug) {
        Event event = EVENTS.get(slug);
        if (event == null) {
            event = new Event();
            EVENTS.put(slug, event);
        }
        return event;
    }

    /** Adds an attendee (creating the event if needed); returns its participant id n, its user id is "u" + n. */
    public static synchronized long addAttendee(String slug, String name, String passHash, long teamId) {
        return newAttendee(slug, name, passHash, teamId).get("participant_id").getAsLong();
    }

    private static JsonObject newAttendee(String slug, String name, String passHash, long teamId) {
        long id = nextId++;
        JsonObject attendee = new JsonObject();
        attendee.addProperty("id", "u" + id);
        attendee.addProperty("name", name);
        attendee.addProperty("pass_hash", passHash);
        attendee.addProperty("participant_id", id);
        attendee.addProperty("team_id", teamId);
        event(slug).attendees.add(attendee);
        return attendee;
    }

    /** Stores a lead (JSON text) as a client would post it; returns its server id. */
    public static synchronized long putLead(String slug, String lead) {
        return putLead(slug, GSON.fromJson(lead, JsonObject.class)).get("id").getAsLong();
    }

    private static JsonObject putLead(String slug, JsonObject lead) {
        Event event = event(slug);
        long id = lead.has("id") ? lead.get("id").getAsLong() : 0;
        if (!event.leads.containsKey(id)) {
            id = nextId++;
        }
        lead.addProperty("id", id);
        lead.addProperty("updated", System.currentTimeMillis());
        event.leads.put(id, lead);
        return lead;
    }

    /** Server id → the lead as JSON text. (Only JDK types cross to the tests' class loader.) */
    public static synchronized Map<Long, String> leads(String slug) {
        Map<Long, String> leads = new LinkedHashMap<>();
        for (Map.Entry<Long, JsonObject> entry : event(slug).leads.entrySet()) {
            leads.put(entry.getKey(), entry.getValue().toString());
        }
        return leads;
    }

    /** The attendee of that login name (a registration's e-mail) as JSON text, or null. */
    public static synchronized String attendee(String slug, String name) {
        JsonObject attendee = attendee(event(slug), "name", name, null);
        return attendee == null ? null : attendee.toString();
    }

    /** "METHOD /path below the event" of each request so far, e.g. "GET /config". */
    public static synchronized List<String> requests() {
        return new ArrayList<>(REQUESTS);
    }

    private static JsonObject ids(JsonObject attendee) {
        JsonObject ids = new JsonObject();
        ids.add("id", attendee.get("id"));
        ids.add("participant_id", attendee.get("participant_id"));
        ids.add("team_id", attendee.get("team_id"));
        return ids;
    }

    private static JsonObject attendee(Event event, String field, String value, String passHash) {
        for (JsonObject attendee : event.attendees) {
            if (attendee.get(field).getAsString().equals(value)
                    && (passHash == null || attendee.get("pass_hash").getAsString().equals(passHash))) {
                return attendee;
            }
        }
        return null;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String[] path = exchange.getRequestURI().getPath().substring(PREFIX.length()).split("/", 2);
        String route = "/" + (path.length > 1 ? path[1] : "");
        String[] parts = route.split("/");
        Map<String, List<String>> query = query(exchange.getRequestURI().getRawQuery());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);

        int status = 200;
        JsonElement answer;
        synchronized (EventServer.class) {
            REQUESTS.add(method + " " + route);
            Event event = EVENTS.get(path[0]);
            if (event == null) {
                status = 404;
                answer = error("unknown event");
            } else if (method.equals("GET") && route.equals("/config")) {
                answer = event.config;
            } else if (method.equals("POST") && route.equals("/attendee/passhash")) {
                JsonObject login = GSON.fromJson(body, JsonObject.class);
                JsonObject attendee = attendee(event, "name", login.get("name").getAsString(), login.get("pass_hash").getAsString());
                if (attendee == null) {
                    status = 401;
                    answer = error("unauthorized");
                } else {
                    answer = ids(attendee);
                }
            } else if (method.equals("POST") && route.equals("/attendee")) {
                JsonObject register = GSON.fromJson(body, JsonObject.class);
                if (blank(register, "email") || blank(register, "pass_hash")) {
                    status = 422;
                    answer = error("e-mail and pass hash are required");
                } else {
                    JsonObject attendee = newAttendee(path[0], register.get("email").getAsString(), register.get("pass_hash").getAsString(), 0);
                    for (String field : new String[] { "phone", "info", "company_name", "job_title", "interests" }) {
                        if (register.has(field)) attendee.add(field, register.get(field));
                    }
                    answer = ids(attendee);
                }
            } else if (parts.length == 4 && parts[3].equals("lead")) {
                if (parts[1].equals("user") && attendee(event, "id", parts[2], null) == null
                        || parts[1].equals("team") && attendee(event, "team_id", parts[2], null) == null) {
                    status = 401;
                    answer = error("unauthorized");
                } else if (method.equals("POST") && parts[1].equals("user")) {
                    JsonArray stored = new JsonArray();
                    for (JsonElement lead : GSON.fromJson(body, JsonArray.class)) {
                        stored.add(putLead(path[0], lead.getAsJsonObject()));
                    }
                    answer = stored;
                } else if (method.equals("DELETE") && parts[1].equals("user")) {
                    int deleted = 0;
                    for (String id : query.getOrDefault("ids", new ArrayList<>())) {
                        if (event.leads.remove(Long.parseLong(id)) != null) {
                            deleted++;
                        }
                    }
                    JsonObject result = new JsonObject();
                    result.addProperty("deleted", deleted);
                    answer = result;
                } else if (method.equals("GET") && parts[1].equals("team")) {
                    long since = Long.parseLong(query.get("last_update").get(0));
                    JsonArray changed = new JsonArray();
                    for (JsonObject lead : event.leads.values()) {
                        if (lead.get("team").getAsString().equals(parts[2]) && lead.get("updated").getAsLong() >= since) {
                            changed.add(lead);
                        }
                    }
                    JsonObject result = new JsonObject();
                    result.addProperty("last_update", System.currentTimeMillis());
                    result.add("leads", changed);
                    answer = result;
                } else {
                    status = 404;
                    answer = error("no such route");
                }
            } else {
                status = 404;
                answer = error("no such route");
            }
        }

        byte[] bytes = GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static boolean blank(JsonObject object, String field) {
        return !object.has(field) || object.get(field).isJsonNull() || object.get(field).getAsString().isEmpty();
    }

    private static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        return error;
    }

    private static Map<String, List<String>> query(String rawQuery) {
        Map<String, List<String>> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] nameValue = pair.split("=", 2);
                String value = nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "";
                query.computeIfAbsent(nameValue[0], name -> new ArrayList<>()).add(value);
            }
        }
        return query;
    }
}
