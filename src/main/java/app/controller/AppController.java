/*
 * Holds the app-wide state in one object, reached through the static instance field, and drives
 * the server API through DeviceClient. initialize builds the settings and the client, pushes the
 * session's credentials into the client, then fetches settings and relations; reset repeats this
 * after a sign-in or sign-out. Each fetch method returns at once without a session; otherwise it
 * stores the reply through ChatDatabase and tells every registered AuthBase. The call half keeps
 * the joined media channel, the MediaServer connection and the send and receive flags, and
 * notifyCallState pushes the two flags the listeners watch.
 */
package app.controller;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.base.core.common.NotificationHelper;
import app.channel.ChannelSync;
import app.core.client.model.ChannelUser;
import app.core.media.AudioController;
import app.channel.RoomCache;
import app.chat.ChatMessage;
import app.chat.attachment.Category;
import app.model.ChatSession;
import app.model.GroupInfo;
import app.data.ChatDatabase;
import app.data.Session;
import app.multicast.MulticastDaemon;
import app.multicast.ToastResultListener;
import app.shared.core.ui.BaseActivity;
import app.util.Logger;
import app.util.ServerEvent;
import callstub.MediaServer;
import app.util.StorageUtil;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import tv.ip.my.activities.VideoActivity2;
import tv.ip.my.gcm.MyFcmListenerService;
import tv.ip.my.util.AppWebView;
import tv.ip.permission.PermissionListener;

/**
 * The app's controller singleton: the settings, the API client, the signed-in user's state and
 * the listeners (AuthBase) that hear its events.
 */
public class AppController implements DeviceClient.SessionHandler {
    private static final String TAG = "AppController";

    /**
     * Static and never set in this class; code that calls AppController.instance, as the UI
     * callbacks do, needs it to be set first.
     */
    public static AppController instance;
    public static boolean debugLogging = false;

    public final Application application;
    public final RemoteConfig remoteConfig;
    public AppSettings settings;
    public DeviceClient client;
    /** The screen in front, set by BaseActivity while it is resumed. */
    public Activity currentActivity;
    public String sipChannel;
    /** The channel being watched, or null. */
    public String channelId;
    public Object currentPage;
    public boolean appearOnline = true;
    public boolean audioMuted;
    /** The watched channel goes on as audio only while other screens are open. */
    public boolean audioOnly;
    /** Nicks of the users online now. */
    public final Set<String> onlineUsers = new HashSet<>();
    /** Names of the class rooms (channels that are rooms). */
    public final Set<String> rooms = new HashSet<>();
    /** Nicks of the users typing, and of those recording audio, to the local user now. */
    public final Set<String> typingUsers = Collections.synchronizedSet(new HashSet<String>());
    public final Set<String> recordingUsers = Collections.synchronizedSet(new HashSet<String>());
    /** The web tab's WebView while no web tab shows it, so its page survives. */
    public AppWebView sharedWebView;

    /** The user's classes (rooms) as the server lists them. */
    public final RoomCache roomCache = new RoomCache();
    /** The channel categories and the choice of the current one. */
    public final ChannelSync channelSync = new ChannelSync();
    /** The current channel category's id. */
    public String categoryId;
    /** Ids of the messages whose file is downloading. */
    private final Set<Long> pendingDownloads = Collections.synchronizedSet(new HashSet<Long>());

    /**
     * A copy-on-write list, so a listener may add or remove itself inside a callback, and the
     * loops over it, often on network threads, see a stable snapshot.
     */
    private final List<AuthBase> listeners = new CopyOnWriteArrayList<>();
    private final NotificationHelper notificationHelper = new NotificationHelper();

    public AppController(Application application, RemoteConfig remoteConfig) {
        this.application = application;
        this.remoteConfig = remoteConfig;
    }

