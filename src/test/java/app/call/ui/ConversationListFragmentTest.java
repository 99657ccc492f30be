/*
 * Robolectric tests of the conversation list on the main screen against a stub API server. Each
 * test sets up data through the server's route areas or as another user over HTTP. It then
 * triggers the fragment's pull-to-refresh and polls until the adapter and local database reflect
 * the result. Context-menu actions are driven by building the menu and confirming its dialog. The
 * last test runs the adapter's filter on its own thread while the list reloads.
 */
package app.call.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.internal.view.menu.ContextMenuBuilder;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import app.controller.AppController;
import app.controller.RequestSigner;
import app.data.ChatDatabase;
import app.model.Conversation;
import app.testing.PicassoReset;
import app.testing.StubServer;
import app.util.Tab;
import stubs.server.ApiServer;
import stubs.server.GroupRoutes;
import stubs.server.RelationRoutes;
import stubs.server.Store;
import stubs.server.ConversationRoutes;
import tv.ip.conectaai.R;
import tv.ip.my.activities.MyMainActivity;

@RunWith(RobolectricTestRunner.class)
public class ConversationListFragmentTest {
    @Rule
    public final PicassoReset picassoReset = new PicassoReset();
    private ApiServer server;
    private ConversationRoutes messages;
    private MyMainActivity activity;
    private ConversationListFragment fragment;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        messages = server.area(ConversationRoutes.class);
        // ana follows bruna and carla, so they are known people for the search test.
        server.area(RelationRoutes.class).follow("ana", "bruna");
        server.area(RelationRoutes.class).follow("ana", "carla");
        StubServer.signIn(server, "ana", "Ana");
        // The tab is chosen before the activity is built, so fragment_container holds the
        // conversation list.
        AppController.instance.settings.lastTab = Tab.CONVERSATIONS;
        activity = Robolectric.buildActivity(MyMainActivity.class).setup().get();
        fragment = (ConversationListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @After
    public void tearDown() {
        // Stopping the server after each test frees it for the next one.
        server.stop();
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Each round advances 100 ms of main-looper time and sleeps 20 ms of real time so
        // background threads can finish. Conditions are polled for up to 10 seconds.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.call()) return;
        }
        // Timing out fails the test instead of hanging it.
        throw new AssertionError("timed out");
    }

    private void refresh() throws Exception {
        // The refresh listener is a private field of SwipeRefreshLayout. Calling onRefresh on it
        // starts the same reload as a pull gesture, without needing a touch sequence.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(fragment.swipeRefresh)).onRefresh();
    }

    private View row(int position) {
        // A null convertView makes the adapter inflate and bind a fresh row, showing what would be
        // drawn at that position.
        return fragment.adapter.getView(position, null, fragment.listView);
    }

