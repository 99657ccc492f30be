/*
 * Robolectric tests for the group and broadcast profile screen, each run against a fresh stub API
 * server that setUp starts with ana signed in and bia and caio registered, and that tearDown
 * stops. Helpers seed a group both on the server and in ChatDatabase, open the screen on a group
 * id and wait until its owner is known, render adapter rows, and capture a member row's long-press
 * menu through dynamic proxies. Tests drive the screen with clicks and simulated activity results,
 * then check the server's GroupRoutes state, the local cache and the intents the screen starts.
 */
package tv.ip.my.activities;

import static app.testing.StubServer.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import app.controller.AppController;
import app.data.ChatDatabase;
import app.model.GroupInfo;
import app.testing.PicassoReset;
import app.testing.StubServer;
import stubs.server.ApiServer;
import stubs.server.GroupRoutes;
import stubs.server.RelationRoutes;
import stubs.server.SettingsRoutes;
import tv.ip.conectaai.R;

@RunWith(RobolectricTestRunner.class)
public class MyGroupProfileActivityTest {
    @Rule
    public final PicassoReset picassoReset = new PicassoReset();
    private ApiServer server;
    private GroupRoutes groups;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        StubServer.signIn(server, "ana", "Ana");
        server.store.addAccount("device-bia", "pw", "bia", "Bia");
        server.store.addAccount("device-caio", "pw", "caio", "Caio");
        // Keeps the server's group routes so tests can seed groups and read back names, members,
        // owners, avatars, files and invite tokens.
        groups = server.area(GroupRoutes.class);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Builds a fresh view for an adapter position, with no recycled view. Position 0 is the header
     * holding the name field and the add, upload, invite and broadcast buttons; later positions
     * are members and then action rows.
     */
    private static View row(MyGroupProfileActivity a, int position) {
        return a.adapter.getView(position, null, a.listView);
    }

    /** A group on the server, owned by ana, and the same group in the app's cache. */
    private GroupRoutes.Group seedGroup(String... others) {
        // In the server group, members maps each nick to its admin flag, so ana is the admin and
        // every nick in others joins as a plain member.
        GroupRoutes.Group g = new GroupRoutes.Group("g1");
        g.name = "Amigos";
        g.owner = "ana";
        g.members.put("ana", true);
        GroupInfo info = new GroupInfo();
        info.id = g.id;
        info.name = g.name;
        info.owner = info.admin = true;
        for (String nick : others) {
            g.members.put(nick, false);
        }
        groups.groups.put(g.id, g);
        // Caches the same group and all its member nicks, so the screen finds it in ChatDatabase
        // as well as on the server.
        ChatDatabase.instance.saveGroup(info, Arrays.asList(g.members.keySet().toArray(new String[0])));
        return g;
    }

    private MyGroupProfileActivity open(String groupId) throws Exception {
        Intent intent = new Intent().putExtra("EXTRA_TARGET_GROUP", groupId);
        final MyGroupProfileActivity a = Robolectric.buildActivity(MyGroupProfileActivity.class, intent).setup().get();
        // The tests take a set ownerNick to mean the group has loaded; callers read items and
        // adminNicks only after this.
        waitFor(() -> a.ownerNick != null);
        return a;
    }

    /** The titles of the long-press menu of a member row, with each item's click listener. */
    private static Map<String, MenuItem.OnMenuItemClickListener> contextMenu(MyGroupProfileActivity a, String nick) {
        final Map<String, MenuItem.OnMenuItemClickListener> items = new LinkedHashMap<>();
        // ContextMenu proxy: every call is treated as an add with a string resource id in args[0].
        // Each call returns a MenuItem proxy that files its click listener under that title and
        // returns itself, so chained setters keep working. The LinkedHashMap keeps menu order for
        // the assertions.
        ContextMenu menu = (ContextMenu) Proxy.newProxyInstance(ContextMenu.class.getClassLoader(), new Class[]{ContextMenu.class},
                (p, m, args) -> {
                    final String title = a.getString((Integer) args[0]);
                    return Proxy.newProxyInstance(MenuItem.class.getClassLoader(), new Class[]{MenuItem.class}, (p2, m2, args2) -> {
                        if (m2.getName().equals("setOnMenuItemClickListener")) {
                            items.put(title, (MenuItem.OnMenuItemClickListener) args2[0]);
                        }
                        return p2;
                    });
                });
        // Raises the menu for each row whose nick matches, passing the row index as both position
        // and id; a nick with no row yields an empty map.
        for (int i = 0; i < a.items.size(); i++) {
            if (nick.equals(a.items.get(i).nick)) {
                a.onCreateContextMenu(menu, a.listView, new AdapterView.AdapterContextMenuInfo(null, i, i));
            }
        }
        return items;
    }