    /**
     * Loads the settings from ChatDatabase and the Session (both opened by the Application before)
     * and makes the API client.
     */
    public void initialize() {
        // Settings come first because categoryId, updateSessionInfo and every later step read
        // them.
        settings = new AppSettings(application);
        categoryId = settings.lastCategory;
        // An existing client is kept, so calling initialize again does not drop its state.
        if (client == null) {
            client = new DeviceClient(this);
        }
        // Credentials must reach the client before fetchSessionData, which asks the client whether
        // a session exists.
        updateSessionInfo();
        fetchSessionData();
        // null means the choice was never stored, so the default of true stands.
        Boolean appear = ChatDatabase.instance.getBoolean("privacy_appear_online_key");
        if (appear != null) {
            appearOnline = appear;
        }
        // The multicast peer's answer marks the app ready, so that streams can register with it.
        MulticastDaemon.startProbe(new ToastResultListener(application), "status");
    }

    /** Reloads the settings and the session after a sign-in or sign-out. */
    public void reset() {
        // The profile is taken again from Session, so after a sign-out settings.session is
        // whatever Session now gives (possibly null), and updateSessionInfo then clears the
        // client's credentials.
        settings.session = Session.instance.getProfile();
        settings.loadSettings();
        updateSessionInfo();
        fetchSessionData();
        // Listeners hear onDataChanged only after the client already holds the new credentials.
        for (AuthBase l : listeners) {
            l.onDataChanged();
        }
    }

    /**
     * With a session (after a sign-in, or at a start): fetches the deployment's settings and the
     * user's relations, and registers a push token that came before the session.
     */
    private void fetchSessionData() {
        if (!client.hasSession()) {
            return;
        }
        fetchSettings();
        fetchUserRelations();
        // A push token that arrived without a session is kept under PENDING_TOKEN_KEY; it is
        // removed before registering so it is handed over only once.
        String token = ChatDatabase.instance.getString(MyFcmListenerService.PENDING_TOKEN_KEY);
        if (token != null) {
            ChatDatabase.instance.removeKey(MyFcmListenerService.PENDING_TOKEN_KEY);
            MyFcmListenerService.register(client, token);
        }
    }

    /**
     * Fetches the deployment's settings and applies them: through AppSettings' persisting setter
     * where there is one, else stored under the key loadSettings reads; then, when the server gave
     * any, the settings load again. A key the server doesn't send keeps its value.
     */
    public void fetchSettings() {
        if (!client.checkSession()) {
            return;
        }
        client.request(String.format("/device/%s/settings", client.deviceId), ServerEvent.NotificationType.NOTIFICATION_GENERIC,
                new JsonResponseCallback() {
                    @Override
                    public void onSuccess(Object response, ServerEvent.NotificationType type) throws JSONException {
                        // Example: body {"user_role":"teacher","x":"1"} calls
                        // setUserRole("teacher", true) and stores "x" as "1" in ChatDatabase; a
                        // non-array value under one of the list keys makes getJSONArray throw, and
                        // the keys after it are not applied.
                        JSONObject body = ((JSONObject) response).getJSONObject("body");
                        for (Iterator<String> keys = body.keys(); keys.hasNext(); ) {
                            String key = keys.next();
                            if (key.equals("GLOBAL_DB_IRM_SERVER_LIST_KEY")) {
                                settings.setIrmServerList(body.getJSONArray(key), true);
                            } else if (key.equals("GLOBAL_DB_WHITE_LIST_DOMAINS_key")) {
                                settings.setWhiteListDomains(body.getJSONArray(key), true);
                            } else if (key.equals("sns_topics_key")) {
                                settings.setSnsTopics(body.getJSONArray(key));
                            } else if (key.equals("user_role")) {
                                settings.setUserRole(body.getString(key), true);
                            } else {
                                ChatDatabase.instance.setString(key, body.getString(key));
                            }
                        }
                        // An empty body changes nothing, so the reload is skipped.
                        if (body.length() > 0) {
                            settings.loadSettings();
                        }
                    }
                });
    }

