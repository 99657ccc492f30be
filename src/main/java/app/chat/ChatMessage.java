/*
 * Holds one chat message: the core fields, attachment fields filled per kind, and display flags
 * set by the list adapter. prepare fills in a new local message's time and id. toEvent wraps the
 * message as a NOTIFICATION_CHAT ServerEvent, carrying toJson's form as its payload. ViewHolder
 * caches a row's views for the attachment row classes.
 */
package app.chat;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.ServerEvent;
import tv.ip.my.util.AppImageView;

/**
 * A chat message, sent or received, in a private chat, group or channel, with what its kind
 * (type, a ServerEvent.FileCategory ordinal) carries.
 */
public class ChatMessage {
    /**
     * The server's id, or the local time set by prepare until the server answers.
     */
    public long id;
    /**
     * Milliseconds since the epoch, the unit prepare takes from System.currentTimeMillis.
     */
    public long timestamp;
    /** Kind: ServerEvent.FileCategory ordinal (0 text, 1 image, ... 9 group info, 13 sticker). */
    public int type;
    /** Delivery status: ServerEvent.DeliveryPriority ordinal. */
    public int status;
    public String text;
    public String sender;
    /** The other user's nick or the channel name. */
    public String target;
    public String groupId;
    public boolean isGroup;
    public boolean isChannel;
    public boolean isSystem;
    public boolean outgoing;
    /**
     * Part of the row's view type in ChatAdapter, so a highlighted message gets its own recycled
     * layout.
     */
    public boolean highlighted;
    public boolean autoDownload;

    // attachment data
    public String fileName;
    public String fileId;
    public String localPath;
    public boolean downloaded;
    /** Preview image: a base64 thumbnail, or an image URL for links and proposals. */
    public String image;
    public String sticker;
    public String name;
    public String primaryText;
    public String description;
    public String detail;
    public String link;
    public String caption;
    public String price;
    /**
     * Recomputed by the adapter on every bind rather than stored.
     */
    public boolean showDateHeader;
    public String dateHeaderText;

    public ChatMessage() {
    }

    /** The views of a message row, kept as the row's tag by the chat attachments. */
    public static class ViewHolder {
        public TextView statusText;
        public ImageView sendingIcon;
        public ImageView srvRcvIcon;
        public ImageView cliRcvIcon;
        public ImageView readIcon;
        public ImageView failedIcon;
        public TextView nameText;
        public ViewGroup balloonParent;
        public View chatBubble;
        public TextView dateText;
        public TextView dateHeader;
        public AppImageView thumbImage;
        public TextView messageText;
        public View llabView;
        public TextView titleText;
        public TextView descriptionText;
        public TextView linkText;
        public View downloadView;
        public View downloadButton;
        public ProgressBar downloadProgress;
        public View selectionView;
        public TextView txtType;
        public View btnAction;
    }

    public boolean isSent() {
        return outgoing;
    }

    /** A channel message that asks to be downloaded whatever the network. */
    public boolean shouldAutoDownload() {
        return autoDownload;
    }

    /** Fills what a new local message lacks: its time and a local id. */
    public void prepare() {
        // Zero means unset for both fields, so a message that already has a time or an id keeps
        // it.
        if (timestamp == 0) {
            timestamp = System.currentTimeMillis();
        }
        if (id == 0) {
            // The local id is the creation time in milliseconds, so two messages prepared in the
            // same millisecond share an id.
            id = timestamp;
        }
    }

    /** The message as a chat event for AppController.notifyMessage. */
    public ServerEvent toEvent() {
        ServerEvent event = new ServerEvent(ServerEvent.NotificationType.NOTIFICATION_CHAT);
        event.nick = sender;
        // A group message is addressed to its group id; otherwise to the target nick or channel.
        event.channel = groupId != null ? groupId : target;
        event.hasTarget = event.channel != null;
        // Private only when no group or channel marker is set.
        event.isPrivate = !isGroup && !isChannel && groupId == null;
        event.text = text;
        try {
            event.payload = toJson();
        } catch (JSONException e) {
            // Wrapped as unchecked so that toEvent declares no checked exception.
            throw new IllegalStateException(e);
        }
        return event;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("timestamp", timestamp);
        json.put("type", type);
        json.put("status", status);
        // putOpt skips null values, so absent fields are left out rather than written as null.
        json.putOpt("text", text);
        json.putOpt("sender", sender);
        json.putOpt("target", target);
        json.putOpt("group_id", groupId);
        // Only the core fields go into this form; the attachment fields are not written.
        json.put("system", isSystem);
        return json;
    }
}
