/*
 * An activity tied to a chat item that finishes itself right after creation. It also carries
 * handlers for server events and for the proximity sensor. createEventListener returns an AuthBase
 * that forwards notifications, chat settings changes, connects and disconnects to methods the
 * activity inherits. onSensorChanged hides the content and paints the window black when something
 * is near, and showContentView reverses that, with proximityNear recording which state is shown.
 * Each of the two permission listeners sets the controller's audioMuted flag and then starts a
 * call.
 */
package tv.ip.my.activities;

import android.annotation.SuppressLint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import app.shared.core.ui.BaseActivity;
import app.controller.AppController;
import app.controller.AuthBase;
import app.chat.ChatMessage;
import app.data.ChatDatabase;
import app.model.ChatItem;
import app.model.GroupInfo;
import app.util.ServerEvent;

import tv.ip.conectaai.R;
import tv.ip.permission.PermissionListener;

public class MyPrivateMessageActivity extends BaseActivity implements SensorEventListener
{
    public static final int DEFAULT_INDEX = 0;
    /**
     * True while the content is hidden after a near reading. It keeps repeated near or far
     * readings from repeating the switch.
     */
    public boolean proximityNear = false;
    /**
     * Set to true by registerProximitySensor and set to false at the start of each proximity
     * reading.
     */
    public boolean proximityFirstCall = false;

    /**
     * Set in onResume from the chat item's display name, or from its name when the display name is
     * null or empty.
     */
    public String chatName;

    /**
     * When the permission is granted, sets audioMuted to true and starts a call with a permission
     * list holding one null entry. A denial does nothing.
     */
    public PermissionListener enableAudioPermissionListener = new PermissionListener()
    {
        @Override
        public void onPermissionGranted()
        {
            MyPrivateMessageActivity.this.appController.audioMuted = true;
            ArrayList<String> permissions = new ArrayList<String>();
            permissions.add(null);
            MyPrivateMessageActivity.this.appController.startCall(MyPrivateMessageActivity.this, permissions);
        }

        @Override
        public void onPermissionDenied(ArrayList<String> deniedPermissions)
        {
        }
    };

    /**
     * Works like enableAudioPermissionListener, except that audioMuted is set to false before the
     * call starts.
     */
    public PermissionListener disableAudioPermissionListener = new PermissionListener()
    {
        @Override
        public void onPermissionGranted()
        {
            MyPrivateMessageActivity.this.appController.audioMuted = false;
            ArrayList<String> permissions = new ArrayList<String>();
            permissions.add(null);
            MyPrivateMessageActivity.this.appController.startCall(MyPrivateMessageActivity.this, permissions);
        }

        @Override
        public void onPermissionDenied(ArrayList<String> deniedPermissions)
        {
        }
    };

    @Override
    public AuthBase createEventListener ()
    {
        // Of these callbacks, only onNotification, onChatSettingsChanged, onDisconnected and
        // onConnected forward to the activity; onReady does nothing.
        return new AuthBase (this)
        {
            @Override
            public void onReady () { }

            @Override
            public void onChatListChanged () {
                throw null;
            }

            @Override
            public void onNotification (ServerEvent evt) {
                MyPrivateMessageActivity.this.handleNotification(evt);
            }

            @Override
            public void onNickChanged (String oldNick, String newNick, String channel, String newUserModes) {
                throw null;
            }

            @Override
            public void onChatSettingsChanged (boolean vibrateOnMessage, boolean autoSaveEmbeddedMedia, boolean displayYouTubeVideos, String timeStamp)
            {
                MyPrivateMessageActivity.this.applyChatSettings(vibrateOnMessage, autoSaveEmbeddedMedia, displayYouTubeVideos, timeStamp, true);
            }

            @Override
            public void onDisconnected()
            {
                MyPrivateMessageActivity.this.handleDisconnected();
            }

            @Override
            public void onMessageReceived (ChatMessage message) {
                throw null;
            }

            @Override
            public void onGroupInfoReceived (GroupInfo data) {
                throw null;
            }

            @Override
            public void onUserLeft (String nick) {
                throw null;
            }

            @Override
            public void onUserStatusChanged (String nick) {
                throw null;
            }

            @Override
            public void onChatEvent (ServerEvent evt) {
                if (evt.type == ServerEvent.NotificationType.NOTIFICATION_CHAT && evt.payload == null) {
                    if (evt.isPrivate == true)
                    {
                        if (evt.channel.equalsIgnoreCase(null))
                        {
                            throw null;
                        }
                    }
                    if (evt.isPrivate == false)
                    {
                        if (evt.nick.equalsIgnoreCase(null)) {
                            throw null;
                        }
                    }
                    if (evt.hasTarget == true && evt.channel != null)
                    {
                        if (evt.channel.equalsIgnoreCase(null)) {
                            throw null;
                        }
                    }
                }

                if (evt.type == ServerEvent.NotificationType.NOTIFICATION_CTCP) {
                    if (evt.text.contains("PRIVMSGERROR")) {
                        throw null;
                    } else if (evt.text.contains("TYPING")) {
                        if (evt.nick.equalsIgnoreCase(null)) {
                            String[] typingParts = evt.text.split(" ");
                            if (typingParts[1].equalsIgnoreCase("start")) {
                                throw null;
                            } else if (typingParts[1].equalsIgnoreCase("stop")) {
                                MyPrivateMessageActivity.this.getString(R.string.online);
                                throw null;
                            }
                        }
                    } else if (evt.text.contains("RECORDING")) {
                        if (evt.nick.equalsIgnoreCase(null)) {
                            String[] typingParts = evt.text.split(" ");
                            if (typingParts[1].equalsIgnoreCase("start")) {
                                throw null;
                            } else if (typingParts[1].equalsIgnoreCase("stop")) {
                                MyPrivateMessageActivity.this.getString(R.string.online);
                                throw null;
                            }
                        }
                    }
                }
            }

            @Override
            public void onMessageStatusChanged (long listItemId, ServerEvent.DeliveryPriority priority, boolean force) {
                throw null;
            }

            @Override
            public void onRoomsChanged (List<String> rooms) {
                if (!rooms.contains(null)) {
                    throw null;
                }
                throw null;
            }

            @Override
            public void onUserJoined (String userNick) {
                throw null;
            }

            @Override
            public void onConnected () {
                MyPrivateMessageActivity.this.handleConnected();
            }

            @Override
            public void onMessageSent (ChatMessage message)
            {
                throw null;
            }
        };
    }