    /**
     * Fetches the user's relations, stores each related user's flags and name in my_user (the
     * others keep no relation) and hands NOTIFICATION_GET_USER_RELATIONS_FROM to the listeners.
     */
    public void fetchUserRelations() {
        if (!client.checkSession()) {
            return;
        }
        client.request(String.format("/device/%s/relations", client.deviceId), ServerEvent.NotificationType.NOTIFICATION_GET_USER_RELATIONS_FROM,
                new JsonResponseCallback() {
                    @Override
                    public void onSuccess(Object response, ServerEvent.NotificationType type) throws JSONException {
                        JSONArray body = ((JSONObject) response).getJSONArray("body");
                        List<ChatSession> users = new ArrayList<>();
                        for (int i = 0; i < body.length(); i++) {
                            JSONObject json = body.getJSONObject(i);
                            ChatSession user = new ChatSession(json.getString("nick"));
                            // A JSON null name becomes a Java null rather than the text "null"; a
                            // missing flag reads as false.
                            user.name = json.isNull("name") ? null : json.getString("name");
                            user.follower = json.optBoolean("follower");
                            user.following = json.optBoolean("following");
                            user.blocked = json.optBoolean("blocked");
                            user.friend = json.optBoolean("friend");
                            users.add(user);
                        }
                        // The whole list goes to saveRelations at once, and the listeners hear of
                        // it only after it is stored.
                        ChatDatabase.instance.saveRelations(users);
                        ServerEvent event = new ServerEvent(type);
                        for (AuthBase l : listeners) {
                            l.onRelationsUpdated(event);
                        }
                    }
                });
    }

    /** Hands the signed-in account's device id and token to the API client. */
    public void updateSessionInfo() {
        UserProfile profile = settings.session;
        // Without a profile both become null, which clears the credentials of a previous account.
        client.deviceId = profile == null ? null : profile.login;
        client.token = profile == null ? null : profile.token;
    }

    public NotificationHelper getNotificationHelper() {
        return notificationHelper;
    }

    // ---- listeners

    public void addListener(AuthBase listener) {
        // Adding the same listener twice leaves one entry, so it is not told twice.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(AuthBase listener) {
        listeners.remove(listener);
    }

    public List<AuthBase> getListeners() {
        // A copy, so the caller can change it without touching the registrations.
        return new ArrayList<>(listeners);
    }

    // ---- account

    /** The local user's nick. */
    public String getLocalChannel() {
        // null before initialize and while no one is signed in.
        return settings == null || settings.session == null ? null : settings.session.nick;
    }

    public String getDeviceKey() {
        return client.deviceId;
    }

    public String getServerName() {
        return settings.defaultServerHost;
    }

    /** Signed in on the account server, with the user's profile still to create. */
    public boolean isSignedIn() {
        UserProfile p = settings.session;
        // True only between the sign-in and the creation of a nick; once the profile has a nick it
        // is false.
        return p != null && p.loggedIn && (p.nick == null || p.nick.isEmpty());
    }

    /** A signed-in account may use the app. */
    public boolean hasEngineAccess() {
        return Session.instance != null && Session.instance.isLoggedIn();
    }

    /** A nick: a letter or "_" first, then letters, digits or "_", 5 to 21 characters. */
    public boolean isValidIdentifier(String nick) {
        // Example: "_user" (5 characters) and "a1234567890123456789_" (21) pass; "abcd" is too
        // short and "1abcd" starts with a digit.
        return nick != null && nick.matches("[A-Za-z_][A-Za-z0-9_]{4,20}");
    }

    public boolean isValidName(String name) {
        return name != null && !name.trim().isEmpty();
    }

    /** Opens the sign-up and sign-in screen as the only screen. */
    public void startRegistrationActivity(Activity activity) {
        Intent intent = new Intent().setClassName(activity, "tv.ip.my.activities.CustomRegistrationActivity");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }

    /** A request found no session: the listeners hear it as a disconnection and an auth error. */
    @Override
    public void onSessionMissing() {
        Logger.info(TAG, "request without a session");
        for (AuthBase l : listeners) {
            l.onDisconnected();
            l.showAuthError();
        }
    }

