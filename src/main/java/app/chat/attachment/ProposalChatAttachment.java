/*
 * Represents a chat message carrying a product proposal (name, link, price and image) for sending
 * and display. toProductJson builds the product object that toJson embeds twice, as a "proposal"
 * field and inside the "proposal=" text, and that toPreviewText also uses. getView builds or
 * reuses a row view, fills the image, price and name, wires the action button to open the link
 * through the chat controller, and tints the bubble. It then hands off to bindCommon, after
 * assigning the inherited holder field.
 */
package app.chat.attachment;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONException;
import org.json.JSONObject;

import app.chat.ChatController;
import app.chat.ChatMessage;
import app.controller.AppController;
import tv.ip.conectaai.R;

public class ProposalChatAttachment extends BaseChatAttachment {

    public ProposalChatAttachment(Context context, ChatController chatController, ChatMessage message) {
        super(context, chatController, message);
    }

    @Override
    public boolean isImage() {
        // Proposals are not reported as images, even though they carry an image URI that getView
        // displays.
        return false;
    }

    @Override
    public String toPreviewText() throws JSONException {
        // The same "proposal=" plus product JSON string is written to the message's text field in
        // toJson.
        return String.format("proposal=%s", toProductJson().toString());
    }

    @Override
    public JSONObject toJson() throws JSONException {

        JSONObject json = new JSONObject();

        // The payload goes out with type "text", so the proposal travels as a text message plus
        // the extra "proposal" field.
        json.put("type", "text");
        // The timestamp comes from the app controller's server time rather than the device clock.
        json.put("sent", AppController.instance.getServerTime());

        // custom field
        json.put("proposal", toProductJson());

        // Each toProductJson call builds a new object, and string concatenation uses its toString,
        // so this matches toPreviewText's output.
        json.put("text", "proposal=" + toProductJson());
        // Exactly one addressing key is written: target_group together with no_confirm for groups,
        // or target for direct chats.
        if (message.isGroup) {
            json.put("target_group", message.target);
            json.put("no_confirm", true);
        } else {
            json.put("target", message.target);
        }
        // read_once is set for every proposal, whatever the target kind.
        json.put("read_once", true);
        return json;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view;
        // A recycled view is reused only if it carries a holder tag. Otherwise the layout is
        // inflated for the message's direction, and only received layouts look up nameText.
        if (convertView != null && convertView.getTag() != null) {
            view = convertView;
            holder = (ChatMessage.ViewHolder) convertView.getTag();
            if (AppController.debugLogging) Log.d("CHATREFACTORLOG", "ProposalChatAttachment: getTag()");
        } else {
            holder = new ChatMessage.ViewHolder();

            if (message.isSent()) {
                view = ((Activity) context).getLayoutInflater().inflate(R.layout.chat_item_proposal_sent, null);
            } else {
                view = ((Activity) context).getLayoutInflater().inflate(R.layout.chat_item_proposal_received, null);

                // Only received layouts get nameText, so a fresh holder for a sent message leaves
                // it null.
                holder.nameText = view.findViewById(R.id.txt_name);
            }

            holder.balloonParent = view.findViewById(R.id.parent_chat_balloon);
            holder.chatBubble = view.findViewById(R.id.chat_balloon);
            holder.statusText = view.findViewById(R.id.txt_status);
            holder.failedIcon = view.findViewById(R.id.icon_failed);
            holder.dateHeader = view.findViewById(R.id.date_header);
            holder.thumbImage = view.findViewById(R.id.avatar);
            holder.txtType = view.findViewById(R.id.txt_type);
            holder.btnAction = view.findViewById(R.id.btn_action);
            holder.messageText = view.findViewById(R.id.txt_message);
            holder.selectionView = view.findViewById(R.id.selection_view);
            holder.llabView = view.findViewById(R.id.llab);
            view.setTag(holder);
            if (AppController.debugLogging) Log.d("CHATREFACTORLOG", "ProposalChatAttachment: createView()");
        }

        // Any exception while filling image, price, name or the button listener is ignored, so the
        // bubble colour and bindCommon below still run.
        try {
            holder.thumbImage.setImageStringUri(message.image);
            // The price is shown in the txtType view and the name in messageText.
            holder.txtType.setText(message.price);
            holder.messageText.setText(message.name);
            holder.btnAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // message.link is read when the button is clicked, not when the row is bound.
                    chatController.openLink(message.link);
                }
            });
        } catch (Exception e) {
        }

        // Sent takes precedence over highlighted, and received, non-highlighted bubbles get the
        // received filter. The null check covers layouts without chat_balloon.
        if (holder.chatBubble != null) {
            if (message.isSent())
                holder.chatBubble.getBackground().setColorFilter(AppController.instance.settings.getSentFilter());
            else if (message.highlighted)
                holder.chatBubble.getBackground().setColorFilter(AppController.instance.settings.getNoticeFilter());
            else
                holder.chatBubble.getBackground().setColorFilter(AppController.instance.settings.getReceivedFilter());
        }

        // Called last, after the holder tag is set and the fields are filled.
        bindCommon(position, view, parent);

        return view;
    }

    /**
     * For example, name "Shoe", link L, price "10" and image U give
     * {"name":"Shoe","href":L,"price":"10","image":U}, with the link stored under "href". org.json
     * drops any key whose value is null.
     */
    public JSONObject toProductJson() throws JSONException {
        JSONObject json = new JSONObject();

        json.put("name", message.name);
        json.put("href", message.link);
        json.put("price", message.price);
        json.put("image", message.image);
        return json;
    }
}
