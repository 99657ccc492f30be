/*
 * Drives one channel's message list. loadMessages replaces the list from a request to
 * messagesPath. sendText appends a local row at once and then posts it. ChatAdapter turns each
 * message into a row by creating the attachment for its kind. The messages list and the selected
 * set are shared with the adapter and the attachments; after a server reply, every change to them
 * goes through activity.runOnUiThread before notifyDataSetChanged. fromJson decides a received
 * message's kind from its wire fields and text prefixes.
 */
package app.chat;

import android.app.Activity;
import android.content.Intent;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.chat.attachment.BaseChatAttachment;
import app.chat.attachment.LocationChatAttachment;
import app.controller.ApiResponse;
import app.controller.AppController;
import app.controller.JsonResponseCallback;
import app.controller.RequestSigner;
import app.util.Logger;
import app.util.ServerEvent;
import okhttp3.RequestBody;
import tv.ip.my.activities.MyWebViewActivity;

/**
 * The message list of one channel's chat: loads it from the server, sends texts, and makes each
 * row through its kind's attachment. Selection and links are handled here for the attachments.
 */
public class ChatController {

    private static final String TAG = "ChatController";
    public final Activity activity;
    public final String channel;
    public final List<ChatMessage> messages = new ArrayList<>();
    /**
     * Holds row positions, not message ids, so it has to be cleared whenever the list is replaced.
     */
    public final Set<Integer> selected = new HashSet<>();
    public final ChatAdapter adapter = new ChatAdapter();

    public ChatController(Activity activity, String channel) {
        this.activity = activity;
        this.channel = channel;
    }

    /** Selects or unselects the row at position (a long press); refreshes the list when asked. */
    public void toggleSelection(int position, boolean refresh) {
        // remove returns false when the position was not selected, so a single call toggles: a
        // selected row is removed, an unselected one is added.
        if (!selected.remove(position)) selected.add(position);
        if (refresh) adapter.notifyDataSetChanged();
    }

    public boolean isSelected(int position) {
        return selected.contains(position);
    }

    /** Opens url in the in-app browser. */
    public void openLink(String url) {
        Intent intent = new Intent(activity, MyWebViewActivity.class);
        intent.putExtra("HREF", url);
        intent.putExtra("FORCE_OPEN_IN_WEBVIEW_IF_WHITELISTED", true);
        activity.startActivity(intent);
    }

    public String messagesPath() {
        // Example: device "d1" and channel "news" give "/device/d1/channel/news/messages"; both
        // loading and sending use this path.
        return String.format("/device/%s/channel/%s/messages", AppController.instance.client.deviceId, channel);
    }

