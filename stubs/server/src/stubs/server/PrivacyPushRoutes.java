// Stand-in API server (stubs/server): the privacy requests (block list, presence) and the push-token registrations.
package stubs.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * GET /device/{device}/block: the device's block list, [{"action", "friends"}]. POST
 * /device/{device}/block {"action", "friends"}: sets the entry of that action (friends true lets
 * friends through, false no one). DELETE /device/{device}/block/{action}: removes it (everyone may).
 * POST /device/{device}/presence {"online"}: whether the user appears online. POST
 * /device/{device}/push and /device/{device}/sns {"token"}: the device's push token for the app's
 * own messages and for the topic notifications.
 */
public class PrivacyPushRoutes implements Routes {

    static final List<String> ACTIONS = Arrays.asList("text", "video", "audio", "share", "group-add");

    /** Block entries by device id, then action (friends flag as the value). */
    public final Map<String, Map<String, Boolean>> blocks = new ConcurrentHashMap<>();
    public final Map<String, Boolean> online = new ConcurrentHashMap<>();
    public final Map<String, String> pushTokens = new ConcurrentHashMap<>();
    public final Map<String, String> snsTokens = new ConcurrentHashMap<>();

    @Override
    public void register(final ApiServer server, Router router) {
        router.get("/device/{device}/block", r -> Reply.ok(list(server.store.device(r).deviceId)));
        router.post("/device/{device}/block", r -> {
            String device = server.store.device(r).deviceId;
            Map<String, Object> body = r.json();
            String action = action(String.valueOf(body.get("action")));
            if (!(body.get("friends") instanceof Boolean)) {
                throw new HttpError(400, "friends", "invalid");
            }
            entries(device).put(action, (Boolean) body.get("friends"));
            return Reply.ok(list(device));
        });
        router.delete("/device/{device}/block/{action}", r -> {
            String device = server.store.device(r).deviceId;
            entries(device).remove(action(r.param("action")));
            return Reply.ok(list(device));
        });
        router.post("/device/{device}/presence", r -> {
            String device = server.store.device(r).deviceId;
            Object value = r.json().get("online");
            if (!(value instanceof Boolean)) {
                throw new HttpError(400, "online", "invalid");
            }
            online.put(device, (Boolean) value);
            return Reply.ok(Json.obj("online", value));
        });
        router.post("/device/{device}/push", r -> token(server.store.device(r).deviceId, r, pushTokens));
        router.post("/device/{device}/sns", r -> token(server.store.device(r).deviceId, r, snsTokens));
    }

    private static String action(String action) {
        if (!ACTIONS.contains(action)) {
            throw new HttpError(400, "action", "invalid");
        }
        return action;
    }

    private Map<String, Boolean> entries(String device) {
        return blocks.computeIfAbsent(device, d -> Collections.synchronizedMap(new LinkedHashMap<>()));
    }

    private List<Object> list(String device) {
        List<Object> list = new ArrayList<>();
        Map<String, Boolean> entries = entries(device);
        synchronized (entries) {
            for (Map.Entry<String, Boolean> e : entries.entrySet()) {
                list.add(Json.obj("action", e.getKey(), "friends", e.getValue()));
            }
        }
        return list;
    }

    private static Reply token(String device, Request r, Map<String, String> tokens) {
        Object token = r.json().get("token");
        if (!(token instanceof String) || ((String) token).isEmpty()) {
            throw new HttpError(400, "token", "invalid");
        }
        tokens.put(device, (String) token);
        return Reply.ok(Json.obj("token", token));
    }
}
