/*
 * Sends requests through the controller's client to a StubServer API and checks how the replies
 * reach a JsonResponseCallback. The callback records whichever of onSuccess or onError fires,
 * together with the thread it ran on, and counts down a single latch. await waits on that latch
 * and then asserts that the callback did not run on the main looper's thread. Each test signs in
 * as ana first, and the server is stopped after each test.
 */
package app.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.testing.PicassoReset;
import app.testing.StubServer;
import app.util.ServerEvent;
import stubs.server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class DeviceClientTest {

    @Rule
    public final PicassoReset picassoReset = new PicassoReset();
    private ApiServer server;
    private AppController controller;
    /**
     * It has a single count, so a test can wait for only one reply; JUnit builds a new test
     * instance, and so a new latch, for every test.
     */
    private final CountDownLatch done = new CountDownLatch(1);
    private Object success;
    private ApiResponse failure;
    private Object errors;
    private Thread thread;

    private final JsonResponseCallback callback = new JsonResponseCallback() {
        @Override
        public void onSuccess(Object response, ServerEvent.NotificationType type) {
            success = response;
            thread = Thread.currentThread();
            done.countDown();
        }

        @Override
        public void onError(ApiResponse response, Object e, ServerEvent.NotificationType type) {
            failure = response;
            errors = e;
            thread = Thread.currentThread();
            done.countDown();
        }
    };

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        controller = AppController.instance;
        StubServer.signIn(server, "ana", "Ana");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Fails after ten seconds without a reply. The thread check proves the reply is delivered on a
     * worker thread and not posted to the UI thread.
     */
    private void await() throws InterruptedException {
        assertTrue("no reply", done.await(10, TimeUnit.SECONDS));
        assertNotSame(Looper.getMainLooper().getThread(), thread);
    }

    @Test
    public void replyReachesOnSuccessOffTheUiThread() throws Exception {
        server.store.addAccount("device-bia", "pw", "bia", "Bia Souza");

        controller.client.requestUserInfo("Bia", callback);
        await();

        JSONObject body = ((JSONObject) success).getJSONObject("body");
        assertEquals("bia", body.getString("nick"));
        assertEquals("Bia Souza", body.getString("name"));
    }

    @Test
    public void errorReplyReachesOnErrorWithItsErrors() throws Exception {
        controller.client.requestUserInfo("nobody", callback);
        await();

        assertNull(success);
        assertEquals(404, failure.statusCode);
        // The errors value is a JSON array string, and its first entry names the field and the
        // cause.
        JSONObject error = new JSONArray((String) errors).getJSONObject(0);
        assertEquals("nick", error.getString("field"));
        assertEquals("not found", error.getString("cause"));
    }

    @Test
    public void staleTokenIsRefusedAndMissingSessionSendsNothing() throws Exception {
        // Overwriting the token makes the server reject the call with 401 and an expiry message.
        controller.client.token = "old";
        controller.client.requestUserInfo("ana", callback);
        await();
        assertEquals(401, failure.statusCode);
        assertTrue(((String) errors).contains("expired"));

        final boolean[] disconnected = {false};
        controller.addListener(new AuthBase() {
            @Override
            public void onDisconnected() {
                disconnected[0] = true;
            }
        });
        // With no token the request is never sent. onDisconnected is checked right after the call
        // returns, without await, and the callback is null because nothing is expected to answer.
        controller.client.token = null;
        controller.client.requestUserInfo("ana", null);
        assertTrue(disconnected[0]);
    }
}
