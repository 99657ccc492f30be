/*
 * Mutable holder for one conversation-list row, filled field by field by its callers.
 * getDisplayName falls back to target, so the row has a label whenever target is set.
 */
package app.model;

/**
 * A row of the conversation list: a chat with a user or group and its last message.
 */
public class Conversation {
    public enum Type {CONVERSATION, USER}

    /**
     * Rows are CONVERSATION unless a caller sets USER.
     */
    public Type type = Type.CONVERSATION;
    /** The other user's nick or the group id. */
    public String target;
    public boolean isGroup;
    public boolean isBroadcast;
    public String displayName;
    public String lastMessage;
    public long lastMessageId;
    /** Delivery status of the last message (ServerEvent.DeliveryPriority ordinal). */
    public int status;
    /** Kind of the last message (ServerEvent.FileCategory ordinal). */
    public int messageType;
    public boolean isOutgoing;
    public String senderName;
    public long time;
    /** Unread messages; negative while not loaded. */
    public int unreadCount = -1;
    public boolean muted;
    public boolean showHeader;
    public String userData;

    public Conversation() {
    }

    public String getDisplayName() {
        // An empty displayName counts as missing, unlike ChatItem.getDisplayName, which returns
        // name unchanged.
        return displayName != null && !displayName.isEmpty() ? displayName : target;
    }

    public long getTime() {
        return time;
    }
}
