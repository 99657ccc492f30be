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
import app.chat.Message2;
import app.controller.AppController;
import app.controller.AppSettings;
import tv.ip.conectaai.R;

/**
 * Plain text bubble. The text is carried in message.name.
 */
public class TextChatAttachment extends BaseChatAttachment {

    public TextChatAttachment(Context context, ChatController chatController, Message2 message) {
        super(context, chatController, message);
    }

    @Override
    public boolean isSelectable() {
        return false;
    }

    @Override
    public String describeText() {
        return message.name;
    }

    @Override
    public JSONObject toMessageJson() throws JSONException {

        JSONObject json = new JSONObject();

        json.put("type", "text");
        json.put("sent", AppController.instance.getServerTime());
        json.put("text", message.name);
        if (message.group) {
            json.put("target_group", message.target);
            json.put("no_confirm", true);
        } else {
            json.put("target", message.target);
        }
        json.put("read_once", true);
        return json;
    }

    @SuppressLint("DefaultLocale")
    @Override
    public View bindView(final int position, View convertView, ViewGroup parent) {
        View view;
        if (convertView != null && convertView.getTag() != null) {
            view = convertView;
            holder = (Message2.ViewHolder) convertView.getTag();
        } else {
            holder = new Message2.ViewHolder();

            // Sent channel messages and received channel or highlighted messages use the channel
            // layouts. All others use the regular chat layouts.
            if (message.isSent()) {
                if(message.channel){
                    view = ((Activity) context).getLayoutInflater().inflate(R.layout.channel_chat_item_sent, null);
                }else {
                    view = ((Activity) context).getLayoutInflater().inflate(R.layout.chat_item_sent, null);
                }

                holder.txtStatus = view.findViewById(R.id.txt_status);
                holder.iconStatusSending = view.findViewById(R.id.icon_status_sending);
                holder.iconStatusSrvRcv = view.findViewById(R.id.icon_status_srv_rcv);
                holder.iconStatusCliRcv = view.findViewById(R.id.icon_status_cli_rcv);
                holder.iconStatusRead = view.findViewById(R.id.icon_status_read);
                holder.iconFailed = view.findViewById(R.id.icon_failed);
            } else {
                //For channels:
                if(message.channel || message.highlighted){
                    view = ((Activity) context).getLayoutInflater().inflate(R.layout.channel_chat_item_received, null);
                }else {
                    view = ((Activity) context).getLayoutInflater().inflate(R.layout.chat_item_received, null);
                }
                holder.txtName = view.findViewById(R.id.txt_name);
            }

            holder.parentBalloon = view.findViewById(R.id.parent_chat_balloon);
            holder.chatBubble = view.findViewById(R.id.chat_balloon);
            holder.txtDate = view.findViewById(R.id.txt_date);
            holder.dateHeader = view.findViewById(R.id.date_header);
            holder.txtMessage = view.findViewById(R.id.txt_message);
            holder.selectionView = view.findViewById(R.id.selection_view);
            holder.llab = view.findViewById(R.id.llab);
            view.setTag(holder);
            if (AppController.debugLogging) Log.d("CHATREFACTORLOG", "TextChatAttachment: createView()");
        }

        int extraTabs = AppSettings.DEFAULT_SIP_PORT;
        if (holder.chatBubble != null) {
            if (message.isSent())
                holder.chatBubble.getBackground().setColorFilter(AppController.instance.settings.getSentFilter());
            else if (message.highlighted)
                holder.chatBubble.getBackground().setColorFilter(AppController.instance.settings.getNoticeFilter());
            else
                holder.chatBubble.getBackground().setColorFilter(AppController.instance.settings.getReceivedFilter());
        }

        // Runs before the padding step, which reads txtDate's text as it stands after this call.
        bindBase(position, view, parent);

        // Spaces, tabs and a carriage return are appended to the text. A date text over 5
        // characters gets the longer run, and sent messages get " \t  " prefixed to it. When name
        // is empty, txtMessage is not set here.
        if (!TextUtils.isEmpty(message.name)) {
            String extraTabsString = "";
            if (holder.txtDate != null && holder.txtDate.getText() != null && holder.txtDate.getText().length() > 5)
                extraTabsString = " \t   \t        \r";
            else extraTabsString = " \t        \r";

            if (message.isSent())
                extraTabsString = " \t  " + extraTabsString;

            holder.txtMessage.setText(String.format("%s%s", message.name, extraTabsString));
        }
        // Links are applied and then cleared for every message except received channel messages.
        if (!(message.channel && !message.isSent())) {
            BaseChatAttachment.applyLinks(holder.txtMessage, chatController);
            clearLinks(holder.txtMessage, chatController);
        }
        // Non-focusable children let clicks reach the list row.
        if (holder.txtMessage != null)
            holder.txtMessage.setFocusable(false);
        if (holder.txtName != null)
            holder.txtName.setFocusable(false);
        return view;
    }
}