    private String text(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    /** Long-presses a row and confirms the context menu entry that starts with title, if offered. */
    private boolean contextAction(int position, String title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // The position doubles as the row id in the menu info.
        fragment.onCreateContextMenu(menu, fragment.listView, new AdapterView.AdapterContextMenuInfo(null, position, position));
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().toString().startsWith(title)) {
                // Matching by prefix lets callers pass just the start of the entry title.
                menu.performItemAction(item, 0);
                // The action opens a confirmation dialog; pressing its positive button carries the
                // action out.
                AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                return true;
            }
        }
        // False when no entry starts with title, which tests use to show an action is not offered.
        return false;
    }

    private void allowLeavingGroups() {
        // The stored flag alone is not enough; loadSettings makes the in-memory settings pick it
        // up.
        ChatDatabase.instance.setBoolean("GLOBAL_DB_DISABLE_LEAVE_GROUP_KEY", false);
        AppController.instance.settings.loadSettings();
    }

    @Test
    public void conversationOnTheServerShowsAfterPullToRefresh() throws Exception {
        messages.send("bia", "ana", "Oi, Ana!");
        // A message on the server does not appear until the list is refreshed.
        assertEquals(0, fragment.adapter.getCount());

        refresh();
        waitFor(() -> fragment.adapter.getCount() == 1);

        assertEquals("bia", text(0, R.id.listText));
        assertEquals("Oi, Ana!", text(0, R.id.listSubText));
        // The badge counts unread messages, one here.
        assertEquals("1", text(0, R.id.txt_badge));
        assertEquals(View.GONE, fragment.emptyView.getVisibility());
    }

    @Test
    public void searchFindsConversationAndFollowedPersonWhoOpensNewChat() throws Exception {
        messages.send("bia", "ana", "Oi, Ana!");
        ChatDatabase.instance.addUser("bernardo", false);
        refresh();
        // Waiting for carla in the local users means the follow list has synced along with the
        // conversations.
        waitFor(() -> fragment.adapter.getCount() == 1 && ChatDatabase.instance.findUser("carla") != null);

        // Action 1 on this local broadcast opens the search bar.
        Intent open = new Intent("SEARCH_BAR_ACTIONS").putExtra("EXTRA_ACTION", 1);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(open);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.searchBar.getVisibility());
        activity.searchText.setText("B");
        // "B" matches the conversation with bia and the followed person bruna, giving two rows.
        waitFor(() -> fragment.adapter.getCount() == 2);

        Conversation chat = (Conversation) fragment.adapter.getItem(0);
        Conversation person = (Conversation) fragment.adapter.getItem(1);
        assertEquals("bia", chat.target);
        assertEquals(Conversation.Type.USER, person.type);
        assertEquals("bruna", person.target);
        // Both kinds of result carry a section header while searching.
        assertTrue(chat.showHeader && person.showHeader);
        // Pull-to-refresh is disabled while a search is shown.
        assertFalse(fragment.swipeRefresh.isEnabled());

        shadowOf(fragment.listView).performItemClick(1);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("bruna", started.getStringExtra("EXTRA_TARGET_USER"));
        // Tapping the person row opens a one-to-one chat with bruna, not a group.
        assertFalse(started.getBooleanExtra("EXTRA_IS_GROUP", true));

        activity.onBackPressed();
        // Back closes the search, restoring the single conversation and re-enabling refresh.
        waitFor(() -> fragment.adapter.getCount() == 1);
        assertTrue(fragment.swipeRefresh.isEnabled());
    }

    @Test
    public void deletingConversationClearsItOnTheServerToo() throws Exception {
        messages.send("bia", "ana", "Oi, Ana!");
        messages.send("ana", "bia", "Oi!");
        messages.send("carla", "ana", "Olá");
        refresh();
        waitFor(() -> fragment.adapter.getCount() == 2);
        // Row order is not fixed, so bia's index is found from the first row's target.
        int bia = "bia".equals(((Conversation) fragment.adapter.getItem(0)).target) ? 0 : 1;

        assertTrue(contextAction(bia, "Apagar"));

        // Deleting removes both directions of ana's messages with bia from the server, leaving
        // only carla's.
        waitFor(() -> messages.messages.size() == 1 && fragment.adapter.getCount() == 1);
        assertEquals("carla", messages.messages.get(0).sender);
        assertEquals("carla", ((Conversation) fragment.adapter.getItem(0)).target);
        // A later refresh must not bring the deleted conversation back.
        refresh();
        waitFor(() -> fragment.adapter.getCount() == 1);
    }

    /** The server's reply to a request another user's app makes on path (a GET when body is null). */
    private String asUser(String nick, String path, String body) throws Exception {
        Store.Account account = server.store.byNick(nick);
        // Requests go to the user's device path with that account's bearer token, as the app would
        // send them.
        Request.Builder request = new Request.Builder().url(server.url() + "/device/" + account.deviceId + path)
                .header("Authorization", "Bearer " + account.token);
        // A body turns the request into a JSON POST; without one it stays a GET.
        if (body != null) request.post(RequestBody.create(RequestSigner.jsonType(), body));
        // try-with-resources closes the response after the body is read.
        try (Response reply = new OkHttpClient().newCall(request.build()).execute()) {
            return reply.body().string();
        }
    }

    /** A group made on the server by owner with the members, fetched into the app's list. */
    private String groupOnServer(String owner, String... members) throws Exception {
        StringBuilder list = new StringBuilder();
        // Builds the member array, for example "ana","bia" becomes {"nick":"ana"},{"nick":"bia"},
        // with a comma before every entry but the first.
        for (String m : members) list.append(list.length() > 0 ? "," : "").append("{\"nick\":\"").append(m).append("\"}");
        // The new group's id is read from body.id of the server's reply.
        String id = new JSONObject(asUser(owner, "/group", "{\"name\":\"Turma\",\"members\":[" + list + "]}")).getJSONObject("body").getString("id");
        refresh();
        // The owner counts as a member, so one member named gives two stored members.
        waitFor(() -> fragment.adapter.getCount() == 1 && ChatDatabase.instance.getGroupMembers(id).size() == members.length + 1);
        return id;
    }

    @Test
    public void sentMessagesShowWhetherTheRecipientHasFetchedThem() throws Exception {
        // bia needs an account of her own to fetch messages as herself.
        server.store.addAccount("device-bia", "pw", "bia", "Bia");
        messages.send("ana", "bia", "Oi!");
        messages.send("ana", "carla", "Olá");
        // The GET on /message as bia fetches her messages, which marks ana's message to her as
        // received by the client.
        asUser("bia", "/message", null);
        refresh();
        waitFor(() -> fragment.adapter.getCount() == 2);
        int bia = "bia".equals(((Conversation) fragment.adapter.getItem(0)).target) ? 0 : 1;
        assertEquals(View.VISIBLE, row(bia).findViewById(R.id.icon_status_cli_rcv).getVisibility());
        // carla never fetched, so her row only shows the server-received icon; 1 - bia picks the
        // other of the two rows.
        assertEquals(View.VISIBLE, row(1 - bia).findViewById(R.id.icon_status_srv_rcv).getVisibility());
    }

    @Test
    public void mutedGroupWithoutMessagesShowsTheMutedIconAndNoSender() throws Exception {
        server.store.addAccount("device-bia", "pw", "bia", "Bia");
        String id = groupOnServer("bia", "ana");
        // The mute is set on the server's group object directly, and the refresh carries it to the
        // app.
        serverGroup(id).muted.add("ana");
        refresh();
        waitFor(() -> ((Conversation) fragment.adapter.getItem(0)).muted);
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.icon_muted).getVisibility());
        // With no messages the row has no sender text.
        assertEquals("", text(0, R.id.listSubText));
    }

    private GroupRoutes.Group serverGroup(String id) {
        return server.area(GroupRoutes.class).groups.get(id);
    }

    @Test
    public void broadcastRowOpensItsData() throws Exception {
        server.store.addAccount("device-bia", "pw", "bia", "Bia");
        String id = groupOnServer("ana", "bia");
        serverGroup(id).broadcast = true;
        // Dropping the local conversation makes the next refresh rebuild it with the broadcast
        // flag from the server.
        ChatDatabase.instance.deleteConversation(id);
        refresh();
        waitFor(() -> fragment.adapter.getCount() == 1 && ((Conversation) fragment.adapter.getItem(0)).isBroadcast);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        fragment.onCreateContextMenu(menu, fragment.listView, new AdapterView.AdapterContextMenuInfo(null, 0, 0));
        // The first menu entry of a broadcast row opens its data.
        menu.performItemAction(menu.getItem(0), 0);

        Intent data = shadowOf(activity).getNextStartedActivity();
        assertEquals("tv.ip.my.activities.MyGroupProfileActivity", data.getComponent().getClassName());
        assertEquals(id, data.getStringExtra("EXTRA_TARGET_GROUP"));
        assertTrue(data.getBooleanExtra("EXTRA_IS_BROADCAST", false));
    }

    @Test
    public void memberLeavesGroupAndItIsMarkedGone() throws Exception {
        server.store.addAccount("device-bia", "pw", "bia", "Bia");
        String id = groupOnServer("bia", "ana");
        assertEquals("Turma", text(0, R.id.listText));
        // The leave entry is not offered until leaving groups is allowed.
        assertFalse(contextAction(0, "Sair do grupo"));
        allowLeavingGroups();

        assertTrue(contextAction(0, "Sair do grupo"));

        // After leaving, the group stays in the local database but is marked inactive.
        waitFor(() -> ChatDatabase.instance.getGroup(id).inactive);
        assertFalse(serverGroup(id).members.containsKey("ana"));
        assertTrue(serverGroup(id).members.containsKey("bia"));
        // An inactive group can still be deleted, which empties the list.
        assertTrue(contextAction(0, "Apagar"));
        waitFor(() -> fragment.adapter.getCount() == 0);
    }

    @Test
    public void ownerLeavingHandsTheGroupOnOrDeletesItWhenAlone() throws Exception {
        server.store.addAccount("device-bia", "pw", "bia", "Bia");
        allowLeavingGroups();
        String shared = groupOnServer("ana", "bia");
        assertTrue(contextAction(0, "Sair do grupo"));
        waitFor(() -> !serverGroup(shared).members.containsKey("ana"));
        // When the owner leaves a group with other members, ownership passes to one of them.
        assertEquals("bia", serverGroup(shared).owner);

        // Clearing the first group keeps the one-row checks below about the second group.
        ChatDatabase.instance.deleteConversation(shared);
        String alone = groupOnServer("ana");
        assertTrue(contextAction(0, "Sair do grupo"));
        // The owner leaving a group with no other members deletes it on the server, and the row's
        // last message reports the removal.
        waitFor(() -> ChatDatabase.instance.getGroup(alone).inactive && fragment.adapter.getCount() == 1
                && "Você removeu o grupo".equals(((Conversation) fragment.adapter.getItem(0)).lastMessage));
        assertNull(serverGroup(alone));
    }

    @Test
    public void aReloadWhileTheSearchRunsOnItsThreadLeavesItsSnapshotWhole() throws Exception {
        messages.send("bia", "ana", "Oi, Ana!");
        refresh();
        waitFor(() -> fragment.adapter.getCount() == 1);
        CountDownLatch reached = new CountDownLatch(1);
        CountDownLatch go = new CountDownLatch(1);
        // This conversation blocks inside getDisplayName until released, holding the filter at a
        // known point mid-search.
        Conversation slow = new Conversation() {
            @Override
            public String getDisplayName() {
                reached.countDown();
                try { go.await(); } catch (InterruptedException e) { throw new RuntimeException(e); }
                return super.getDisplayName();
            }
        };
        slow.target = "bruno";
        // Placed first, so the filter reaches it at the start of its pass.
        fragment.allConversations.add(0, slow);
        // Robolectric's Filter searches on the calling thread; Android searches on a thread of its own
        Method perform = fragment.adapter.filter.getClass().getDeclaredMethod("performFiltering", CharSequence.class);
        perform.setAccessible(true);
        // performFiltering is called through reflection on a separate thread, as Android's filter
        // would run it.
        FutureTask<Object> search = new FutureTask<>(() -> perform.invoke(fragment.adapter.filter, "b"));
        new Thread(search).start();
        // The search is now paused inside the list it is filtering.
        assertTrue(reached.await(5, TimeUnit.SECONDS));
        // The reload runs on the main thread while the search is still paused.
        fragment.loadConversations();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        go.countDown();
        // The search must still finish with a result after the list was reloaded under it.
        assertNotNull(search.get(5, TimeUnit.SECONDS));
    }
}
