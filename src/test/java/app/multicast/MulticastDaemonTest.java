/*
 * Exercises MulticastDaemon's static state against a local MulticastPeer, reached over a socket at
 * the host and port stored in ChatDatabase. Registering a group queues text commands in
 * pendingCommands and records the group in multicastList. Advancing the main looper lets the
 * daemon send those commands, and the peer's replies empty the queue and set acknowledged and
 * appOk. Because the daemon keeps all of this in static fields, setUp resets them and rebuilds the
 * database before every test, and the peer is closed after it.
 */
package app.multicast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.data.ChatDatabase;
import app.testing.Await;
import app.testing.PicassoReset;
import stubs.peer.MulticastPeer;

@RunWith(RobolectricTestRunner.class)
public class MulticastDaemonTest {

    @Rule
    public final PicassoReset picassoReset = new PicassoReset();

    private MulticastPeer peer;

    @Before
    public void setUp() throws IOException {
        // Nulling the instance before init forces a new database, so keys written by an earlier
        // test cannot leak into this one.
        ChatDatabase.instance = null;
        ChatDatabase.init(RuntimeEnvironment.getApplication());
        MulticastDaemon.pendingCommands.clear();
        MulticastDaemon.multicastList.clear();
        MulticastDaemon.appOk = false;
        MulticastDaemon.appRequested = false;
        // Marked ready so that registrations queue commands at once; the last two tests clear it
        // to check the other path.
        MulticastDaemon.appReady = true;
        // Port 0 lets the system choose a free port, which is then stored for the daemon to
        // connect to.
        peer = new MulticastPeer(0).start();
        ChatDatabase.instance.setString("multicast_peer_host_key", "127.0.0.1");
        ChatDatabase.instance.setInt("multicast_peer_port_key", peer.getPort());
    }

    @After
    public void tearDown() throws IOException {
        peer.close();
    }

    @Test
    public void registrationReachesThePeerAndItsOkAcknowledgesIt() throws Exception {
        MulticastDaemon.registerMulticast("239.1.1.7", 5000, MulticastDaemon.ServiceType.MEDIA);
        // The second identical call adds nothing. The queue holds one app command, carrying the id
        // and a trailing 1, then one multicast command, and the list keeps a single entry.
        MulticastDaemon.registerMulticast("239.1.1.7", 5000, MulticastDaemon.ServiceType.MEDIA);
        assertEquals(Arrays.asList("app " + AppId.get(false) + " 1", "multicast 239.1.1.7 5000"),
                Arrays.asList(MulticastDaemon.pendingCommands.toArray()));

        // Half a second of looper time lets the daemon's delayed send run; Await.onMain then waits
        // until the replies have emptied the queue.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Await.onMain(() -> MulticastDaemon.pendingCommands.isEmpty());

        assertEquals(1, MulticastDaemon.multicastList.size());
        assertTrue(MulticastDaemon.multicastList.get(0).acknowledged);
        assertTrue(MulticastDaemon.appOk);
        assertTrue(peer.groups.contains("239.1.1.7 5000"));
        assertTrue(peer.apps.contains(AppId.get(false)));
        // targetAddress ends up as the host read from multicast_peer_host_key.
        assertEquals("127.0.0.1", MulticastDaemon.targetAddress);
    }

    @Test
    public void anAppCommandThePeerRefusesIsSentAgainWithTheNextRegistration() throws Exception {
        ChatDatabase.instance.setString("app_id_key", ""); // the peer answers "error" to an app command without an id
        MulticastDaemon.registerMulticast("239.1.1.10", 5006, MulticastDaemon.ServiceType.MEDIA);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Await.onMain(() -> MulticastDaemon.pendingCommands.isEmpty());
        // The refused app command leaves appOk false even though the queue has emptied.
        assertFalse(MulticastDaemon.appOk);

        ChatDatabase.instance.setString("app_id_key", "device-1");
        // Registering the same group again sends the app command once more, now with an id, and
        // this time the peer accepts it.
        MulticastDaemon.registerMulticast("239.1.1.10", 5006, MulticastDaemon.ServiceType.MEDIA);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Await.onMain(() -> MulticastDaemon.pendingCommands.isEmpty());
        assertTrue(MulticastDaemon.appOk);
        assertTrue(peer.apps.contains("device-1"));
    }

    @Test
    public void aPeerThatDoesNotAnswerLeavesTheCommandsQueued() throws Exception {
        // A backlog of one on the loopback address. The accepting thread reads a single byte and
        // never writes, so the daemon gets no reply.
        final ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        final CountDownLatch closed = new CountDownLatch(1);
        new Thread(() -> {
            try (Socket socket = silent.accept()) {
                socket.getInputStream().read();
            } catch (IOException ignored) {
            }
            closed.countDown();
        }).start();
        ChatDatabase.instance.setInt("multicast_peer_port_key", silent.getLocalPort());

        MulticastDaemon.registerMulticast("239.1.1.8", 5002, MulticastDaemon.ServiceType.MEDIA);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // closed fires once that read returns and the socket is closed. The short sleep and the
        // extra idle let any callback the daemon posted run before the checks.
        assertTrue(closed.await(5, TimeUnit.SECONDS));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        silent.close();

        // With no reply nothing is removed: the multicast command stays queued and the group stays
        // unacknowledged.
        assertTrue(MulticastDaemon.pendingCommands.contains("multicast 239.1.1.8 5002"));
        assertFalse(MulticastDaemon.multicastList.get(0).acknowledged);
        assertFalse(MulticastDaemon.appOk);
    }

    @Test
    public void nothingIsQueuedBeforeTheAppIsReady() {
        MulticastDaemon.appReady = false;
        // While not ready, the group is still listed, but no command is queued, so nothing can be
        // sent yet.
        MulticastDaemon.registerMulticast("239.1.1.9", 5004, MulticastDaemon.ServiceType.MEDIA);
        assertEquals(1, MulticastDaemon.multicastList.size());
        assertTrue(MulticastDaemon.pendingCommands.isEmpty());
    }

    @Test
    public void theProbeMarksTheAppReadyWhenThePeerAnswers() throws Exception {
        MulticastDaemon.appReady = false;
        // appReady turns true only after the peer answers the probe, so the test waits for it on
        // the main looper.
        MulticastDaemon.startProbe(new ToastResultListener(RuntimeEnvironment.getApplication()), "status");
        Await.onMain(() -> MulticastDaemon.appReady);
        assertTrue(MulticastDaemon.appReady);
    }
}
