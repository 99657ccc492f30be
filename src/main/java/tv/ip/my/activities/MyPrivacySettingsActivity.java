/*
 * Shows and edits the user's privacy settings: five per-action choices shown as text labels, plus
 * switches for appearing online, reading contacts and sending only secure messages. onCreate fills
 * optionLabels, reads the five choices from ChatDatabase (0 when nothing is stored), wires the
 * buttons and switches, draws everything with updatePrivacyViews and only then calls
 * loadPrivacySettings. A tapped button opens showOptionDialog, which preselects the current index
 * and hands the pick to a PrivacyChoiceListener. The server answer overwrites all five choices,
 * writes them back to the cache and redraws on the UI thread. Each switch writes its own cache
 * key; appear online also updates the controller and the server.
 */
package tv.ip.my.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.shared.core.ui.BaseActivity;
import app.shared.core.ui.PrivacyChoiceListener;
import app.controller.AppController;
import app.controller.DeviceClient;
import app.controller.JsonResponseCallback;
import app.data.ChatDatabase;
import app.util.ServerEvent;

import tv.ip.conectaai.R;

/**
 * Privacy screen with five three-way choices and three switches. Each choice is stored as an index
 * into optionLabels: 0 allows all users, 1 allows friends only, 2 allows no one. Values are cached
 * in ChatDatabase and then refreshed from the server.
 */
public class MyPrivacySettingsActivity extends BaseActivity
{
    /**
     * Identifies which of the five choices a dialog edits; showOptionDialog maps each constant to
     * its field and passes it, with the activity, to PrivacyChoiceListener.
     */
    public enum PrivacyOption
    {
        PRIVATE_CHAT,
        VIDEO_CALL,
        AUDIO_CALL,
        CHANNEL_INVITE,
        GROUP_ADD
    }