    /** Replaces the list with the messages the server holds for the channel. */
    public void loadMessages() {
        AppController.instance.client.request(messagesPath(), ServerEvent.NotificationType.NOTIFICATION_CHAT, new JsonResponseCallback() {
            @Override
            public void onSuccess(Object response, ServerEvent.NotificationType type) throws JSONException {
                JSONArray body = ((JSONObject) response).getJSONArray("body");
                // Parsing into a separate list in the callback and swapping it in on the UI thread
                // keeps the adapter from seeing a half-built list.
                final List<ChatMessage> loaded = new ArrayList<>();
                String localNick = AppController.instance.getLocalChannel();
                for (int i = 0; i < body.length(); i++) {
                    loaded.add(fromJson(body.getJSONObject(i), channel, localNick));
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        messages.clear();
                        messages.addAll(loaded);
                        // Selected positions refer to the old list, so they are dropped along with
                        // it.
                        selected.clear();
                        adapter.notifyDataSetChanged();
                    }
                });
            }

            @Override
            public void onError(ApiResponse response, Object errors, ServerEvent.NotificationType type) {
                Logger.error(TAG, "loadMessages " + response, null);
            }
        });
    }

    /** Sends text to the channel as a text message; the row shows as sending, then as received by the server or failed. */
    public ChatMessage sendText(String text) throws JSONException {
        final ChatMessage message = new ChatMessage();
        // With kind TEXT, BaseChatAttachment.create below picks TextChatAttachment, whose toJson
        // becomes the request body.
        message.type = ServerEvent.FileCategory.TEXT.ordinal();
        message.text = text;
        message.name = text;
        message.isChannel = true;
        message.target = channel;
        message.outgoing = true;
        message.sender = AppController.instance.getLocalChannel();
        message.status = ServerEvent.DeliveryPriority.SENDING.ordinal();
        // prepare stamps the current time and uses it as a local id until the server's id replaces
        // it.
        message.prepare();
        JSONObject json = BaseChatAttachment.create(activity, this, message).toJson();
        // The row is added and drawn before the request, so it shows as sending while the post
        // runs.
        messages.add(message);
        adapter.notifyDataSetChanged();
        AppController.instance.client.post(messagesPath(), RequestBody.create(RequestSigner.jsonType(), json.toString()),
                ServerEvent.NotificationType.NOTIFICATION_CHAT, new JsonResponseCallback() {
                    @Override
                    public void onSuccess(Object response, ServerEvent.NotificationType type) throws JSONException {
                        JSONObject body = ((JSONObject) response).getJSONObject("body");
                        message.id = body.getLong("id");
                        // The server's send time replaces the local one only when the reply
                        // carries "sent".
                        message.timestamp = body.optLong("sent", message.timestamp);
                        setStatus(message, ServerEvent.DeliveryPriority.SERVER_RECEIVED);
                    }

                    @Override
                    public void onError(ApiResponse response, Object errors, ServerEvent.NotificationType type) {
                        setStatus(message, ServerEvent.DeliveryPriority.ERROR);
                    }
                });
        return message;
    }

    private void setStatus(final ChatMessage message, final ServerEvent.DeliveryPriority status) {
        // The status change and the redraw go through the UI thread, like the other list changes
        // made from replies.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                message.status = status.ordinal();
                adapter.notifyDataSetChanged();
            }
        });
    }

    /** A message the server holds (a wire JSON with its id, sender in "from" and time in "sent"), read back into its kind's fields. */
    public static ChatMessage fromJson(JSONObject json, String channel, String localNick) throws JSONException {
        ChatMessage m = new ChatMessage();
        m.id = json.optLong("id");
        m.timestamp = json.optLong("sent");
        m.text = json.optString("text", "");
        m.sender = json.optString("from", null);
        // A case-insensitive match of "from" with the local nick marks the user's own messages as
        // outgoing; a null local nick marks none.
        m.outgoing = localNick != null && localNick.equalsIgnoreCase(m.sender);
        // Everything read back from the server counts as received by the server.
        m.status = ServerEvent.DeliveryPriority.SERVER_RECEIVED.ordinal();
        m.isChannel = true;
        m.target = channel;
        m.fileId = json.optString("file_id", null);
        // The kind checks run in order and the first match wins: a "link" object, then a
        // "proposal" object, then location, then the text prefixes "image= ", "sticker=" and
        // "input="; anything else stays TEXT.
        ServerEvent.FileCategory kind = ServerEvent.FileCategory.TEXT;
        if (json.has("link")) {
            kind = ServerEvent.FileCategory.LINK;
            JSONObject link = json.getJSONObject("link");
            m.image = link.optString("image");
            m.description = link.optString("description");
            m.primaryText = link.optString("title", null);
            m.detail = link.optString("name", null);
            m.link = link.optString("href", null);
            m.caption = link.optString("text", null);
        } else if (json.has("proposal")) {
            kind = ServerEvent.FileCategory.PROPOSAL;
            JSONObject proposal = json.getJSONObject("proposal");
            m.name = proposal.optString("name", null);
            m.link = proposal.optString("href", null);
            m.price = proposal.optString("price", null);
            m.image = proposal.optString("image", null);
        } else if (json.has("location") || m.text.startsWith("location=")) {
            kind = ServerEvent.FileCategory.LOCATION;
            m.caption = m.text;
            m.image = json.optString("address", null);
            // A location whose caption does not give exactly two coordinates falls back to a plain
            // text row.
            if (LocationChatAttachment.parseCoordinates(m.caption).length != 2) kind = ServerEvent.FileCategory.TEXT;
        } else if (m.text.startsWith("image= ")) {
            kind = ServerEvent.FileCategory.IMAGE;
            // The prefix includes a space, so only text starting with "image= " counts as an
            // image; the file name is whatever follows it.
            m.fileName = m.text.substring("image= ".length());
        } else if (m.text.startsWith("sticker=")) {
            kind = ServerEvent.FileCategory.STICKER;
            m.sticker = m.text.substring("sticker=".length());
        } else if (m.text.startsWith("input=")) {
            // The text after "input=" must parse as a JSON object; anything else throws
            // JSONException out of fromJson.
            JSONObject input = new JSONObject(m.text.substring("input=".length()));
            Object body = input.opt("body");
            // An array body is taken as a set of choices; any other body, or none, is taken as a
            // reply to one.
            kind = body instanceof JSONArray ? ServerEvent.FileCategory.INPUT_CHOICE : ServerEvent.FileCategory.INPUT_CHOICE_REPLY;
            m.primaryText = body == null ? null : body.toString();
            JSONObject context = input.optJSONObject("context");
            m.detail = context == null ? null : context.toString();
            m.caption = m.primaryText;
        }
        // Only plain text rows take their text as name; the other kinds keep whatever name their
        // branch set, or null.
        if (kind == ServerEvent.FileCategory.TEXT) m.name = m.text;
        m.type = kind.ordinal();
        return m;
    }

    /** The rows: one attachment per message, recycled only between rows of the same kind and layout. */
    public class ChatAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public ChatMessage getItem(int position) {
            return messages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return messages.get(position).id;
        }

        @Override
        public int getViewTypeCount() {
            // Eight view types per kind, one for each mix of the three flags used in
            // getItemViewType.
            return ServerEvent.FileCategory.values().length * 8;
        }

        @Override
        public int getItemViewType(int position) {
            ChatMessage m = messages.get(position);
            // Packs the kind and three flags into one number: sent adds 4, channel adds 2,
            // highlighted adds 1. Example: kind 1, sent, in a channel, not highlighted gives
            // 1*8+4+2+0 = 14. The result stays below getViewTypeCount only while type is below the
            // number of kinds.
            return m.type * 8 + (m.isSent() ? 4 : 0) + (m.isChannel ? 2 : 0) + (m.highlighted ? 1 : 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ChatMessage m = messages.get(position);
            // The first row gets 0 here, but it always shows a header anyway.
            long previous = position > 0 ? messages.get(position - 1).timestamp : 0;
            // A header shows above the first row and wherever the day differs from the row before,
            // as compared by AppController.startOfDay.
            m.showDateHeader = position == 0 || AppController.startOfDay(previous) != AppController.startOfDay(m.timestamp);
            m.dateHeaderText = DateFormat.format("dd/MM/yyyy", m.timestamp).toString();
            // A new attachment is made on every bind; passing convertView lets it reuse a recycled
            // row of the same view type.
            return BaseChatAttachment.create(activity, ChatController.this, m).getView(position, convertView, parent);
        }
    }
}
