/*
 * Checks the class list, the category filter and the category bar against the stub server's
 * ChannelRoutes area. setUp signs in as ana and keeps the channel routes, so tests can add
 * channels and later inspect the members stored on the server. Tests cover list loading and paging
 * through RoomCache, the shortcut for a single class, the filter activity in choose mode and in
 * plain mode, and the ChannelsFragment bar's join and filter-open broadcast. Asynchronous results
 * are awaited with StubServer.waitFor, which polls a condition.
 */
package app.channel;

import static app.testing.StubServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.List;

import app.call.ui.ClassesListFragment;
import app.controller.AppController;
import app.data.ChatDatabase;
import app.testing.PicassoReset;
import app.testing.StubServer;
import stubs.server.ApiServer;
import stubs.server.ChannelRoutes;
import tv.ip.conectaai.R;
import tv.ip.my.activities.ChatRoomActivity;
import tv.ip.my.activities.MyChannelCategoryFilterActivity;
import tv.ip.my.activities.MyClassesListActivity;

@RunWith(RobolectricTestRunner.class)
public class ClassesAndCategoriesTest {
    @Rule
    public final PicassoReset picassoReset = new PicassoReset();
    private ApiServer server;
    private ChannelRoutes channels;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        StubServer.signIn(server, "ana", "Ana");
        // The route object whose channels map tests both fill and read back.
        channels = server.area(ChannelRoutes.class);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void classesListShowsTheServersRoomsAndATapOpensOne() throws Exception {
        // Of the three channels, only the first two include ana, so the list is expected to show
        // just those two.
        channels.addChannel("turma-a", "Turma A", "aulas", "ana");
        channels.addChannel("turma-b", "Turma B", "aulas", "ana", "bia");
        channels.addChannel("turma-c", "Turma C", "aulas", "bia");
        MyClassesListActivity activity = Robolectric.buildActivity(MyClassesListActivity.class).setup().get();
        assertFalse(activity.isFinishing());
        final ClassesListFragment fragment = activity.listFragment;
        // The wait covers both the count and the end of the refresh, since the rooms can arrive
        // before the spinner stops.
        waitFor(() -> fragment.classes.size() == 2 && !fragment.swipeRefreshLayout.isRefreshing());
        ListView list = fragment.listView;
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Turma A", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.txt_name)).getText().toString());
        assertEquals(View.GONE, fragment.emptyView.getVisibility());
        // Loading the full list marks the room cache as complete.
        assertEquals(Boolean.TRUE, ChatDatabase.getInstance().getBoolean("ROOM_CACHE_IS_COMPLETE"));

        // Position 1 is Turma B, since position 0 holds Turma A as asserted above.
        list.performItemClick(null, 1, 1);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatRoomActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("turma-b", started.getStringExtra(ChatRoomActivity.EXTRA_CHANNEL));
        // The room built from the started intent shows the channel's name in its toolbar.
        ChatRoomActivity room = Robolectric.buildActivity(ChatRoomActivity.class, started).setup().get();
        assertEquals("Turma B", ((Toolbar) room.findViewById(R.id.app_bar)).getTitle().toString());
    }

