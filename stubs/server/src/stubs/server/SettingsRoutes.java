// Stand-in API server (stubs/server): the deployment's settings.
package stubs.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * GET /device/{device}/settings: the deployment's settings, each under the name of the app's
 * settings key (a text, a flag or a list); none at first.
 */
public class SettingsRoutes implements Routes {

    public final Map<String, Object> settings = new ConcurrentHashMap<>();

    @Override
    public void register(final ApiServer server, Router router) {
        router.get("/device/{device}/settings", r -> {
            server.store.device(r);
            return Reply.ok(settings);
        });
    }
}