    public static final int DEFAULT_INDEX = 0;
    public Toolbar toolbar;
    public View privateChatButton;
    public View videoCallButton;
    public View audioCallButton;
    public View channelInviteButton;
    public View groupAddButton;
    public SwitchCompat appearOnlineSwitch;
    public SwitchCompat readContactsSwitch;
    public SwitchCompat secureMessagesSwitch;
    public TextView privateChatText;
    public TextView videoCallText;
    public TextView audioCallText;
    public TextView channelInviteText;
    public TextView groupAddText;
    /**
     * Filled in onCreate at indexes 0, 1 and 2. updatePrivacyViews and the dialog both index into
     * it, so every option field must stay within 0 to 2.
     */
    public CharSequence[] optionLabels = new CharSequence[3];
    /**
     * Boxed so that a missing cache entry can come back from getInt as null. onCreate replaces
     * null with 0, and showOptionDialog unboxes these fields, so they must be set before any
     * button is tapped.
     */
    public Integer privateChatOption;
    public Integer videoCallOption;
    public Integer audioCallOption;
    public Integer channelInviteOption;
    public Integer groupAddOption;

    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_privacy_settings);
        this.toolbar = findViewById(R.id.app_bar);
        if (this.toolbar != null)
        {
            this.toolbar.setTitle(this.getString(R.string.privacy));
            this.setSupportActionBar(this.toolbar);
            if (this.getSupportActionBar() != null)
            {
                this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }
        this.optionLabels[0] = this.getString(R.string.from_all_users);
        this.optionLabels[1] = this.getString(R.string.friends_only);
        this.optionLabels[2] = this.getString(R.string.not_allow);
        // A stored value is used as it is; only a missing one becomes 0. A stored value outside 0
        // to 2 would make updatePrivacyViews throw ArrayIndexOutOfBoundsException when it indexes
        // optionLabels.
        this.privateChatOption = ChatDatabase.instance.getInt("privacy_private_chat_key");
        if (this.privateChatOption == null)
        {
            this.privateChatOption = 0;
        }
        this.videoCallOption = ChatDatabase.instance.getInt("privacy_video_call_key");
        if (this.videoCallOption == null)
        {
            this.videoCallOption = 0;
        }
        this.audioCallOption = ChatDatabase.instance.getInt("privacy_audio_call_key");
        if (this.audioCallOption == null)
        {
            this.audioCallOption = 0;
        }
        this.channelInviteOption = ChatDatabase.instance.getInt("privacy_channel_invite_key");
        if (this.channelInviteOption == null)
        {
            this.channelInviteOption = 0;
        }
        this.groupAddOption = ChatDatabase.instance.getInt("privacy_group_add_key");
        if (this.groupAddOption == null)
        {
            this.groupAddOption = 0;
        }
        // These lookups must come after setContentView. findViewById returns null for an id that
        // is not in the layout, so such a view would fail at its first setOnClickListener with a
        // NullPointerException.
        this.privateChatButton = this.findViewById(R.id.btn_private_chat);
        this.videoCallButton = this.findViewById(R.id.btn_video_call);
        this.audioCallButton = this.findViewById(R.id.btn_audio_call);
        this.channelInviteButton = this.findViewById(R.id.btn_channel_invite);
        this.groupAddButton = this.findViewById(R.id.btn_group_add);
        this.appearOnlineSwitch = (SwitchCompat)findViewById(R.id.btn_switch_appear_online);
        this.readContactsSwitch = (SwitchCompat)findViewById(R.id.btn_switch_read_contacts);
        this.secureMessagesSwitch = (SwitchCompat)findViewById(R.id.btn_switch_secure_messages);
        this.privateChatText = this.findViewById(R.id.txt_private_chat);
        this.videoCallText = this.findViewById(R.id.txt_video_call);
        this.audioCallText = this.findViewById(R.id.txt_audio_call);
        this.channelInviteText = this.findViewById(R.id.txt_channel_invite);
        this.groupAddText = this.findViewById(R.id.txt_group_add);
        // Each button passes its own PrivacyOption, so all five share one dialog path.
        this.privateChatButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick (View v)
            {
                MyPrivacySettingsActivity.showOptionDialog(MyPrivacySettingsActivity.this, PrivacyOption.PRIVATE_CHAT);
            }
        });
        this.videoCallButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick (View v)
            {
                MyPrivacySettingsActivity.showOptionDialog(MyPrivacySettingsActivity.this, PrivacyOption.VIDEO_CALL);
            }
        });
        this.audioCallButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick (View v)
            {
                MyPrivacySettingsActivity.showOptionDialog(MyPrivacySettingsActivity.this, PrivacyOption.AUDIO_CALL);
            }
        });
        this.channelInviteButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick (View v)
            {
                MyPrivacySettingsActivity.showOptionDialog(MyPrivacySettingsActivity.this, PrivacyOption.CHANNEL_INVITE);
            }
        });
        this.groupAddButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick (View v)
            {
                MyPrivacySettingsActivity.showOptionDialog(MyPrivacySettingsActivity.this, PrivacyOption.GROUP_ADD);
            }
        });
        this.appearOnlineSwitch.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick (View v)
            {
                // An OnClickListener runs after the switch has toggled itself, so isChecked
                // already holds the new state. The value goes to three places: the cache, the
                // controller field that updatePrivacyViews reads back, and the server through
                // sendAppearOnline. setChecked in updatePrivacyViews does not fire a click, so
                // redraws do not send it again.
                AppController controller = MyPrivacySettingsActivity.this.appController;
                boolean checked = MyPrivacySettingsActivity.this.appearOnlineSwitch.isChecked();
                ChatDatabase.instance.setBoolean("privacy_appear_online_key", checked);
                controller.appearOnline = checked;
                controller.sendAppearOnline(checked);
            }
        });
        this.readContactsSwitch.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick (View v)
            {
                // Turning the switch on only takes effect if the user confirms. Allow stores
                // denied = false. Cancel, back or an outside tap leave the flag as it was, and the
                // refresh then sets the switch back to off. Turning it off stores denied = true
                // right away, with no dialog.
                if (MyPrivacySettingsActivity.this.readContactsSwitch.isChecked()) {
                    AlertDialog dialog = new AlertDialog.Builder(MyPrivacySettingsActivity.this)
                            .setTitle(R.string.read_contect_dialog_title)
                            .setMessage(R.string.read_contect_dialog_message)
                            .setPositiveButton(R.string.allow, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    ChatDatabase.instance.setBoolean("contacts_permission_denied_key", false);
                                    MyPrivacySettingsActivity.this.updatePrivacyViews();
                                }
                            })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    MyPrivacySettingsActivity.this.updatePrivacyViews();
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    MyPrivacySettingsActivity.this.updatePrivacyViews();
                                }
                            }).create();
                    // The dialog is shown only while the activity is not finishing. Otherwise
                    // nothing is shown, the flag is not written, and the switch stays checked
                    // until the next updatePrivacyViews.
                    if (!isFinishing()) {
                        dialog.show();
                    }
                } else {
                    // No redraw is needed here: the switch is already off, and the stored true
                    // keeps updatePrivacyViews showing it off.
                    ChatDatabase.instance.setBoolean("contacts_permission_denied_key", true);
                }
            }
        });
        // Throws NullPointerException here if the controller has no settings object, before any
        // secure-messages value is read or written.
        Objects.requireNonNull(this.appController.settings);
        // The switch starts with the cached value (off when none is stored). The listener is
        // attached afterwards, so this initial setChecked does not write a value to the cache.
        this.secureMessagesSwitch.setChecked(Boolean.TRUE.equals(ChatDatabase.instance.getBoolean("send_secure_message_only_key")));
        this.secureMessagesSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                Objects.requireNonNull(MyPrivacySettingsActivity.this.appController.settings);
                ChatDatabase.instance.setBoolean("send_secure_message_only_key", isChecked);
            }
        });
        // Views are drawn first from the cached values, so the screen is filled before the server
        // answers. loadPrivacySettings later overwrites them, and it needs the views looked up
        // above to exist.
        this.updatePrivacyViews();
        this.loadPrivacySettings();
    }

    /**
     * Closes the screen when the toolbar's up arrow, enabled in onCreate, is tapped, and returns
     * true to mark the event handled. Other items go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected (MenuItem item)
    {
        // handle arrow click here
        if (item.getItemId() == android.R.id.home)
        {
            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads the current index for the given option so the list opens with that row checked.
     * Example: with videoCallOption 1, the dialog opens with optionLabels[1] selected. The
     * selection itself is left to PrivacyChoiceListener, which receives both the activity and the
     * option.
     */
    public static void showOptionDialog (final MyPrivacySettingsActivity activity, PrivacyOption option)
    {
        int selectedOption;
        switch (option)
        {
            case PRIVATE_CHAT:
            {
                selectedOption = activity.privateChatOption;
                break;
            }
            case VIDEO_CALL:
            {
                selectedOption = activity.videoCallOption;
                break;
            }
            case AUDIO_CALL:
            {
                selectedOption = activity.audioCallOption;
                break;
            }
            case CHANNEL_INVITE:
            {
                selectedOption = activity.channelInviteOption;
                break;
            }
            case GROUP_ADD:
            {
                selectedOption = activity.groupAddOption;
                break;
            }
            // Java needs selectedOption assigned on every path. Each of the five current constants
            // has its own case, so this branch is not reached with them.
            default:
            {
                selectedOption = 0;
            }
        }
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        dialogBuilder.setTitle("Selecione")
        .setSingleChoiceItems(activity.optionLabels, selectedOption, new PrivacyChoiceListener(activity, option));
        dialogBuilder.create();
        dialogBuilder.show();
    }

    /**
     * Asks the server for the device's block list and maps it back onto the five indexes. The
     * result arrives later in the callback, not when this method returns.
     */
    public final void loadPrivacySettings ()
    {
        final JsonResponseCallback callback = new JsonResponseCallback ()
        {
            @Override
            public void onSuccess (Object res, ServerEvent.NotificationType type) throws JSONException
            {
                // Other notification types that reach this callback are ignored.
                if (type == ServerEvent.NotificationType.NOTIFICATION_GET_PRIVACY_SETTINGS)
                {
                    JSONObject data = (JSONObject) res;
                    // getJSONArray throws JSONException when body is missing or is not an array;
                    // onSuccess passes that exception on to its caller.
                    JSONArray privacySettings = data.getJSONArray("body");
                    Log.d("LOGPRIVACY", privacySettings.toString());
                    // All five are reset to 0 first, so an action the server does not list means
                    // all users. An entry maps to 1 when friends is true and to 2 otherwise, also
                    // when friends is absent. Example: body
                    // [{"action":"video","friends":true},{"action":"text"}] gives video 1, private
                    // chat 2 and the other three 0.
                    MyPrivacySettingsActivity.this.privateChatOption = 0;
                    MyPrivacySettingsActivity.this.videoCallOption = 0;
                    MyPrivacySettingsActivity.this.audioCallOption = 0;
                    MyPrivacySettingsActivity.this.channelInviteOption = 0;
                    MyPrivacySettingsActivity.this.groupAddOption = 0;
                    for (int i = 0; i < privacySettings.length(); i++) {
                        JSONObject privacySetting = privacySettings.getJSONObject(i);
                        // Actions are matched ignoring case. Unknown actions are skipped, and when
                        // an action appears twice the later entry wins.
                        String action = privacySetting.optString("action", "");
                        boolean friends = privacySetting.optBoolean("friends", false);
                        if (action.equalsIgnoreCase("text")) {
                            if (friends) {
                                MyPrivacySettingsActivity.this.privateChatOption = 1;
                            } else {
                                MyPrivacySettingsActivity.this.privateChatOption = 2;
                            }
                        } else if (action.equalsIgnoreCase("video")) {
                            if (friends) {
                                MyPrivacySettingsActivity.this.videoCallOption = 1;
                            } else {
                                MyPrivacySettingsActivity.this.videoCallOption = 2;
                            }
                        } else if (action.equalsIgnoreCase("audio")) {
                            if (friends) {
                                MyPrivacySettingsActivity.this.audioCallOption = 1;
                            } else {
                                MyPrivacySettingsActivity.this.audioCallOption = 2;
                            }
                        } else if (action.equalsIgnoreCase("share")) {
                            if (friends) {
                                MyPrivacySettingsActivity.this.channelInviteOption = 1;
                            } else {
                                MyPrivacySettingsActivity.this.channelInviteOption = 2;
                            }
                        } else if (action.equalsIgnoreCase("group-add")) {
                            if (friends) {
                                MyPrivacySettingsActivity.this.groupAddOption = 1;
                            } else {
                                MyPrivacySettingsActivity.this.groupAddOption = 2;
                            }
                        }
                    }
                    // The cache is written before the redraw, so the next onCreate starts from the
                    // server's values.
                    ChatDatabase.instance.setInt("privacy_private_chat_key", MyPrivacySettingsActivity.this.privateChatOption);
                    ChatDatabase.instance.setInt("privacy_video_call_key", MyPrivacySettingsActivity.this.videoCallOption);
                    ChatDatabase.instance.setInt("privacy_audio_call_key", MyPrivacySettingsActivity.this.audioCallOption);
                    ChatDatabase.instance.setInt("privacy_channel_invite_key", MyPrivacySettingsActivity.this.channelInviteOption);
                    ChatDatabase.instance.setInt("privacy_group_add_key", MyPrivacySettingsActivity.this.groupAddOption);
                    // setText and setChecked must run on the UI thread, so the redraw is posted
                    // there. The callback's own thread is not fixed by this code.
                    MyPrivacySettingsActivity.this.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run ()
                        {
                            MyPrivacySettingsActivity.this.updatePrivacyViews();
                        }
                    });
                }
            }
        };
        DeviceClient client = this.appController.client;
        String deviceId = client.deviceId;
        // The request needs both the device id and the access token
        if (deviceId != null && client.token != null)
        {
            // Example: a deviceId of abc requests /device/abc/block.
            client.request(String.format("/device/%s/block", deviceId), ServerEvent.NotificationType.NOTIFICATION_GET_PRIVACY_SETTINGS, callback);
        }
        else
        {
            // Without a device id or a token, no request is sent and the session handler is told
            // instead. The views keep their cached values.
            client.sessionHandler.onSessionMissing();
        }
    }

    /**
     * Redraws every control from current state. The labels come from the five indexes, appear
     * online from the controller field, and read contacts from the cache. Any index outside 0 to 2
     * makes the array lookup throw.
     */
    public final void updatePrivacyViews ()
    {
        this.privateChatText.setText(this.optionLabels[this.privateChatOption]);
        this.videoCallText.setText(this.optionLabels[this.videoCallOption]);
        this.audioCallText.setText(this.optionLabels[this.audioCallOption]);
        this.channelInviteText.setText(this.optionLabels[this.channelInviteOption]);
        this.groupAddText.setText(this.optionLabels[this.groupAddOption]);
        this.appearOnlineSwitch.setChecked(this.appController.appearOnline);

        // Only a stored false turns the switch on. A missing key (null) or true leaves it off, so
        // contact reading shows off until the user allows it.
        Boolean denied = ChatDatabase.instance.getBoolean("contacts_permission_denied_key");
        if (denied != null && !denied) {
            this.readContactsSwitch.setChecked(true);
        } else {
            this.readContactsSwitch.setChecked(false);
        }
    }
}