    @Test
    public void createsGroupWithTwoPickedMembersAndOpensItsChat() throws Exception {
        // Ana follows bia and caio, so the following list (EXTRA_TYPE 1) offers exactly two users.
        // The second sign-in comes after the follows exist on the server.
        server.area(RelationRoutes.class).follow("ana", "bia");
        server.area(RelationRoutes.class).follow("ana", "caio");
        StubServer.signIn(server, "ana", "Ana");
        // No EXTRA_TARGET_GROUP, so the screen starts in create mode.
        final MyGroupProfileActivity a = Robolectric.buildActivity(MyGroupProfileActivity.class).setup().get();
        ((EditText) row(a, 0).findViewById(R.id.txt_group_name)).setText("Amigos");

        // With a name entered, the send action starts the member picker for a result instead of
        // creating the group at once.
        assertTrue(shadowOf(a).clickMenuItem(R.id.btn_send));
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(MyUserListActivity.class.getName(), picker.getComponent().getClassName());
        assertEquals(1, picker.getIntExtra("EXTRA_TYPE", -1));
        assertTrue(picker.getBooleanExtra("ACTION_CHOSE_MULTIPLE", false));

        MyUserListActivity list = Robolectric.buildActivity(MyUserListActivity.class, picker).setup().get();
        waitFor(() -> list.adapter.getCount() == 2);
        // Selects both users through each row's select button.
        for (int i = 0; i < 2; i++) {
            list.adapter.getView(i, null, list.listView).findViewById(R.id.btn_mediarequest).performClick();
        }
        list.findViewById(R.id.btn_ok).performClick();
        // Hands the picker's result back to the group screen, which creates the group and
        // finishes.
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, shadowOf(list).getResultIntent());
        waitFor(a::isFinishing);

        // setUp seeds no group, so the created one is the only group on the server.
        GroupRoutes.Group g = groups.groups.values().iterator().next();
        assertEquals("Amigos", g.name);
        assertEquals("ana", g.owner);
        assertEquals(new HashSet<>(Arrays.asList("ana", "bia", "caio")), g.members.keySet());
        assertEquals("Amigos", ChatDatabase.instance.getGroup(g.id).name);
        // Finishing also opens the new group's chat, keyed by the group id in EXTRA_TARGET_USER.
        Intent chat = shadowOf(a).getNextStartedActivity();
        assertEquals(MyPrivateMessageActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(g.id, chat.getStringExtra("EXTRA_TARGET_USER"));
        assertTrue(chat.getBooleanExtra("EXTRA_IS_GROUP", false));
    }

    @Test
    public void groupOnlyOnTheServerShowsWhenItsReplyArrives() throws Exception {
        // The group exists only on the server and is owned by bia, with ana as a plain member.
        // Nothing is cached, so the screen must fill from the reply.
        GroupRoutes.Group g = new GroupRoutes.Group("g2");
        g.name = "Vizinhos";
        g.owner = "bia";
        g.members.put("caio", false);
        g.members.put("bia", true);
        g.members.put("ana", false);
        groups.groups.put(g.id, g);

        final MyGroupProfileActivity a = open(g.id);
        assertEquals("Vizinhos", ((EditText) row(a, 0).findViewById(R.id.txt_group_name)).getText().toString());
        // Members were inserted as caio, bia, ana, but they are expected as owner bia first, then
        // ana, then caio; row 0 is the header.
        assertEquals(Arrays.asList("bia", "ana", "caio"), Arrays.asList(a.items.get(1).nick, a.items.get(2).nick, a.items.get(3).nick));
        // All three members are counted, the owner included.
        assertEquals(3, a.countRegularMembers());
    }

