// Stand-in API server (stubs/server): the in-memory accounts every area's requests check.
package stubs.server;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registered accounts, each a device id (the account login) with its password, access token and
 * user profile. Areas keep their own data in their Routes classes.
 */
public final class Store {

    public static final class Account {
        public final String deviceId;
        public String password;
        public String token;
        public String nick;
        public String name;
        public String email;
        public String picture;
        public String phone;
        public boolean verified;

        Account(String deviceId) {
            this.deviceId = deviceId;
        }

        public Map<String, Object> profile() {
            return Json.obj("nick", nick, "name", name, "picture", picture, "verified", verified);
        }
    }

    /** Accounts by device id. */
    public final Map<String, Account> accounts = new ConcurrentHashMap<>();

    /** Adds (or replaces) an account and gives it a new access token. */
    public Account addAccount(String deviceId, String password, String nick, String name) {
        Account a = new Account(deviceId);
        a.password = password;
        a.nick = nick == null ? null : nick.toLowerCase();
        a.name = name;
        a.token = UUID.randomUUID().toString();
        accounts.put(deviceId, a);
        return a;
    }

    /** The account that holds nick, or null. */
    public Account byNick(String nick) {
        if (nick == null) {
            return null;
        }
        for (Account a : accounts.values()) {
            if (nick.equalsIgnoreCase(a.nick)) {
                return a;
            }
        }
        return null;
    }

    /**
     * The account of the request's {device} segment, checked against the request's token: an
     * unknown device is 404 device_id "not found", a wrong token 401 token "expired".
     */
    public Account device(Request request) {
        Account a = accounts.get(request.param("device"));
        if (a == null) {
            throw new HttpError(404, "device_id", "not found");
        }
        if (a.token == null || !a.token.equals(request.bearer())) {
            throw new HttpError(401, "token", "expired");
        }
        return a;
    }
}
