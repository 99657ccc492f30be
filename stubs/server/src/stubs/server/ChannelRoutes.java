// Stand-in API server (stubs/server): the channel requests (classes/rooms, categories, joins, channel messages).
package stubs.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * GET /device/{device}/rooms?page=N: the channels that hold the user, 50 a page.
 * GET /categories: the categories, each with the count of its channels ("all": every channel,
 * "more": the number of other categories).
 * POST /device/{device}/channel/{channel}/join: adds the user to the channel (made on first join).
 * GET|POST /device/{device}/channel/{channel}/messages: the channel's messages; a posted message
 * is kept with its id, its sender in "from" and "sent", and answered as kept.
 * GET /file/{id}: the bytes of a message's file (the content server's part).
 */
public class ChannelRoutes implements Routes {

    public static final int PAGE_SIZE = 50;

    public static final class Channel {
        public final String id;
        public String name;
        public String category;
        public final Set<String> members = new LinkedHashSet<>();
        public final List<Map<String, Object>> messages = new ArrayList<>();

        Channel(String id) {
            this.id = id;
        }
    }

    /** The categories as the server lists them: id, title, icon; in this order. */
    private static final String[][] CATEGORIES = {
            {"all", "Todas", "all"}, {"aulas", "Aulas", "aulas"}, {"esportes", "Esportes", "esportes"}, {"more", "Mais", "more"}};

    public final Map<String, Channel> channels = new LinkedHashMap<>();
    /** Message files by file_id. */
    public final Map<String, byte[]> files = new java.util.concurrent.ConcurrentHashMap<>();
    private long nextMessageId = 1;

    /** Makes (or finds) a channel with its name and category and puts the nicks in it. */
    public synchronized Channel addChannel(String id, String name, String category, String... nicks) {
        Channel c = channels.computeIfAbsent(id, Channel::new);
        c.name = name;
        c.category = category;
        for (String nick : nicks) {
            c.members.add(nick.toLowerCase());
        }
        return c;
    }

    @Override
    public void register(final ApiServer server, Router router) {
        router.get("/device/{device}/rooms", r -> rooms(server.store.device(r).nick, r.query("page")));
        router.get("/categories", r -> categories());
        router.get("/file/{id}", r -> {
            byte[] data = files.get(r.param("id"));
            if (data == null) {
                throw new HttpError(404, "file", "not found");
            }
            return new Reply(200, "application/octet-stream", data);
        });
        router.post("/device/{device}/channel/{channel}/join", r -> {
            String nick = server.store.device(r).nick;
            synchronized (this) {
                Channel c = channels.computeIfAbsent(r.param("channel"), Channel::new);
                c.members.add(nick);
                return Reply.ok(Json.obj("channel", c.id, "members", c.members.size()));
            }
        });
        router.get("/device/{device}/channel/{channel}/messages", r -> {
            server.store.device(r);
            synchronized (this) {
                return Reply.ok(new ArrayList<Object>(channel(r).messages));
            }
        });
        router.post("/device/{device}/channel/{channel}/messages", r -> {
            String nick = server.store.device(r).nick;
            Map<String, Object> message = r.json();
            if (!(message.get("text") instanceof String) || ((String) message.get("text")).isEmpty()) {
                throw new HttpError(400, "text", "missing");
            }
            synchronized (this) {
                Channel c = channel(r);
                message.put("id", nextMessageId++);
                message.put("from", nick);
                if (!(message.get("sent") instanceof Number)) {
                    message.put("sent", System.currentTimeMillis());
                }
                c.messages.add(message);
                return Reply.ok(message);
            }
        });
    }

    private Channel channel(Request r) {
        Channel c = channels.get(r.param("channel"));
        if (c == null) {
            throw new HttpError(404, "channel", "not found");
        }
        return c;
    }

    private synchronized Reply rooms(String nick, String pageText) {
        int page;
        try {
            page = pageText == null ? 0 : Integer.parseInt(pageText);
        } catch (NumberFormatException e) {
            throw new HttpError(400, "page", "invalid");
        }
        List<Object> mine = new ArrayList<>();
        for (Channel c : channels.values()) {
            if (c.members.contains(nick)) {
                mine.add(Json.obj("channel", c.id, "name", c.name));
            }
        }
        int from = Math.min(page * PAGE_SIZE, mine.size());
        int to = Math.min(from + PAGE_SIZE, mine.size());
        return Reply.ok(Json.obj("rooms", new ArrayList<>(mine.subList(from, to)), "page", page));
    }

    private synchronized Reply categories() {
        List<Object> list = new ArrayList<>();
        for (String[] cat : CATEGORIES) {
            int count = 0;
            if (cat[0].equals("more")) {
                count = CATEGORIES.length - 2;
            } else {
                for (Channel c : channels.values()) {
                    if (cat[0].equals("all") || cat[0].equals(c.category)) {
                        count++;
                    }
                }
            }
            list.add(Json.obj("id", cat[0], "title", cat[1], "icon", cat[2], "count", count));
        }
        return Reply.ok(Json.obj("categories", list));
    }
}
