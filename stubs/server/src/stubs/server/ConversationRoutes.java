// Stand-in API server (stubs/server): the conversation list's requests: the private messages held for each user, their removal, and the user's groups.
package stubs.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * GET /device/{device}/message[?since=t]: the messages sent to or by the device's user, oldest
 * first (with since, only those stamped after t); a message's status is 3 (server received) until
 * its recipient has fetched it, then 4 (client received). DELETE /device/{device}/message?with=nick: the
 * messages between the user and nick are removed. GET /device/{device}/group: the groups the user
 * is a member of, each as GroupRoutes shows it to the user.
 */
public class ConversationRoutes implements Routes {

    public static final class Message {
        public long id;
        public String sender;
        public String target;
        public String text;
        public int type;
        public long timestamp;
        /** The recipient has fetched it. */
        public boolean fetched;

        Map<String, Object> json() {
            return Json.obj("id", id, "sender", sender, "target", target, "text", text, "type", type,
                    "status", fetched ? 4 : 3, "timestamp", timestamp);
        }

        boolean between(String a, String b) {
            return (a.equals(sender) && b.equals(target)) || (b.equals(sender) && a.equals(target));
        }
    }

    public final List<Message> messages = new CopyOnWriteArrayList<>();
    private final AtomicLong ids = new AtomicLong(1000);

    /** Holds a text from one user to another, as the chat server does when it is sent. */
    public Message send(String sender, String target, String text) {
        Message m = new Message();
        m.id = ids.incrementAndGet();
        m.sender = sender.toLowerCase();
        m.target = target.toLowerCase();
        m.text = text;
        m.timestamp = System.currentTimeMillis();
        messages.add(m);
        return m;
    }

    @Override
    public void register(final ApiServer server, Router router) {
        router.get("/device/{device}/message", r -> {
            String nick = server.store.device(r).nick;
            long since = r.query("since") == null ? Long.MIN_VALUE : Long.parseLong(r.query("since"));
            List<Object> list = new ArrayList<>();
            for (Message m : messages) {
                if ((nick.equals(m.sender) || nick.equals(m.target)) && m.timestamp > since) {
                    list.add(m.json());
                    m.fetched |= nick.equals(m.target);
                }
            }
            return Reply.ok(list);
        });
        router.get("/device/{device}/group", r -> {
            String nick = server.store.device(r).nick;
            List<Object> list = new ArrayList<>();
            for (GroupRoutes.Group g : server.area(GroupRoutes.class).groups.values()) {
                synchronized (g) {
                    if (g.members.containsKey(nick)) {
                        list.add(GroupRoutes.view(g, nick));
                    }
                }
            }
            return Reply.ok(list);
        });
        router.delete("/device/{device}/message", r -> {
            String nick = server.store.device(r).nick;
            String with = r.query("with");
            if (with == null || with.isEmpty()) {
                throw new HttpError(400, "with", "missing");
            }
            int removed = 0;
            for (Message m : messages) {
                if (m.between(nick, with.toLowerCase()) && messages.remove(m)) {
                    removed++;
                }
            }
            return Reply.ok(Json.obj("with", with.toLowerCase(), "removed", removed));
        });
    }
}