    @Test
    public void addsPromotesAndRemovesAMember() throws Exception {
        GroupRoutes.Group g = seedGroup("bia");
        final MyGroupProfileActivity a = open(g.id);
        assertEquals("ana", a.ownerNick);

        // at the member limit the picker is refused
        a.appController.settings.maxMembers = 2;
        row(a, 0).findViewById(R.id.btn_add_user).performClick();
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        assertEquals(a.getString(R.string.group_limit_title), ((TextView) a.dialog.findViewById(android.R.id.message)).getText().toString());
        a.dialog.dismiss();

        a.appController.settings.maxMembers = 50;
        row(a, 0).findViewById(R.id.btn_add_user).performClick();
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        // The limit passed to the picker is maxMembers minus the current members: 50 - 2 (ana,
        // bia) = 48.
        assertEquals(48, picker.getIntExtra("ACTION_CHOSE_MULTIPLE_LIMIT", 0));
        // Picker results arrive as a JSON array of nicks in the users extra.
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("users", "[\"caio\"]"));
        waitFor(() -> a.countRegularMembers() == 3);
        assertTrue(g.members.containsKey("caio"));

        // neither the owner nor the user himself gets the member menu
        assertTrue(contextMenu(a, "ana").isEmpty());
        Map<String, MenuItem.OnMenuItemClickListener> menu = contextMenu(a, "caio");
        // Plain member caio gets make-admin, then remove, in that order.
        assertEquals(Arrays.asList(a.getString(R.string.make_admin), a.getString(R.string.remove_member)), Arrays.asList(menu.keySet().toArray()));
        menu.get(a.getString(R.string.make_admin)).onMenuItemClick(null);
        waitFor(() -> a.adminNicks.contains("caio"));
        // The server's member map now flags caio as admin.
        assertTrue(g.members.get("caio"));

