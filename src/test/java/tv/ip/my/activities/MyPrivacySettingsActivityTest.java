/*
 * Robolectric tests for the privacy settings screen against a stub API server whose
 * PrivacyPushRoutes record each device's block entries and online flag. A test opens the screen
 * with the cached group-add setting forced away from the value the server will report. It then
 * waits until the screen shows the server's value, so every check runs after the server's list has
 * been applied. The tests cover choices made in option dialogs, how a server list maps to the five
 * options and the cache, and switches that write ChatDatabase flags.
 */
package tv.ip.my.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import app.data.ChatDatabase;
import app.testing.Await;
import app.testing.PicassoReset;
import app.testing.StubServer;
import stubs.server.ApiServer;
import stubs.server.PrivacyPushRoutes;
import stubs.server.Store;

@RunWith(RobolectricTestRunner.class)
public class MyPrivacySettingsActivityTest {

    @Rule
    public final PicassoReset picassoReset = new PicassoReset();

    private ApiServer server;
    private Store.Account account;
    private Map<String, Map<String, Boolean>> blocks;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        account = StubServer.signIn(server, "ana_privacy", "Ana");
        // Per-device map of privacy entries held by the server, which the tests both seed and
        // read.
        blocks = server.area(PrivacyPushRoutes.class).blocks;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Opens the screen with a cached group-add value of 2 and waits for the server's list. */
    private MyPrivacySettingsActivity open(int groupAddFromServer) throws InterruptedException {
        // Caches 2 minus the expected value, so 2 for 0 and 0 for 2. For the values used here the
        // cache never already matches, so the wait below proves the server's reply arrived.
        ChatDatabase.instance.setInt("privacy_group_add_key", 2 - groupAddFromServer);
        ActivityController<MyPrivacySettingsActivity> controller =
                Robolectric.buildActivity(MyPrivacySettingsActivity.class).setup();
        MyPrivacySettingsActivity activity = controller.get();
        Await.onMain(() -> activity.groupAddOption == groupAddFromServer
                && activity.groupAddText.getText().equals(activity.optionLabels[groupAddFromServer]));
        return activity;
    }

    @Test
    public void friendsOnlyForVideoCallsReachesTheServerAndSurvivesAReload() throws Exception {
        MyPrivacySettingsActivity first = open(0);
        first.videoCallButton.performClick();
        // Option 1 is the friends-only choice, which the server records as a video entry set to
        // true.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("Somente amigos", first.videoCallText.getText().toString());
        Await.onMain(() -> blocks.containsKey(account.deviceId) && blocks.get(account.deviceId).containsKey("video"));
        assertEquals(Boolean.TRUE, blocks.get(account.deviceId).get("video"));

        // Resets the cached choice to 0; reopening restores 1 from the server and writes it back
        // to the cache.
        ChatDatabase.instance.setInt("privacy_video_call_key", 0);
        MyPrivacySettingsActivity second = open(0);
        assertEquals(1, (int) second.videoCallOption);
        assertEquals("Somente amigos", second.videoCallText.getText().toString());
        assertEquals(1, (int) ChatDatabase.instance.getInt("privacy_video_call_key"));

        second.videoCallButton.performClick();
        // Option 0 removes the video entry, which leaves the device's map empty.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Await.onMain(() -> !blocks.get(account.deviceId).containsKey("video"));
        assertTrue(blocks.get(account.deviceId).isEmpty());
    }

    @Test
    public void aListFromTheServerSetsTheFiveValues() throws Exception {
        // A true entry maps to option 1 and a false entry to option 2. An absent entry gives 0,
        // and that value replaces the cached audio value of 2.
        Map<String, Boolean> entries = new java.util.LinkedHashMap<>();
        entries.put("text", true);
        entries.put("video", false);
        entries.put("share", true);
        entries.put("group-add", false);
        blocks.put(account.deviceId, entries);
        ChatDatabase.instance.setInt("privacy_audio_call_key", 2);

        MyPrivacySettingsActivity activity = open(2);

        assertEquals(1, (int) activity.privateChatOption);
        assertEquals(2, (int) activity.videoCallOption);
        assertEquals(0, (int) activity.audioCallOption);
        assertEquals(1, (int) activity.channelInviteOption);
        assertEquals(0, (int) ChatDatabase.instance.getInt("privacy_audio_call_key"));
        assertEquals("Ninguém", activity.videoCallText.getText().toString());
        assertEquals("Todos", activity.audioCallText.getText().toString());
    }

    @Test
    public void theSwitchesStoreTheirChoices() throws Exception {
        MyPrivacySettingsActivity activity = open(0);

        // Turning off appear online updates the controller and the cache, and the change is sent
        // to the server.
        activity.appearOnlineSwitch.performClick();
        assertEquals(false, activity.appController.appearOnline);
        assertEquals(false, ChatDatabase.instance.getBoolean("privacy_appear_online_key"));
        Await.onMain(() -> server.area(PrivacyPushRoutes.class).online.containsKey(account.deviceId));
        assertEquals(false, server.area(PrivacyPushRoutes.class).online.get(account.deviceId));

        // The contacts switch asks first; confirming clears the denied flag and leaves the switch
        // on.
        activity.readContactsSwitch.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(false, ChatDatabase.instance.getBoolean("contacts_permission_denied_key"));
        assertTrue(activity.readContactsSwitch.isChecked());

        // setChecked alone stores the flag, and a reopened screen shows it.
        activity.secureMessagesSwitch.setChecked(true);
        assertEquals(true, ChatDatabase.instance.getBoolean("send_secure_message_only_key"));
        assertTrue(open(0).secureMessagesSwitch.isChecked());
    }
}
