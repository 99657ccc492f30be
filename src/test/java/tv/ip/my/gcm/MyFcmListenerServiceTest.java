/*
 * Robolectric tests for the push token service. deliver starts MyFcmListenerService with a
 * new-token intent, and the stub server's PrivacyPushRoutes record the push and SNS tokens each
 * device uploads. The tests check that a token received before sign-in is sent once ana signs in.
 * They also check that a token received while signed in reaches both routes and both cached
 * settings, and that a refused upload leaves the previous token in place.
 */
package tv.ip.my.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.controller.AppController;
import app.data.ChatDatabase;
import app.testing.Await;
import app.testing.PicassoReset;
import app.testing.StubServer;
import stubs.server.ApiServer;
import stubs.server.PrivacyPushRoutes;
import stubs.server.Store;

@RunWith(RobolectricTestRunner.class)
public class MyFcmListenerServiceTest {

    @Rule
    public final PicassoReset picassoReset = new PicassoReset();

    private ApiServer server;
    private Store.Account account;
    private PrivacyPushRoutes routes;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        routes = server.area(PrivacyPushRoutes.class);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void deliver(String token) {
        Intent intent = new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", token);
        // Builds the service with the token intent, creates it and runs one start command with id
        // 1.
        Robolectric.buildService(MyFcmListenerService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void aTokenFromBeforeSignInReachesTheServerAfterIt() throws Exception {
        deliver("token-0");
        account = StubServer.signIn(server, "ana_push", "Ana");
        Await.onMain(() -> "token-0".equals(routes.pushTokens.get(account.deviceId)));
    }

    @Test
    public void aNewTokenReachesTheServerAndIsStoredInTheSettings() throws Exception {
        account = StubServer.signIn(server, "ana_push", "Ana");
        deliver("token-1");
        // Waits for both cached keys before checking the server routes and the controller
        // settings.
        Await.onMain(() -> "token-1".equals(ChatDatabase.instance.getString("push_token_key"))
                && "token-1".equals(ChatDatabase.instance.getString("sns_push_token_key")));

        assertEquals("token-1", routes.pushTokens.get(account.deviceId));
        assertEquals("token-1", routes.snsTokens.get(account.deviceId));
        assertEquals("token-1", AppController.instance.settings.pushToken);
    }

    @Test
    public void aRefusedTokenLeavesTheStoredOne() throws Exception {
        StubServer.signIn(server, "ana_push", "Ana");
        AppController.instance.settings.setPushToken("old");
        // Sets the client's token to "expired" before the new token arrives; the test expects that
        // upload to be refused.
        AppController.instance.client.token = "expired";
        deliver("token-2");
        // A fixed wait, because a refusal leaves nothing to poll for.
        Thread.sleep(1000);

        assertEquals("old", AppController.instance.settings.pushToken);
        assertTrue(routes.pushTokens.isEmpty());
    }
}
