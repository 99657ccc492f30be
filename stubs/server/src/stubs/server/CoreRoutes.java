// Stand-in API server (stubs/server): the core requests, on users.
package stubs.server;

/**
 * GET /user/{nick}: the user's public profile, 404 when no account holds the nick (the nick is
 * free). GET /device/{device}/user/{nick}: a user's profile for a signed-in device.
 */
public class CoreRoutes implements Routes {

    @Override
    public void register(final ApiServer server, Router router) {
        router.get("/user/{nick}", r -> profile(server.store.byNick(r.param("nick"))));
        router.get("/device/{device}/user/{nick}", r -> {
            server.store.device(r);
            return profile(server.store.byNick(r.param("nick")));
        });
    }

    private static Reply profile(Store.Account account) {
        if (account == null) {
            throw new HttpError(404, "nick", "not found");
        }
        return Reply.ok(account.profile());
    }
}