        menu = contextMenu(a, "caio");
        // After the promotion the menu offers dismissal as admin instead; the remove listener is
        // taken from this fresh menu.
        assertTrue(menu.containsKey(a.getString(R.string.dismiss_as_admin)));
        menu.get(a.getString(R.string.remove_member)).onMenuItemClick(null);
        waitFor(() -> a.countRegularMembers() == 2);
        assertFalse(g.members.containsKey("caio"));
        // Removing someone else leaves the screen open.
        assertFalse(a.isFinishing());
    }

    @Test
    public void withLeavingAndProfilesEnabledOnTheServerAMemberOpensAProfileAndTheOwnerLeaves() throws Exception {
        GroupRoutes.Group g = seedGroup("bia");
        final MyGroupProfileActivity hidden = open(g.id);
        // With the default settings the last action row is btn_clear_chat rather than leave.
        // Tapping member bia at position 2 (header, ana, bia) opens no profile.
        assertEquals("btn_clear_chat", hidden.items.get(hidden.items.size() - 1).nick);
        hidden.listView.performItemClick(null, 2, 2);
        hidden.getSupportFragmentManager().executePendingTransactions();
        assertEquals(0, hidden.getSupportFragmentManager().getBackStackEntryCount());

        // Turns off the server switches that disable leaving groups and editing profiles and has
        // ana follow bia. It then signs in again and waits until the app has taken both settings
        // and cached bia's display name.
        server.area(SettingsRoutes.class).settings.put("GLOBAL_DB_DISABLE_LEAVE_GROUP_KEY", false);
        server.area(SettingsRoutes.class).settings.put("GLOBAL_DB_DISABLE_EDIT_PROFILE_KEY", false);
        server.area(RelationRoutes.class).follow("ana", "bia");
        StubServer.signIn(server, "ana", "Ana");
        waitFor(() -> !AppController.instance.settings.disableLeaveGroup && !AppController.instance.settings.disableEditProfile
                && "Bia".equals(ChatDatabase.instance.getDisplayName("bia")));
        final MyGroupProfileActivity a = open(g.id);
        // Member rows now show the cached display name rather than the nick.
        assertEquals("Bia", ((TextView) row(a, 2).findViewById(R.id.listText)).getText().toString());
        a.listView.performItemClick(null, 2, 2);
        a.getSupportFragmentManager().executePendingTransactions();
        // The profile is pushed as a fragment onto the back stack, and back pops it again.
        assertEquals(1, a.getSupportFragmentManager().getBackStackEntryCount());
        a.onBackPressed();

        // The last row is now the leave action.
        int leave = a.items.size() - 1;
        assertEquals("btn_leave_group", a.items.get(leave).nick);
        a.listView.performItemClick(null, leave, leave);
        a.dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(a::isFinishing);

        // When the owner leaves, ownership passes to the remaining member and ana is dropped from
        // the server group.
        assertEquals("bia", g.owner);
        assertFalse(g.members.containsKey("ana"));
    }

    @Test
    public void lastMemberLeavingDeletesTheGroup() throws Exception {
        // ana is the group's only member.
        GroupRoutes.Group g = seedGroup();
        final MyGroupProfileActivity a = open(g.id);
        // Enables leaving locally and rebuilds the rows so the last one is the leave action.
        a.appController.settings.disableLeaveGroup = false;
        a.loadMembersList();

        a.listView.performItemClick(null, a.items.size() - 1, 0);
        a.dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(a::isFinishing);

        // When the last member leaves, the group is removed from the server and the cached copy is
        // marked inactive rather than deleted.
        assertTrue(groups.groups.isEmpty());
        assertTrue(ChatDatabase.instance.getGroup(g.id).inactive);
    }

    @Test
    public void uploadedImageBecomesTheGroupAvatar() throws Exception {
        GroupRoutes.Group g = seedGroup("bia");
        final MyGroupProfileActivity a = open(g.id);
        // The upload button opens a choice dialog; its first entry starts MyAvatarUploadActivity
        // for a result.
        row(a, 0).findViewById(R.id.btn_upload).performClick();
        a.dialog.getListView().performItemClick(null, 0, 0);
        Intent upload = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(MyAvatarUploadActivity.class.getName(), upload.getComponent().getClassName());

        final MyAvatarUploadActivity u = Robolectric.buildActivity(MyAvatarUploadActivity.class, upload).setup().get();
        // The upload screen first asks for content through ACTION_GET_CONTENT.
        Intent gallery = shadowOf(u).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        byte[] image = {1, 2, 3, 4};
        Uri uri = Uri.parse("content://test/avatar.jpg");
        // Serves four known bytes for the picked URI, so the uploaded file can be compared byte
        // for byte.
        shadowOf(u.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(image));
        shadowOf(u).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(uri));
        waitFor(u::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(u).getResultCode());
        Intent result = shadowOf(u).getResultIntent();
        // The returned file id equals the server group's avatarId, and the server stored exactly
        // the picked bytes under it.
        assertEquals(g.avatarId, result.getStringExtra("EXTRA_FILE_ID"));
        assertArrayEquals(image, groups.files.get(g.avatarId));
        // Passing that result back sets the screen's avatarId.
        shadowOf(a).receiveResult(upload, Activity.RESULT_OK, result);
        assertEquals(g.avatarId, a.avatarId);
    }

    @Test
    public void createsABroadcastThenRenamesItAndManagesItsInvite() throws Exception {
        // Create mode for a broadcast list.
        final MyGroupProfileActivity a = Robolectric.buildActivity(MyGroupProfileActivity.class, new Intent().putExtra("EXTRA_IS_BROADCAST", true)).setup().get();
        View h = row(a, 0);
        ((EditText) h.findViewById(R.id.txt_group_name)).setText("Avisos");
        h.findViewById(R.id.btn_add_user_broadcast).performClick();
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("users", "[\"bia\"]"));
        // Turns on the followers switch, which the server group records as followers.
        h.findViewById(R.id.btn_switch_followers).performClick();
        h.findViewById(R.id.btn_create_broadcast).performClick();
        waitFor(a::isFinishing);
        GroupRoutes.Group g = groups.groups.values().iterator().next();
        assertTrue(g.broadcast);
        assertTrue(g.followers);
        assertEquals("Avisos", g.name);

        // the owner renames it (the send action shows once the name changes) and makes and revokes an invite
        final MyGroupProfileActivity b = open(g.id);
        View hb = row(b, 0);
        ((EditText) hb.findViewById(R.id.txt_group_name)).setText("Avisos 2");
        assertTrue(b.menu.findItem(R.id.btn_send).isVisible());
        assertTrue(shadowOf(b).clickMenuItem(R.id.btn_send));
        waitFor(() -> "Avisos 2".equals(g.name) && !b.menu.findItem(R.id.btn_send).isVisible());
        // Creating an invite sets a token on the server, and the link text ends with it.
        // Cancelling clears the token both on the server and in the screen's groupInfo.
        hb.findViewById(R.id.btn_invite_user).performClick();
        waitFor(() -> g.inviteToken != null);
        waitFor(() -> ((TextView) hb.findViewById(R.id.invite_link)).getText().toString().endsWith(g.inviteToken));
        hb.findViewById(R.id.btn_cancel_invite).performClick();
        waitFor(() -> g.inviteToken == null && b.groupInfo.inviteToken == null);
    }
}
