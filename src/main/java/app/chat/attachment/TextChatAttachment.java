/*
 * Represents a plain text chat message whose body is held in the message's name field. toJson
 * builds the outgoing payload with that name as its text, and toPreviewText returns the name.
 * getView builds or reuses a row, choosing among four layouts by direction and by the channel or
 * highlight flags, and caches the view lookups in the holder tag. It then tints the bubble, calls
 * bindCommon, pads the text with whitespace and applies link handling.
 */
package app.chat.attachment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONException;
import org.json.JSONObject;

import app.chat.ChatController;
import app.chat.ChatMessage;
import app.controller.AppController;
import tv.ip.conectaai.R;

public class TextChatAttachment extends BaseChatAttachment {

    public TextChatAttachment(Context context, ChatController chatController, ChatMessage message) {
        super(context, chatController, message);
    }

    @Override
    public boolean isImage() {
        return false;
    }

    @Override
    public String toPreviewText() {
        return message.name;
    }

    @Override
    public JSONObject toJson() throws JSONException {

        JSONObject json = new JSONObject();

        json.put("type", "text");
        json.put("sent", AppController.instance.getServerTime());
        // With a null name, org.json removes the "text" key rather than storing null.
        json.put("text", message.name);
        // The addressing rules are the same as for proposals: target_group plus no_confirm for
        // groups, otherwise target.
        if (message.isGroup) {
            json.put("target_group", message.target);
            json.put("no_confirm", true);
        } else {
            json.put("target", message.target);
        }
        json.put("read_once", true);
        return json;
    }

    /**
     * String.format is used without a Locale, but only %s conversions appear, so the output does
     * not depend on locale.
     */
    @SuppressLint("DefaultLocale")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view;
        // A tagged recycled view is reused as is. The layout choice below applies only when a view
        // is freshly inflated.
        if (convertView != null && convertView.getTag() != null) {
            view = convertView;
            holder = (ChatMessage.ViewHolder) convertView.getTag();
        } else {
            holder = new ChatMessage.ViewHolder();

            if (message.isSent()) {
                // Sent messages in a channel use the channel sent layout; all other sent messages
                // use the normal one.
                if(message.isChannel){
                    view = ((Activity) context).getLayoutInflater().inflate(R.layout.channel_chat_item_sent, null);
                }else {
                    view = ((Activity) context).getLayoutInflater().inflate(R.layout.chat_item_sent, null);
                }

                // The delivery-status icons are looked up only for sent layouts. Received holders
                // leave them null.
                holder.statusText = view.findViewById(R.id.txt_status);
                holder.sendingIcon = view.findViewById(R.id.icon_status_sending);
                holder.srvRcvIcon = view.findViewById(R.id.icon_status_srv_rcv);
                holder.cliRcvIcon = view.findViewById(R.id.icon_status_cli_rcv);
                holder.readIcon = view.findViewById(R.id.icon_status_read);
                holder.failedIcon = view.findViewById(R.id.icon_failed);
            } else {
                //For channels:
                if(message.isChannel || message.highlighted){
                    // A highlighted received message gets the channel layout even outside a
                    // channel.
                    view = ((Activity) context).getLayoutInflater().inflate(R.layout.channel_chat_item_received, null);
                }else {
                    view = ((Activity) context).getLayoutInflater().inflate(R.layout.chat_item_received, null);
                }
                holder.nameText = view.findViewById(R.id.txt_name);
            }

            holder.balloonParent = view.findViewById(R.id.parent_chat_balloon);
            holder.chatBubble = view.findViewById(R.id.chat_balloon);
            holder.dateText = view.findViewById(R.id.txt_date);
            holder.dateHeader = view.findViewById(R.id.date_header);
            holder.messageText = view.findViewById(R.id.txt_message);
            holder.selectionView = view.findViewById(R.id.selection_view);
            holder.llabView = view.findViewById(R.id.llab);
            view.setTag(holder);
            if (AppController.debugLogging) Log.d("CHATREFACTORLOG", "TextChatAttachment: createView()");
        }

        // The tint order matches proposals: sent first, then highlighted, then received.
        if (holder.chatBubble != null) {
            if (message.isSent())
                holder.chatBubble.getBackground().setColorFilter(AppController.instance.settings.getSentFilter());
            else if (message.highlighted)
                holder.chatBubble.getBackground().setColorFilter(AppController.instance.settings.getNoticeFilter());
            else
                holder.chatBubble.getBackground().setColorFilter(AppController.instance.settings.getReceivedFilter());
        }

        // Runs before the padding step, which reads dateText's text as it stands after this call.
        bindCommon(position, view, parent);

        // Spaces, tabs and a carriage return are appended to the text. A date text over 5
        // characters gets the longer run, and sent messages get " \t  " prefixed to it. When name
        // is empty, messageText is cleared.
        if (!TextUtils.isEmpty(message.name)) {
            String extraTabsString = "";
            // For example, a date text "12:30" has length 5 and gets the shorter run, while "12:30
            // PM" has 8 and gets the longer one. The null checks let this work when the layout
            // lacks txt_date.
            if (holder.dateText != null && holder.dateText.getText() != null && holder.dateText.getText().length() > 5)
                extraTabsString = " \t   \t        \r";
            else extraTabsString = " \t        \r";

            if (message.isSent())
                extraTabsString = " \t  " + extraTabsString;

            // The format simply concatenates the name and the padding.
            holder.messageText.setText(String.format("%s%s", message.name, extraTabsString));
        } else {
            holder.messageText.setText("");
        }
        // Link handling is skipped only for received channel messages. Every other case gets
        // applyLinks followed by clearLinks, in that order.
        if (!(message.isChannel && !message.isSent())) {
            BaseChatAttachment.applyLinks(holder.messageText, chatController);
            clearLinks(holder.messageText, chatController);
        }
        // The text views are made non-focusable, and nameText is null-checked because only
        // received layouts set it.
        if (holder.messageText != null)
            holder.messageText.setFocusable(false);
        if (holder.nameText != null)
            holder.nameText.setFocusable(false);
        return view;
    }
}