    @Test
    public void aSingleClassOpensItsRoom() throws Exception {
        // With exactly one cached room, the list activity opens that room at once and finishes
        // itself, without waiting for the server.
        AppController.instance.roomCache.saveRooms(0, new JSONArray("[{\"channel\":\"turma-a\",\"name\":\"Turma A\"}]"));
        MyClassesListActivity activity = Robolectric.buildActivity(MyClassesListActivity.class).setup().get();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatRoomActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("turma-a", started.getStringExtra("EXTRA_CHANNEL"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void twoFullCachedPagesAreFollowedByTheThirdPage() throws Exception {
        // Two full pages are cached. Since a full page can be followed by more, the fragment
        // fetches page index 2. With 100 rooms expected in total, each page holds 50.
        for (int page = 0; page < 2; page++) {
            JSONArray rooms = new JSONArray();
            for (int i = 0; i < RoomCache.PAGE_SIZE; i++) rooms.put(new JSONObject().put("channel", "turma-" + page + "-" + i));
            AppController.instance.roomCache.saveRooms(page, rooms);
        }
        final ClassesListFragment fragment = Robolectric.buildActivity(MyClassesListActivity.class).setup().get().listFragment;
        waitFor(() -> !fragment.swipeRefreshLayout.isRefreshing());
        // The server has no channels, so the third page adds nothing and the total stays at the
        // two cached pages.
        assertEquals(2, fragment.lastPage);
        assertEquals(100, fragment.classes.size());
    }

    private void loadCategories() throws Exception {
        // A one-element array gives the lambda a mutable flag that it can set from the callback.
        final boolean[] done = {false};
        AppController.instance.channelSync.fetchCategories(() -> done[0] = true);
        waitFor(() -> done[0]);
    }

    @Test
    public void choosingACategoryInTheFilterReturnsIt() throws Exception {
        loadCategories();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyChannelCategoryFilterActivity.class);
        // Choose mode starts from the current category, given in upper case.
        intent.putExtra("ACTION_CHOSE", true);
        intent.putExtra("CATEGORY", "AULAS");
        ActivityController<MyChannelCategoryFilterActivity> controller = Robolectric.buildActivity(MyChannelCategoryFilterActivity.class, intent).setup();
        MyChannelCategoryFilterActivity filter = controller.get();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < filter.categories.size(); i++) shown.add(filter.categories.get(i).id);
        assertEquals("[aulas, esportes]", shown.toString());
        // The confirm item stays hidden while the current category is picked, and appears only
        // once a different one is chosen.
        assertFalse(filter.optionsMenu.getItem(0).isVisible());

        filter.categoryList.performItemClick(null, 0, 0);
        assertFalse(filter.optionsMenu.getItem(0).isVisible());
        filter.categoryList.performItemClick(null, 1, 1);
        assertTrue(filter.optionsMenu.getItem(0).isVisible());
        filter.onOptionsItemSelected(new RoboMenuItem(R.id.menu_confirm));
        assertEquals(Activity.RESULT_OK, shadowOf(filter).getResultCode());
        assertEquals("esportes", shadowOf(filter).getResultIntent().getStringExtra("CATEGORY"));

        // Plain mode lists one more entry than choose mode; position 1 there is aulas. Confirming
        // stores the choice both in AppController and under last_category_key.
        MyChannelCategoryFilterActivity plain = Robolectric.buildActivity(MyChannelCategoryFilterActivity.class).setup().get();
        assertEquals(3, plain.categories.size());
        plain.categoryList.performItemClick(null, 1, 1);
        plain.onOptionsItemSelected(new RoboMenuItem(R.id.menu_confirm));
        assertEquals("aulas", AppController.instance.categoryId);
        assertEquals("aulas", ChatDatabase.getInstance().getString("last_category_key"));
    }

    @Test
    public void categoryBarTapSelectsAndJoinsAndMoreOpensTheFilter() throws Exception {
        // A bare FragmentActivity hosts the fragment on its own, inside the content view.
        ActivityController<FragmentActivity> hostController = Robolectric.buildActivity(FragmentActivity.class).setup();
        FragmentActivity host = hostController.get();
        final ChannelsFragment fragment = new ChannelsFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // The bar holds four items: aulas at position 1, esportes at 2, and at 3 the entry that
        // opens the filter.
        waitFor(() -> fragment.adapter.getItemCount() == 4);
        RecyclerView bar = (RecyclerView) fragment.getView();
        // RecyclerView only creates view holders during a layout pass, which is forced here so the
        // lookups below find them.
        layOut(bar);

        bar.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.category_button).performClick();
        assertEquals("aulas", AppController.instance.categoryId);
        // The tap also joins the channel on the server, which the test sees as ana in its member
        // list.
        waitFor(() -> channels.channels.containsKey("aulas") && channels.channels.get("aulas").members.contains("ana"));

        final boolean[] opened = {false};
        // Local broadcasts are delivered through the main looper, hence the idle after the tap.
        LocalBroadcastManager.getInstance(host).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                opened[0] = true;
            }
        }, new IntentFilter("OPEN_CHANNEL_CATEGORY_FILTER_ACTIVITY"));
        layOut(bar); // the join's reply may have redrawn the bar
        bar.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.category_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(opened[0]);
        // Opening the filter leaves the current category unchanged.
        assertEquals("aulas", AppController.instance.categoryId);

        AppController.instance.setCategory("esportes");
        // Pausing and resuming the host makes the bar show the new category, whose name is then
        // drawn in the accent color.
        hostController.pause().resume();
        layOut(bar);
        TextView esportes = bar.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.category_name);
        assertEquals(AppController.getColor(host, R.color.accentColor), esportes.getCurrentTextColor());
    }

    private static void layOut(RecyclerView bar) {
        // Exact specs give the bar a fixed 1000 by 100 size, whatever its parent.
        bar.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        bar.layout(0, 0, 1000, 100);
    }
}
