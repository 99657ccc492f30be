package app.util;

import org.json.JSONObject;

/**
 * An event from the app's server (a chat line, a CTCP notice, a reply to a request), with the
 * request and notification kinds as NotificationType.
 */
public class ServerEvent {

    /** What a server event or a request's reply is about. */
    public enum NotificationType {
        NOTIFICATION_CHAT,
        NOTIFICATION_CTCP,
        NOTIFICATION_GET_ROOMS,
        NOTIFICATION_GET_CATEGORIES,
        NOTIFICATION_JOIN_CHANNEL,
        NOTIFICATION_CONFIRM_MESSAGES,
        NOTIFICATION_CREATE_GROUP,
        NOTIFICATION_UPDATE_GROUP,
        NOTIFICATION_REMOVE_GROUP,
        NOTIFICATION_GET_GROUP_INFO,
        NOTIFICATION_CHANGE_GROUP_MEMBER_PROPERTY,
        NOTIFICATION_GET_PRIVACY_SETTINGS,
        NOTIFICATION_GET_USER_RELATIONS_FROM,
        NOTIFICATION_GET_USER_INFO,
        NOTIFICATION_CHECK_NICK,
        NOTIFICATION_GENERIC,
        NOTIFICATION_SET_PUSH_TOKEN
    }

    /** The kind of file a message carries; the ordinal is the message's media type. */
    public enum FileCategory {
        TEXT, IMAGE, AUDIO, VIDEO, LOCATION, DOCUMENT, CONTACT, PROPOSAL, LINK, INFO,
        INPUT_CHOICE, INPUT_CHOICE_REPLY, OTHER, STICKER;

        public static FileCategory fromValue(int value) {
            FileCategory[] all = values();
            if (value >= 0 && value < all.length) {
                return all[value];
            }
            return TEXT;
        }
    }

    /** Delivery state of a sent message; the ordinal is the message status code. */
    public enum DeliveryPriority {
        NONE, ERROR, SENDING, SERVER_RECEIVED, CLIENT_RECEIVED, READ;

        public static DeliveryPriority fromValue(int value) {
            DeliveryPriority[] all = values();
            if (value >= 0 && value < all.length) {
                return all[value];
            }
            return NONE;
        }
    }

    public NotificationType type;
    /** The event's JSON data, when it has any. */
    public JSONObject payload;
    /** Sender's nick. */
    public String nick;
    /** Channel or group the event belongs to. */
    public String channel;
    public String text;
    public boolean isPrivate;
    public boolean hasTarget;
    /** Account data carried by sign-in replies. */
    public String name;
    public boolean verified;
    public String token;

    public ServerEvent() {
    }

    public ServerEvent(NotificationType type) {
        this.type = type;
    }
}
