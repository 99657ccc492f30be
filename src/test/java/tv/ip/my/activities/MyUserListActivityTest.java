/*
 * Robolectric tests for the user list screen in picker, single-choice, search and plain list
 * modes, against a stub server. setUp registers caio, bia and duda with display names ending in
 * Lima. It has ana follow all three, bia follow ana, ana block duda and caio befriend ana, then
 * signs ana in, so each list type has known content. Tests wait for the adapter to fill, tap row
 * buttons and list items, and read the result intent and dialog text.
 */
package tv.ip.my.activities;

import static app.testing.StubServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.data.ChatDatabase;
import app.testing.PicassoReset;
import app.testing.StubServer;
import stubs.server.ApiServer;
import stubs.server.RelationRoutes;
import tv.ip.conectaai.R;

@RunWith(RobolectricTestRunner.class)
public class MyUserListActivityTest {
    @Rule
    public final PicassoReset picassoReset = new PicassoReset();
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        RelationRoutes relations = server.area(RelationRoutes.class);
        for (String nick : new String[]{"caio", "bia", "duda"}) {
            // The display name is the capitalised nick plus a surname, so bia becomes Bia Lima.
            server.store.addAccount("device-" + nick, "pw", nick, Character.toUpperCase(nick.charAt(0)) + nick.substring(1) + " Lima");
            relations.follow("ana", nick);
        }
        relations.follow("bia", "ana");
        relations.block("ana", "duda");
        relations.befriend("caio", "ana");
        StubServer.signIn(server, "ana", "Ana");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static View row(MyUserListActivity a, int position) {
        return a.adapter.getView(position, null, a.listView);
    }

    /**
     * Message text of the screen's current dialog.
     */
    private static String dialogText(MyUserListActivity a) {
        return ((TextView) a.dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void pickerReturnsTheChosenNicksWithinItsLimit() throws Exception {
        // Following list (type 1) in multiple choice, capped at 2 with a custom limit message.
        Intent intent = new Intent().putExtra("EXTRA_TYPE", 1).putExtra("ACTION_CHOSE_MULTIPLE", true)
                .putExtra("ACTION_CHOSE_MULTIPLE_LIMIT", 2).putExtra("ACTION_CHOSE_MULTIPLE_LIMIT_REACHED_MESSAGE", "limite");
        final MyUserListActivity a = Robolectric.buildActivity(MyUserListActivity.class, intent).setup().get();
        assertFalse(a.isFinishing());
        // the names come from the server's user info, and the list is sorted by them
        waitFor(() -> a.adapter.getCount() == 3 && "Duda Lima".equals(a.adapter.getItem(2).name));
        // Sorted by display name: Bia Lima, Caio Lima, Duda Lima.
        assertEquals("bia", a.adapter.getItem(0).nick);

        // Confirming with nothing selected shows a dialog and keeps the screen open.
        a.findViewById(R.id.btn_ok).performClick();
        assertEquals(a.getString(R.string.missing_selection_dialog_message), dialogText(a));
        assertFalse(a.isFinishing());

        // The third pick exceeds the limit of 2, so duda stays unselected and the custom message
        // shows.
        for (int i = 0; i < 3; i++) {
            row(a, i).findViewById(R.id.btn_mediarequest).performClick();
        }
        assertEquals("limite", dialogText(a));
        assertFalse(a.adapter.getItem(2).selected);

        // a tap in multiple choice opens the user's profile over the list; back closes it
        a.appController.settings.disableEditProfile = false;
        a.listView.performItemClick(null, 1, 1);
        a.getSupportFragmentManager().executePendingTransactions();
        // Position 1 is caio.
        assertEquals("caio", ((TextView) a.findViewById(R.id.profile_nick)).getText().toString());
        a.onBackPressed();
        a.getSupportFragmentManager().executePendingTransactions();
        assertEquals(0, a.getSupportFragmentManager().getBackStackEntryCount());

        // The users extra is a JSON array of the picked nicks in list order.
        a.findViewById(R.id.btn_ok).performClick();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(new JSONArray().put("bia").put("caio").toString(), shadowOf(a).getResultIntent().getStringExtra("users"));
    }

    @Test
    public void preselectedUsersCountAgainstTheLimit() throws Exception {
        Intent intent = new Intent().putExtra("EXTRA_TYPE", 1).putExtra("ACTION_CHOSE_MULTIPLE", true)
                .putExtra("ACTION_CHOSE_MULTIPLE_LIMIT", 2).putStringArrayListExtra("USERLIST", new ArrayList<>(Arrays.asList("bia", "caio")));
        final MyUserListActivity a = Robolectric.buildActivity(MyUserListActivity.class, intent).setup().get();
        waitFor(() -> a.adapter.getCount() == 3 && "Duda Lima".equals(a.adapter.getItem(2).name));
        row(a, 2).findViewById(R.id.btn_mediarequest).performClick();
        assertFalse(a.adapter.getItem(2).selected);
        row(a, 0).findViewById(R.id.btn_removecolaboration).performClick();
        row(a, 2).findViewById(R.id.btn_mediarequest).performClick();
        assertTrue(a.adapter.getItem(2).selected);
    }

    @Test
    public void followersBlockedFriendsAndForwardListsStayOpenAndShowTheirUsers() throws Exception {
        // A conversation with caio gives the forward list (type 5) its one entry.
        ChatDatabase.instance.ensureConversation("caio", false, false, "Caio Lima");
        // Expected nick, indexed by EXTRA_TYPE: followers 0 bia, blocked 2 duda, friends 4 caio,
        // forward 5 caio; the nulls fill types not checked here.
        String[] users = {"bia", null, "duda", null, "caio", "caio"};
        for (int type : new int[]{0, 2, 4, 5}) {
            MyUserListActivity a = Robolectric.buildActivity(MyUserListActivity.class, new Intent().putExtra("EXTRA_TYPE", type)).setup().get();
            assertFalse(a.isFinishing());
            waitFor(() -> a.adapter.getCount() == 1);
            assertEquals(users[type], a.adapter.getItem(0).nick);
        }
    }

    @Test
    public void searchHighlightsAndSingleChoiceReturnsTheUser() throws Exception {
        Intent intent = new Intent().putExtra("EXTRA_TYPE", 1).putExtra("ACTION_CHOSE", true);
        final MyUserListActivity a = Robolectric.buildActivity(MyUserListActivity.class, intent).setup().get();
        waitFor(() -> a.adapter.getCount() == 3);

        a.findViewById(R.id.btn_open_search).performClick();
        ((EditText) a.findViewById(R.id.search_input)).setText("AI");
        waitFor(() -> a.adapter.getCount() == 1);
        assertEquals("caio", a.adapter.getItem(0).nick);
        Spanned nick = (Spanned) ((TextView) row(a, 0).findViewById(R.id.listSubText)).getText();
        ForegroundColorSpan span = nick.getSpans(0, nick.length(), ForegroundColorSpan.class)[0];
        assertEquals(1, nick.getSpanStart(span));
        assertEquals(3, nick.getSpanEnd(span));

        // In single choice a tap returns at once, with the nick and IS_GROUP set to false.
        a.listView.performItemClick(null, 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("caio", shadowOf(a).getResultIntent().getStringExtra("nick"));
        assertFalse(shadowOf(a).getResultIntent().getBooleanExtra("IS_GROUP", true));
    }
}
