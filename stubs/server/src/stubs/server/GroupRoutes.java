// Stand-in API server (stubs/server): the group, member, invite and avatar upload requests.
package stubs.server;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Groups and broadcast lists kept in memory under /device/{device}/group. Replies carry the group
 * as the requesting member sees it; its flags (mute, broadcast, followers, owner, admin) are sent
 * only when true. Owner and admins manage the group; only the owner hands ownership on or deletes.
 */
public class GroupRoutes implements Routes {

    public static final class Group {
        public final String id;
        public String name;
        public String avatarId;
        public String inviteToken;
        public boolean broadcast;
        public boolean followers;
        public String owner;
        /** Members by nick, each with its admin flag, in joining order. */
        public final Map<String, Boolean> members = new LinkedHashMap<>();
        public final Set<String> muted = new HashSet<>();
        /** When each member last cleared the group's history. */
        public final Map<String, Long> clearedAt = new HashMap<>();

        public Group(String id) {
            this.id = id;
        }

        boolean manages(String nick) {
            return nick.equals(owner) || Boolean.TRUE.equals(members.get(nick));
        }
    }

    public final Map<String, Group> groups = new ConcurrentHashMap<>();
    /** Uploaded images by file id. */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger();

    @Override
    public void register(final ApiServer server, Router router) {
        final Store store = server.store;
        router.post("/device/{device}/group", r -> create(store, store.device(r).nick, r.json()));
        router.get("/device/{device}/group/{group}", r -> {
            String nick = store.device(r).nick;
            return Reply.ok(view(member(r, nick), nick));
        });
        router.patch("/device/{device}/group/{group}", r -> update(store, r));
        router.delete("/device/{device}/group/{group}", r -> {
            String nick = store.device(r).nick;
            Group g = member(r, nick);
            if (!nick.equals(g.owner)) {
                throw new HttpError(403, "owner", "forbidden");
            }
            groups.remove(g.id);
            return Reply.ok(Json.obj("id", g.id));
        });
        router.post("/device/{device}/group/{group}/member", r -> {
            String nick = store.device(r).nick;
            Group g = manager(r, nick);
            addMembers(store, g, r.jsonArray());
            return Reply.ok(view(g, nick));
        });
        router.patch("/device/{device}/group/{group}/member/{nick}", r -> role(store, r));
        router.delete("/device/{device}/group/{group}/member/{nick}", r -> remove(store, r));
        router.delete("/device/{device}/group/{group}/message", r -> {
            String nick = store.device(r).nick;
            Group g = member(r, nick);
            long now = System.currentTimeMillis();
            synchronized (g) {
                g.clearedAt.put(nick, now);
            }
            return Reply.ok(Json.obj("id", g.id, "cleared_at", now));
        });
        router.post("/device/{device}/group/{group}/invite", r -> {
            Group g = manager(r, store.device(r).nick);
            synchronized (g) {
                if (g.inviteToken == null) {
                    g.inviteToken = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
                }
                return Reply.ok(Json.obj("id", g.id, "invite_token", g.inviteToken));
            }
        });
        router.delete("/device/{device}/group/{group}/invite", r -> {
            Group g = manager(r, store.device(r).nick);
            g.inviteToken = null;
            return Reply.ok(Json.obj("id", g.id));
        });
        router.post("/device/{device}/avatar", r -> {
            store.device(r);
            return Reply.ok(Json.obj("id", upload(r)));
        });
        router.post("/device/{device}/group/{group}/avatar", r -> {
            Group g = manager(r, store.device(r).nick);
            g.avatarId = upload(r);
            return Reply.ok(Json.obj("id", g.avatarId));
        });
        router.get("/avatar/{file}/{size}", r -> image(r.param("file")));
        router.get("/avatars/group/{group}/{size}", r -> {
            Group g = groups.get(r.param("group"));
            return image(g == null ? null : g.avatarId);
        });
    }

    private Reply create(Store store, String nick, Map<String, Object> body) {
        Object name = body.get("name");
        if (!(name instanceof String) || ((String) name).trim().isEmpty()) {
            throw new HttpError(400, "name", "missing");
        }
        Object avatar = body.get("avatar_id");
        if (avatar != null && !files.containsKey(String.valueOf(avatar))) {
            throw new HttpError(404, "avatar_id", "not found");
        }
        Group g = new Group("g" + ids.incrementAndGet());
        g.name = (String) name;
        g.avatarId = avatar == null ? null : String.valueOf(avatar);
        g.broadcast = Boolean.TRUE.equals(body.get("broadcast"));
        g.followers = g.broadcast && Boolean.TRUE.equals(body.get("followers"));
        g.owner = nick;
        g.members.put(nick, true);
        Object members = body.get("members");
        addMembers(store, g, members instanceof List ? (List<?>) members : new ArrayList<>());
        groups.put(g.id, g);
        return Reply.ok(view(g, nick));
    }

    /** Adds each {"nick": ...} entry that names an account; an unknown nick refuses them all. */
    private static void addMembers(Store store, Group g, List<?> entries) {
        List<String> nicks = new ArrayList<>();
        for (Object entry : entries) {
            Object nick = entry instanceof Map ? ((Map<?, ?>) entry).get("nick") : null;
            Store.Account account = store.byNick(nick == null ? null : String.valueOf(nick));
            if (account == null) {
                throw new HttpError(404, "nick", "not found");
            }
            nicks.add(account.nick);
        }
        synchronized (g) {
            for (String nick : nicks) {
                g.members.putIfAbsent(nick, false);
            }
        }
    }