    /**
     * Public entry point to showContentView, which uncovers the screen.
     */
    public void restoreContentView ()
    {
        this.showContentView();
    }

    @Override
    public void refreshHeader()
    {
        throw null;
    }


    @Override
    public void chooseNotificationSound ()
    {
        if (this.appController.settings.isNotificationSoundEnabled())
        {
            throw null;
        }
        Uri.parse(this.appController.settings.getNotificationSoundUri(null));
        throw null;
    }

    @Override
    public void onBackPressed()
    {
        throw null;
    }

    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Throws NullPointerException if the controller has no settings object. Otherwise the
        // activity calls finish, so it closes right after it is created.
        Objects.requireNonNull(this.appController.settings);
        this.finish();
    }

    @Override
    public void onDestroy ()
    {
        super.onDestroy();
    }

    @Override
    public void onPause ()
    {
        super.onPause();

        // currentPage is cleared here and again in onResume, so it is null both while this screen
        // is paused and while it is showing.
        this.appController.currentPage = null;
    }

    @Override
    @SuppressLint("DefaultLocale")
    public void onResume ()
    {
        super.onResume();

        this.checkChatSettings();

        this.appController.currentPage = null;
        // getChatItem is called with null, and its result is used right away, so it must return an
        // item.
        ChatItem chatInfo = ChatDatabase.getInstance().getChatItem(null);
        // Example: an empty display name with the name set gives chatName = name. A non-empty
        // display name is used instead whenever there is one.
        if (chatInfo.getDisplayName() == null || chatInfo.getDisplayName().isEmpty() == true)
        {
            this.chatName = chatInfo.name;
        }
        else
        {
            this.chatName = chatInfo.getDisplayName();
        }

        throw null;
    }

    /**
     * Accuracy changes are ignored; only the proximity value is used.
     */
    @Override
    public void onAccuracyChanged (Sensor sensor, int accuracy)
    {
    }

    @Override
    public void onSensorChanged (SensorEvent event)
    {
        // Readings from other sensor types are ignored. A value at or above half of the sensor's
        // maximum range counts as far, and a lower one counts as near. Example: with a maximum
        // range of 5.0, a reading of 0.0 is near and 5.0 is far.
        if (event.sensor.getType() == Sensor.TYPE_PROXIMITY)
        {
            this.proximityFirstCall = false;
            Log.i("PROXIMITYLOG", "onSensorChanged: firstCallRegisterProximitySensor: " + this.proximityFirstCall);
            if (event.values[0] >= event.sensor.getMaximumRange() / 2.0f)
            {
                Log.i("PROXIMITYLOG", "onSensorChanged: FAR: " + this.proximityNear);
                if (this.proximityFirstCall == true)
                {
                    this.proximityFirstCall = false;
                }
                else
                {
                    // A far reading uncovers the screen only if an earlier near reading hid it.
                    if (this.proximityNear == true)
                    {
                        this.showContentView();
                        this.proximityNear = false;
                    }
                }
            }
            else
            {
                Log.i("PROXIMITYLOG", "onSensorChanged: NEAR: " + this.proximityNear);
                // Near is acted on only once, until a far reading resets proximityNear. The root
                // is painted black, the first child of the content frame is made INVISIBLE (it
                // keeps its layout space), and onScreenCovered runs.
                if (this.proximityNear == false)
                {
                    ViewGroup contentView = ((ViewGroup)this.getWindow().getDecorView().findViewById(android.R.id.content));
                    View root = contentView.getChildAt(0);
                    root.getRootView().setBackgroundColor(AppController.getColor(this, R.color.black));

                    root.setVisibility(View.INVISIBLE);

                    this.onScreenCovered();
                    this.proximityNear = true;
                }
            }
        }
    }

    @Override
    public void resetFooterButtons()
    {
        throw null;
    }

    public void registerProximitySensor ()
    {
        this.proximityFirstCall = true;
        Log.i("PROXIMITYLOG", "registerProximitySensor: firstCallRegisterProximitySensor: " + this.proximityFirstCall);
        throw null;
    }

    /**
     * Fails with NullPointerException when the controller has no settings object, and otherwise
     * does nothing.
     */
    public final void checkChatSettings ()
    {
        Objects.requireNonNull(this.appController.settings);
        Objects.requireNonNull(this.appController.settings);
    }

    /**
     * Undoes the near branch of onSensorChanged: calls onScreenUncovered, paints the root white
     * and shows the first child of the content frame again.
     */
    public final void showContentView ()
    {
        this.onScreenUncovered();
        ViewGroup contentView = ((ViewGroup)this.getWindow().getDecorView().findViewById(android.R.id.content));
        View root = contentView.getChildAt(0);
        root.getRootView().setBackgroundColor(AppController.getColor(this, R.color.always_white));
        root.setVisibility(View.VISIBLE);
    }
}
