// Stand-in API server (stubs/server): the users' relations (who follows whom, who is blocked, who are friends).
package stubs.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * GET /device/{device}/relations: the users related to the device's account, each with its nick,
 * name and flags: follower (follows the account), following (the account follows them), blocked
 * (the account blocked them), friend.
 */
public class RelationRoutes implements Routes {

    /** By nick: the nicks that user follows, blocked, and the user's friends. */
    public final Map<String, Set<String>> follows = new ConcurrentHashMap<>();
    public final Map<String, Set<String>> blocks = new ConcurrentHashMap<>();
    public final Map<String, Set<String>> friends = new ConcurrentHashMap<>();

    public void follow(String nick, String followed) {
        add(follows, nick, followed);
    }

    public void block(String nick, String blocked) {
        add(blocks, nick, blocked);
    }

    /** Friends both ways. */
    public void befriend(String nick, String other) {
        add(friends, nick, other);
        add(friends, other, nick);
    }

    private static void add(Map<String, Set<String>> relation, String nick, String other) {
        relation.computeIfAbsent(nick.toLowerCase(), k -> ConcurrentHashMap.newKeySet()).add(other.toLowerCase());
    }

    private static boolean has(Map<String, Set<String>> relation, String nick, String other) {
        return relation.getOrDefault(nick, Set.of()).contains(other);
    }

    @Override
    public void register(final ApiServer server, Router router) {
        router.get("/device/{device}/relations", r -> {
            String me = server.store.device(r).nick;
            Set<String> nicks = new TreeSet<>();
            for (Map<String, Set<String>> relation : List.of(follows, blocks, friends)) {
                nicks.addAll(relation.getOrDefault(me, Set.of()));
            }
            for (Map.Entry<String, Set<String>> e : follows.entrySet()) {
                if (e.getValue().contains(me)) {
                    nicks.add(e.getKey());
                }
            }
            List<Object> users = new ArrayList<>();
            for (String nick : nicks) {
                Store.Account account = server.store.byNick(nick);
                users.add(Json.obj("nick", nick, "name", account == null ? null : account.name,
                        "follower", has(follows, nick, me), "following", has(follows, me, nick),
                        "blocked", has(blocks, me, nick), "friend", has(friends, me, nick)));
            }
            return Reply.ok(users);
        });
    }
}