    private Reply update(Store store, Request r) {
        String nick = store.device(r).nick;
        Group g = member(r, nick);
        Map<String, Object> body = r.json();
        synchronized (g) {
            if ((body.containsKey("name") || body.containsKey("members") || body.containsKey("followers")
                    || body.containsKey("avatar_id")) && !g.manages(nick)) {
                throw new HttpError(403, "role", "forbidden");
            }
            Object name = body.get("name");
            if (body.containsKey("name") && (!(name instanceof String) || ((String) name).trim().isEmpty())) {
                throw new HttpError(400, "name", "missing");
            }
            if (name != null) {
                g.name = (String) name;
            }
            if (body.get("members") instanceof List) {
                addMembers(store, g, (List<?>) body.get("members"));
            }
            if (body.containsKey("followers")) {
                g.followers = g.broadcast && Boolean.TRUE.equals(body.get("followers"));
            }
            if (body.containsKey("avatar_id")) {
                g.avatarId = body.get("avatar_id") == null ? null : String.valueOf(body.get("avatar_id"));
            }
            if (Boolean.TRUE.equals(body.get("mute"))) {
                g.muted.add(nick);
            } else if (body.containsKey("mute")) {
                g.muted.remove(nick);
            }
        }
        return Reply.ok(view(g, nick));
    }

    /** {"admin": bool} by a manager; {"owner": true} by the owner hands the group on. */
    private Reply role(Store store, Request r) {
        String nick = store.device(r).nick;
        Group g = manager(r, nick);
        String target = r.param("nick").toLowerCase();
        Map<String, Object> body = r.json();
        synchronized (g) {
            if (!g.members.containsKey(target)) {
                throw new HttpError(404, "nick", "not found");
            }
            if (Boolean.TRUE.equals(body.get("owner"))) {
                if (!nick.equals(g.owner)) {
                    throw new HttpError(403, "owner", "forbidden");
                }
                g.owner = target;
                g.members.put(target, true);
            } else if (body.containsKey("admin")) {
                if (target.equals(g.owner)) {
                    throw new HttpError(403, "owner", "forbidden");
                }
                g.members.put(target, Boolean.TRUE.equals(body.get("admin")));
            }
        }
        return Reply.ok(view(g, nick));
    }

    /** A member leaves, or a manager removes one; the owner hands the group on before leaving it. */
    private Reply remove(Store store, Request r) {
        String nick = store.device(r).nick;
        Group g = member(r, nick);
        String target = r.param("nick").toLowerCase();
        synchronized (g) {
            if (!g.members.containsKey(target)) {
                throw new HttpError(404, "nick", "not found");
            }
            if (target.equals(g.owner) || (!target.equals(nick) && !g.manages(nick))) {
                throw new HttpError(403, "owner", "forbidden");
            }
            g.members.remove(target);
            g.muted.remove(target);
        }
        return Reply.ok(Json.obj("id", g.id, "nick", target));
    }

    /** The request's group when nick is one of its members, else 404 id "not found". */
    private Group member(Request r, String nick) {
        Group g = groups.get(r.param("group"));
        if (g == null || !g.members.containsKey(nick)) {
            throw new HttpError(404, "id", "not found");
        }
        return g;
    }

    private Group manager(Request r, String nick) {
        Group g = member(r, nick);
        if (!g.manages(nick)) {
            throw new HttpError(403, "role", "forbidden");
        }
        return g;
    }

    /** Stores the image of a {"data": base64} body under a new file id. */
    private String upload(Request r) {
        Object data = r.json().get("data");
        byte[] image;
        try {
            image = Base64.getDecoder().decode(String.valueOf(data));
        } catch (IllegalArgumentException e) {
            image = new byte[0];
        }
        if (data == null || image.length == 0) {
            throw new HttpError(400, "data", "invalid");
        }
        String id = "f" + ids.incrementAndGet();
        files.put(id, image);
        return id;
    }

    private Reply image(String fileId) {
        byte[] image = fileId == null ? null : files.get(fileId);
        if (image == null) {
            return Reply.error(404, "file", "not found");
        }
        return new Reply(200, "image/jpeg", image);
    }

    /** The group as nick sees it. */
    static Map<String, Object> view(Group g, String nick) {
        synchronized (g) {
            Map<String, Object> v = Json.obj("id", g.id, "name", g.name, "member_count", g.members.size());
            if (g.avatarId != null) {
                v.put("avatar_id", g.avatarId);
            }
            if (g.muted.contains(nick)) {
                v.put("mute", true);
            }
            if (g.broadcast) {
                v.put("broadcast", true);
            }
            if (g.followers) {
                v.put("followers", true);
            }
            if (nick.equals(g.owner)) {
                v.put("owner", true);
            }
            if (g.manages(nick)) {
                v.put("admin", true);
                if (g.inviteToken != null) {
                    v.put("invite_token", g.inviteToken);
                }
            }
            List<Object> members = new ArrayList<>();
            for (Map.Entry<String, Boolean> m : g.members.entrySet()) {
                Map<String, Object> member = Json.obj("nick", m.getKey());
                if (m.getKey().equals(g.owner)) {
                    member.put("owner", true);
                }
                if (m.getValue()) {
                    member.put("admin", true);
                }
                members.add(member);
            }
            v.put("members", members);
            return v;
        }
    }
}