    /** Tells the server whether the user appears online to others. */
    public void sendAppearOnline(boolean online) {
        // Kept locally even without a session, but in that case it is not sent.
        appearOnline = online;
        if (!client.checkSession()) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("online", online);
        } catch (JSONException e) {
            // The key is a literal, so put is not expected to fail; any failure is turned into an
            // unchecked exception.
            throw new IllegalStateException(e);
        }
        // The callback is null, so the reply is not looked at.
        client.post(String.format("/device/%s/presence", client.deviceId),
                RequestBody.create(RequestSigner.jsonType(), json.toString()),
                ServerEvent.NotificationType.NOTIFICATION_GENERIC, null);
    }

    /** Whether the user is online. */
    public boolean isOnline(String nick) {
        // onlineUsers must hold lower-case nicks for this lookup to match.
        return nick != null && onlineUsers.contains(nick.toLowerCase());
    }

    // ---- server replies and events

    /**
     * The default handling of a failed request: an expired or refused session (401) reaches the
     * listeners' showAuthError; the rest is logged.
     */
    public void handleResponse(ApiResponse response, ServerEvent.NotificationType type, Object errors) {
        Logger.info(TAG, "request failed " + type + ": " + response + " " + errors);
        // Only a 401 reaches the listeners; every other status, including 0 when no reply came, is
        // only logged.
        if (response != null && response.statusCode == 401) {
            for (AuthBase l : listeners) {
                l.showAuthError();
            }
        }
    }

    /** Hands a local chat event (a message made on this device) to the listeners. */
    public void notifyMessage(ServerEvent event) {
        for (AuthBase l : listeners) {
            l.onChatEvent(event);
        }
    }

    /** The server's clock: the local time corrected by the measured difference. */
    public long getServerTime() {
        // Example: a local clock of 1,000,000 and a serverTimeDiff of -2,000 give 998,000; without
        // settings the local clock is used.
        return System.currentTimeMillis() + (settings == null ? 0 : settings.serverTimeDiff);
    }

    /** Midnight (local time) of the day of time. */
    public static long startOfDay(long time) {
        // Uses the default time zone, so the same instant can map to a different midnight on a
        // device in another zone.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    public static int getColor(Context context, int colorRes) {
        return ContextCompat.getColor(context, colorRes);
    }

    // ---- servers

    /** Base URL of the images and other static content. */
    public String resolveBannerUrl(boolean secure, boolean thumb) {
        return settings.staticUrl;
    }

    /** The custom server's host, chosen in the server settings. */
    public String getCustomServerHost() {
        String host = ChatDatabase.instance.getString("sip_server");
        // A null or an empty host both fall back to the default host.
        return host != null && !host.isEmpty() ? host : settings.defaultServerHost;
    }

    /** The custom server's port, chosen in the server settings. */
    public int getCustomServerPort() {
        Integer port = ChatDatabase.instance.getInt("irm_server_port_key");
        // An unset port falls back to DEFAULT_SIP_PORT.
        return port != null ? port : AppSettings.DEFAULT_SIP_PORT;
    }

    /** Whether the channel name is a class room's. */
    public boolean isRoom(String name) {
        return rooms.contains(name);
    }

    // ---- calls

    /** Hands the media server's news for the joined call to the call screen. */
    public AudioController audioController = new AudioController();
    /** The media server; network.client is this app's connection while a call is joined. */
    public MediaServer network = new MediaServer();
    /** How the call shows its media: pip, main and primary nicks, nick filter. */
    public PipState pipState = new PipState();
    /** camera.enabled: the local camera is sending video. */
    public final CameraState camera = new CameraState();
    public boolean pttCall = false;
    /** The user turned the camera off (setup screen and settings panel). */
    public boolean videoOff = false;
    public boolean isMuted = false;
    /** Receiving call audio (the speaker); audioRxOffByUser is set while the user has it off. */
    public boolean audioRxEnabled = true;
    public boolean audioRxOffByUser = false;
    /** Receiving video; videoRxOffByUser is set while the user has it off. */
    public boolean videoRxEnabled = true;
    public boolean videoRxOffByUser = false;
    /** Set while a capture switch is under way; the settings panel then leaves capture alone. */
    public boolean captureSwitching = false;
    public boolean txActive = false;

    public static class CameraState {
        public boolean enabled;
    }

    /** Connects to the media server in the channel (channelId), leaving any call before. */
    public void joinCall(String channel) {
        // Leaving first closes any earlier connection and resets the flags before channelId is set
        // for the new call.
        leaveCall();
        channelId = channel;
        audioController.connecting = true;
        // connect gets audioController, so the media server's news reaches the call screen through
        // it.
        network.client = network.connect(channel, getLocalChannel(), audioController);
    }

    public void leaveCall() {
        if (network.client != null) {
            // The connection is dropped and nulled, so hasActiveSession and the api calls below
            // see no call.
            network.client.disconnect();
            network.client = null;
        }
        txActive = false;
        camera.enabled = false;
        channelId = null;
        // A new list instead of clearing the old one, so code still holding the old list keeps its
        // contents.
        audioController.members = new ArrayList<>();
    }

    public boolean hasActiveSession() {
        return network.client != null;
    }

    /**
     * Starts or stops sending on the joined call; stopping with endSession also leaves it.
     */
    public void requestTransmission(String channel, boolean on, boolean endSession) {
        // Set even with no connection, so the flag can differ from what the media server knows.
        txActive = on;
        if (network.client != null) {
            network.client.api.requestTransmission(on);
        }
        // leaveCall runs after the stop request, so the server hears of the stop before the
        // connection closes; leaveCall also resets txActive and channelId.
        if (!on && endSession) {
            leaveCall();
        }
        // Listeners are told last, so they see the final flags, including those leaveCall reset.
        notifyCallState();
    }

    /** Tells the listeners the call changed: whether video is received, and whether this app sends. */
    public void notifyCallState() {
        for (AuthBase l : listeners) {
            l.onStateChanged(videoRxEnabled, txActive);
        }
    }

    public boolean isTxActive() {
        return txActive;
    }

    public void muteAudio() {
        isMuted = true;
    }

    public void unmuteAudio() {
        isMuted = false;
    }

    public void requestAudioRx(boolean on) {
        audioRxEnabled = on;
        notifyCallState();
    }

    /** Off, the media server sends this app no video. */
    public void setVideoRx(boolean on) {
        videoRxEnabled = on;
        // Without a connection only the flag changes and the listeners are told.
        if (network.client != null) {
            if (on) {
                network.client.api.requestSelectMediaIdRxAll();
            } else {
                // An empty id set selects no media to receive.
                network.client.api.requestSelectMediaIdRxSet(new int[0], false, false);
            }
        }
        notifyCallState();
    }

    /** A private call's channel id is the other user's nick with "-p" or "-c". */
    public boolean isPrivateChannel() {
        // Example: "alice-p" and "alice-c" are private; "alice" is a group channel.
        return channelId != null && (channelId.endsWith("-p") || channelId.endsWith("-c"));
    }

    public boolean isGroupChannel() {
        return channelId != null && !isPrivateChannel();
    }

    /** A class room's call. */
    public boolean isClassMode() {
        return channelId != null && rooms.contains(channelId);
    }

    public boolean isChannelJoined(String channel) {
        return channel != null && channel.equalsIgnoreCase(channelId);
    }

    /** The other user of a private call. */
    public String getPeerId() {
        // Drops the two-character suffix, so "alice-p" gives "alice"; outside a private call the
        // result is empty, not null.
        return isPrivateChannel() ? channelId.substring(0, channelId.length() - 2) : "";
    }

    /** The nick the local camera is shown under; empty for the local user's own. */
    public String getSessionKey() {
        return "";
    }

    public ChannelUser findMember(String nick) {
        for (ChannelUser user : audioController.members) {
            // Case is ignored, so a nick written in another case still finds the member.
            if (user.username.equalsIgnoreCase(nick)) {
                return user;
            }
        }
        return null;
    }

    /** The media shown as pip, or null. */
    public ChannelUser getPipMedia() {
        // An empty mainNick skips the lookup; the pip is returned only when it is enabled and the
        // member is live.
        ChannelUser user = pipState.mainNick.isEmpty() ? null : findMember(pipState.mainNick);
        return pipState.enabled && user != null && user.mlive ? user : null;
    }

    // ---- conversations and groups

    /** Whether the user is typing to the local user. */
    public boolean isTyping(String nick) {
        // Looked up in lower case, like isOnline.
        return nick != null && typingUsers.contains(nick.toLowerCase());
    }

    /** Whether the user is recording audio to the local user. */
    public boolean isRecording(String nick) {
        return nick != null && recordingUsers.contains(nick.toLowerCase());
    }

    /** Forgets the live state (typing, recording) of a conversation that is removed. */
    public void clearLiveState(String target) {
        // null is ignored; the target is lower-cased the same way the lookups are.
        if (target == null) return;
        typingUsers.remove(target.toLowerCase());
        recordingUsers.remove(target.toLowerCase());
    }

    /**
     * Fetches the private messages the server holds for the user (all of them, or those newer than
     * the last fetch), stores them in their conversations and tells the listeners.
     */
    public void fetchMessages(boolean all) {
        if (!client.checkSession()) {
            return;
        }
        // since is null for a full fetch, and also when no fetch time was stored yet; then the
        // path has no query.
        final Long since = all ? null : ChatDatabase.instance.getLong("messages_fetched_at");
        // Example: since 1700 gives /device/<id>/message?since=1700.
        String path = String.format("/device/%s/message", client.deviceId) + (since != null ? "?since=" + since : "");
        client.request(path, ServerEvent.NotificationType.NOTIFICATION_CHAT, new JsonResponseCallback() {
            @Override
            public void onSuccess(Object response, ServerEvent.NotificationType type) throws JSONException {
                JSONArray body = ((JSONObject) response).getJSONArray("body");
                // Tracks the newest timestamp; an empty reply stores since again, or 0 for a full
                // fetch.
                long newest = since != null ? since : 0;
                for (int i = 0; i < body.length(); i++) {
                    // Each message is stored as it is read; a malformed item throws and stops the
                    // loop before the fetch time is saved, so the next fetch starts from the old
                    // time.
                    newest = Math.max(newest, storeMessage(body.getJSONObject(i)).timestamp);
                }
                ChatDatabase.instance.setLong("messages_fetched_at", newest);
                for (AuthBase l : listeners) {
                    l.onChatListChanged();
                }
            }
        });
    }

    /** Fetches the user's groups, caches each with its members and gives each a conversation. */
    public void fetchGroups() {
        if (!client.checkSession()) {
            return;
        }
        client.request(String.format("/device/%s/group", client.deviceId), ServerEvent.NotificationType.NOTIFICATION_GET_GROUP_INFO,
                new JsonResponseCallback() {
                    @Override
                    public void onSuccess(Object response, ServerEvent.NotificationType type) throws JSONException {
                        JSONArray body = ((JSONObject) response).getJSONArray("body");
                        for (int i = 0; i < body.length(); i++) {
                            // Each group replaces its cached copy and gets a conversation; a parse
                            // error stops the loop, with the earlier groups saved and the
                            // listeners not told.
                            saveGroup(body.getJSONObject(i));
                        }
                        for (AuthBase l : listeners) {
                            l.onChatListChanged();
                        }
                    }
                });
    }

    /**
     * Fetches one group's data into the cache; a group the server no longer has for the user is
     * marked gone. message, when given, is then stored in the group's chat.
     */
    public void fetchGroupInfo(final String groupId, final ServerEvent message) {
        // Goes through getGroup rather than request, and both reply paths end in done.
        client.getGroup(groupId, true, new JsonResponseCallback() {
            @Override
            public void onSuccess(Object response, ServerEvent.NotificationType type) throws JSONException {
                GroupInfo group = saveGroup(((JSONObject) response).getJSONObject("body"));
                done(group);
            }

            @Override
            public void onError(ApiResponse response, Object errors, ServerEvent.NotificationType type) {
                // Only a 404 marks the group gone; other errors leave the cache as it was.
                if (response != null && response.statusCode == 404) {
                    ChatDatabase.instance.setGroupDeleted(groupId, true);
                }
                // The cached copy, which is null for a group never cached, still goes through
                // done, so the message is stored and the list refreshes.
                done(ChatDatabase.instance.getGroup(groupId));
            }

            private void done(GroupInfo group) {
                try {
                    // The message is stored after the group is saved, so its group's conversation
                    // already exists.
                    if (message != null && message.payload != null) {
                        storeMessage(message.payload);
                    }
                } catch (JSONException e) {
                    Logger.error(TAG, "fetchGroupInfo message", e);
                }
                for (AuthBase l : listeners) {
                    // onGroupUpdated is skipped for a missing group, but onChatListChanged is
                    // always called.
                    if (group != null) {
                        l.onGroupUpdated(group);
                    }
                    l.onChatListChanged();
                }
            }
        });
    }

    /** A group as the API sends it, stored in the cache with its members and conversation. */
    private GroupInfo saveGroup(JSONObject json) throws JSONException {
        GroupInfo g = new GroupInfo();
        g.id = json.getString("id");
        // A group without a name is shown under its id.
        g.name = json.optString("name", g.id);
        g.avatarId = json.has("avatar_id") ? json.getString("avatar_id") : null;
        g.inviteToken = json.has("invite_token") ? json.getString("invite_token") : null;
        g.muted = json.optBoolean("mute");
        g.broadcast = json.optBoolean("broadcast");
        g.followers = json.optBoolean("followers");
        g.owner = json.optBoolean("owner");
        g.admin = json.optBoolean("admin");
        // Stays null when the reply has no members array; an empty array gives an empty list.
        List<String> members = null;
        JSONArray list = json.optJSONArray("members");
        if (list != null) {
            members = new ArrayList<>();
            for (int i = 0; i < list.length(); i++) {
                members.add(list.getJSONObject(i).getString("nick"));
            }
        }
        ChatDatabase.instance.saveGroup(g, members);
        // Every saved group gets a conversation named after the group and marked broadcast exactly
        // when the group is.
        ChatDatabase.instance.ensureConversation(g.id, true, g.broadcast, g.name);
        return g;
    }

    /** Stores a message as the API sends it in its conversation; one the local user sent is outgoing. */
    private ChatMessage storeMessage(JSONObject json) throws JSONException {
        ChatMessage m = new ChatMessage();
        m.id = json.getLong("id");
        m.timestamp = json.optLong("timestamp");
        m.type = json.optInt("type");
        m.status = json.optInt("status");
        m.text = json.has("text") ? json.getString("text") : null;
        m.sender = json.has("sender") ? json.getString("sender") : null;
        m.target = json.has("target") ? json.getString("target") : null;
        m.groupId = json.has("group_id") ? json.getString("group_id") : null;
        // A message with a group_id is a group message; one without it is private.
        m.isGroup = m.groupId != null;
        m.isSystem = json.optBoolean("system");
        // Outgoing when the sender matches the local nick in any case; with no local nick, nothing
        // is outgoing.
        ChatDatabase.instance.saveMessage(m, m.sender != null && m.sender.equalsIgnoreCase(getLocalChannel()));
        return m;
    }

    // ---- channels and chat files

    /** The channel categories, as last listed by the server. */
    public List<Category> getCategories() {
        return channelSync.getCategories();
    }

    /** Makes the category current and keeps it for the next start. */
    public void setCategory(String category) {
        categoryId = category;
        // Written to the database and to settings together, so the value kept for the next start
        // and the one in memory agree.
        ChatDatabase.getInstance().setString("last_category_key", category);
        settings.lastCategory = category;
    }

    /**
     * Joins the channel (with its key, "" for none) on the server; a joined channel is a room of the
     * user's, shown on the call screen once the camera and microphone are allowed (a denial does
     * nothing).
     */
    public void joinChannelInternal(String key, final String channel) {
        // quote escapes the key into a JSON string, so a key with quotes still gives valid JSON:
        // the key a"b gives {"key":"a\"b"}.
        RequestBody body = RequestBody.create(RequestSigner.jsonType(), "{\"key\":" + JSONObject.quote(key) + "}");
        client.post(String.format("/device/%s/channel/%s/join", client.deviceId, channel), body,
                ServerEvent.NotificationType.NOTIFICATION_JOIN_CHANNEL, new JsonResponseCallback() {
                    @Override
                    public void onSuccess(Object response, ServerEvent.NotificationType type) {
                        // The channel counts as a room at once, even if permission is then denied
                        // and no call opens.
                        rooms.add(channel);
                        // Camera and microphone are asked for together; when granted, openChannel
                        // joins the call, leaving any earlier one.
                        BaseActivity.requestPermission(application, new PermissionListener() {
                            @Override
                            public void onPermissionGranted() {
                                openChannel(channel);
                            }

                            @Override
                            public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                            }
                        }, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
                    }
                });
    }

    /**
     * Opens a call on the local user's own channel, where the called users join it; the call
     * screen opens on its setup, muted as audioMuted says.
     */
    public void startCall(Activity activity, ArrayList<String> users) {
        // The call starts muted when the saved preference says so.
        isMuted = audioMuted;
        // The caller's own channel becomes the call's channel; joinCall leaves any earlier call.
        joinCall(getLocalChannel());
        Intent intent = new Intent(activity, VideoActivity2.class);
        intent.putStringArrayListExtra("EXTRA_USERS", users);
        intent.putExtra(VideoActivity2.EXTRA_SETUP, true);
        activity.startActivity(intent);
    }

    /** Shows a joined channel's media on the call screen, on its setup first. */
    public void openChannel(String channel) {
        joinCall(channel);
        Intent intent = new Intent(application, VideoActivity2.class);
        // Started from the application context rather than an activity, and Android requires a new
        // task for that.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(VideoActivity2.EXTRA_SETUP, true);
        application.startActivity(intent);
    }

    public boolean isPending(long messageId) {
        return pendingDownloads.contains(messageId);
    }

    /**
     * Starts the download of a received message's file from the content server into the app's
     * storage; when it is there the message holds its path and the listeners hear of it.
     */
    public void onMessageReceived(final ChatMessage message) {
        // add returns false for a message already downloading, so a second call while the first
        // runs does nothing; a message without a file also does nothing.
        if (message.fileId == null || !pendingDownloads.add(message.id)) {
            return;
        }
        // The file is fetched from staticUrl plus /file/<fileId> on OkHttp's background thread;
        // the callbacks run there, not on the UI thread.
        Request request = new Request.Builder().url(settings.staticUrl + "/file/" + message.fileId).build();
        client.http.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.error(TAG, "download " + message.fileId, e);
                downloadDone(message);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // try-with-resources closes the body whatever happens.
                try (ResponseBody data = response.body()) {
                    if (response.isSuccessful() && data != null) {
                        File file = new File(StorageUtil.getDirectory(application),
                                message.fileName != null ? message.fileName : message.fileId);
                        try (FileOutputStream out = new FileOutputStream(file)) {
                            // bytes() reads the whole file into memory before it is written.
                            out.write(data.bytes());
                        }
                        message.localPath = file.getAbsolutePath();
                        message.downloaded = true;
                    }
                } finally {
                    // In finally, so a failed status, an empty body or a write error still clears
                    // the pending mark; in those cases the message stays not downloaded.
                    downloadDone(message);
                }
            }
        });
    }

    private void downloadDone(ChatMessage message) {
        // Removing the id lets a later call start the download again.
        pendingDownloads.remove(message.id);
        for (AuthBase l : listeners) {
            // The listeners hear of every finished attempt, failed or not, with the message's
            // status turned into a delivery priority.
            l.onMessageStatusChanged(message.id, ServerEvent.DeliveryPriority.fromValue(message.status), true);
        }
    }
}
