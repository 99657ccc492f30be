// Stand-in API server (stubs/server): the account requests of the sign-up and sign-in screen.
package stubs.server;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * POST /account/register: gives an account (a new one when no login is sent) its nick and name.
 * POST /account/login: checks a login (or nick) and password. POST /account/google: signs a Google
 * mail in, opening an account without a nick for a new mail. GET /account/{device}/info: the
 * account's user info. Sign-ins answer the account with a new access token.
 */
public class AccountRoutes implements Routes {
    /** A nick as the server takes it: the app's nick with its suffix. */
    static final String NICK = "[A-Za-z_][A-Za-z0-9_-]{4,24}";

    /** User type of each Google account, by device id. */
    final Map<String, String> userTypes = new ConcurrentHashMap<>();

    @Override
    public void register(final ApiServer server, Router router) {
        router.post("/account/register", r -> {
            Map<String, Object> b = r.json();
            String nick = text(b, "nick");
            String name = text(b, "name");
            if (nick == null || !nick.matches(NICK)) {
                throw new HttpError(400, "nick", "invalid");
            }
            if (name == null || name.trim().isEmpty()) {
                throw new HttpError(400, "name", "invalid");
            }
            synchronized (server.store) {
                String login = text(b, "login");
                Store.Account account;
                if (login == null) {
                    account = null;
                } else {
                    account = checked(server.store.accounts.get(login), text(b, "password"));
                }
                Store.Account holder = server.store.byNick(nick);
                if (holder != null && holder != account) {
                    throw new HttpError(409, "nick", "duplicate");
                }
                if (account == null) {
                    account = server.store.addAccount("device-" + UUID.randomUUID(), secret(), nick, name);
                } else {
                    account.nick = nick.toLowerCase();
                    account.name = name;
                    account.token = UUID.randomUUID().toString();
                }
                if (text(b, "email") != null) {
                    account.email = text(b, "email");
                }
                return Reply.ok(signedIn(account));
            }
        });
        router.post("/account/login", r -> {
            Map<String, Object> b = r.json();
            String login = text(b, "login");
            Store.Account account = login == null ? null : server.store.accounts.get(login);
            if (account == null) {
                account = server.store.byNick(login);
            }
            checked(account, text(b, "password")).token = UUID.randomUUID().toString();
            return Reply.ok(signedIn(account));
        });
        router.post("/account/google", r -> {
            Map<String, Object> b = r.json();
            String email = text(b, "email");
            if (email == null || email.indexOf('@') < 1 || text(b, "id_token") == null) {
                throw new HttpError(401, "id_token", "invalid");
            }
            synchronized (server.store) {
                Store.Account account = server.store.accounts.get(email.toLowerCase());
                if (account == null) {
                    account = server.store.addAccount(email.toLowerCase(), secret(), null, text(b, "name"));
                    account.email = email;
                    account.verified = true;
                } else {
                    account.token = UUID.randomUUID().toString();
                }
                if (text(b, "type") != null) {
                    userTypes.put(account.deviceId, text(b, "type"));
                }
                return Reply.ok(signedIn(account));
            }
        });
        router.get("/account/{device}/info", r -> {
            Store.Account a = server.store.device(r);
            return Reply.ok(Json.obj("name", a.name == null ? "" : a.name, "email", a.email, "picture", a.picture,
                    "phone", a.phone, "channel", a.nick, "password", a.password, "verified", a.verified,
                    "type", userTypes.get(a.deviceId), "skip_sms", false));
        });
    }

    /** The account, when password is its password; else 401 "wrong credentials". */
    static Store.Account checked(Store.Account account, String password) {
        if (account == null || password == null || !password.equals(account.password)) {
            throw new HttpError(401, "password", "wrong credentials");
        }
        return account;
    }

    /** What a sign-in answers: the account's login, nick ("" before one is chosen), password and token. */
    static Map<String, Object> signedIn(Store.Account a) {
        return Json.obj("login", a.deviceId, "nick", a.nick == null ? "" : a.nick, "password", a.password,
                "name", a.name == null ? "" : a.name, "verified", a.verified, "token", a.token);
    }

    static String secret() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 16);
    }

    static String text(Map<String, Object> body, String key) {
        Object v = body.get(key);
        return v == null ? null : String.valueOf(v);
    }
}
