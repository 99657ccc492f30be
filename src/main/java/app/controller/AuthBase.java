/*
 * A base class for listeners: it holds an optional Context and defines one hook per event, each an
 * empty method. A subclass overrides only the events it needs and inherits silence for the rest.
 * Nothing in this class fixes the order or the thread of the calls; the code that dispatches them
 * sets both.
 */
package app.controller;

import android.content.Context;

import java.util.List;

import app.chat.ChatMessage;
import app.model.GroupInfo;
import app.util.ServerEvent;

/**
 * A listener of the controller's events. Every method does nothing by default; a screen or part
 * overrides the ones it needs and registers it with AppController.addListener.
 */
public class AuthBase {
    /**
     * This is null when the no-argument constructor is used, so an override that needs a Context
     * must either check for null or be built with the other constructor.
     */
    public final Context context;

    public AuthBase() {
        this(null);
    }

    public AuthBase(Context context) {
        this.context = context;
    }

    // session and account
    public void showAuthError() {
    }

    public void onReady() {
    }

    public void onSessionRestored() {
    }

    // connection
    public void onConnected() {
    }

    public void onDisconnected() {
    }

    /**
     * The three flags are separate parameters, and nothing here stops more than one of them from
     * being true at once, so an override should not treat them as exclusive.
     */
    public void onConnectionChanged(boolean connected, boolean reconnecting, boolean failed, String message) {
    }

    public void onStateChanged() {
    }

    /**
     * This overload is a separate hook from the no-argument onStateChanged, so overriding one of
     * them does not receive calls made to the other.
     */
    public void onStateChanged(boolean receivingVideo, boolean addCapture) {
    }

    public void onStatusText(String text) {
    }

    /** The sponsored connection's level (a ConnectLevel name), a second after it changed. */
    public void onLordatraStateChanged(String level, String sessionId) {
    }

    // server events
    public void onServerEvent(ServerEvent event) {
    }

    public void onNotification(ServerEvent event) {
    }

    public void onChatEvent(ServerEvent event) {
    }

    public void onRelationsUpdated(ServerEvent event) {
    }

    // chat
    public void onChatListChanged() {
    }

    public void onDataChanged() {
    }

    public void onMessageReceived(ChatMessage message) {
    }

    public void onMessageSent(ChatMessage message) {
    }

    /**
     * The item is identified by its list id, not by a ChatMessage. The force flag is passed
     * through as given, and the empty default ignores it.
     */
    public void onMessageStatusChanged(long listItemId, ServerEvent.DeliveryPriority priority, boolean force) {
    }

    public void onChatSettingsChanged(boolean vibrateOnMessage, boolean autoSaveEmbeddedMedia, boolean displayYouTubeVideos, String timeStamp) {
    }

    public void onRoomsChanged(List<String> rooms) {
    }

    // users and groups
    public void onNickChanged(String oldNick, String newNick, String channel, String name) {
    }

    public void onUserJoined(String nick) {
    }

    public void onUserLeft(String nick) {
    }

    public void onUserStatusChanged(String nick) {
    }

    public void onUserUpdated(String nick) {
    }

    public void onUserRemoved(String nick) {
    }

    public void onGroupUpdated(GroupInfo group) {
    }

    public void onGroupInfoReceived(GroupInfo group) {
    }
}
