/*
 * Shows a link preview message, with a title, an optional image and description, a link name and a
 * caption, and builds the JSON sent for it. buildLinkJson supplies the same link object to both
 * the preview text and toJson. getView reuses any tagged row or inflates a sent or received one,
 * then fills it inside a try block. It then tints the bubble and runs bindCommon, pads the caption
 * so the date fits, and applies links to the padded text.
 */
package app.chat.attachment;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONException;
import org.json.JSONObject;

import app.chat.ChatController;
import app.chat.ChatMessage;
import app.controller.AppController;
import tv.ip.conectaai.R;

public class LinkChatAttachment extends BaseChatAttachment {

    public LinkChatAttachment(Context context, ChatController chatController, ChatMessage message) {
        super(context, chatController, message);
    }

    @Override
    public boolean isImage() {
        return false;
    }

    @Override
    public String toPreviewText() throws JSONException {
        // The preview is "link=" followed by buildLinkJson's JSON text, the same string toJson
        // puts in "text".
        return String.format ("link=%s", buildLinkJson ( ).toString ( ));
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject ( );
        json.put ( "type", "text");
        json.put ( "sent", AppController.instance.getServerTime ());

        // The link goes out twice, as an object under "link" and as "link=" plus its JSON text
        // under "text"; buildLinkJson runs once for each, giving equal objects.
        json.put ( "link", buildLinkJson ( ) );
        json.put ( "text", "link=" + buildLinkJson ( ) );

        // Group and one-to-one addressing and read_once follow the same rules as in
        // ImageChatAttachment.
        if (message.isGroup) {
            json.put ( "target_group", message.target);
            //noinspection ConstantConditions
            if (AppController.instance.settings.GROUPS_NO_CONFIRM)
                json.put ( "no_confirm", true);
        } else {
            json.put ( "target", message.target);
        }
        json.put ( "read_once", true);
        return json;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {


        // Any tagged view is reused as is, without the field check ImageChatAttachment makes.
        if (view != null && view.getTag() != null) {
            holder = (ChatMessage.ViewHolder) view.getTag ();
            if (AppController.debugLogging) Log.d ( "CHATREFACTORLOG", "LinkChatAttachment: getTag()");
        } else {


            // Criar novo holder
            holder = new ChatMessage.ViewHolder ( );
            // Criar view
            if (message.isSent ( )) {
                // mensagem enviada

                // Infla o item enviado
                view = ((Activity) context).getLayoutInflater ( ).inflate ( R.layout.chat_item_link_sent, null );

                // Status views are looked up only for sent rows, nameText only for received ones.
                holder.statusText = view.findViewById ( R.id.txt_status );
                holder.sendingIcon = view.findViewById ( R.id.icon_status_sending );
                holder.srvRcvIcon = view.findViewById ( R.id.icon_status_srv_rcv );
                holder.cliRcvIcon = view.findViewById ( R.id.icon_status_cli_rcv );
                holder.readIcon = view.findViewById ( R.id.icon_status_read );
                holder.failedIcon = view.findViewById ( R.id.icon_failed );
            } else {
                // mensagem recebida (ou nao enviada)

                // Infla o item recebido
                view = ((Activity) context).getLayoutInflater ( ).inflate ( R.layout.chat_item_link_received, null );

                holder.nameText = view.findViewById ( R.id.txt_name );
            }


            holder.balloonParent = view.findViewById ( R.id.parent_chat_balloon );
            holder.chatBubble = view.findViewById ( R.id.chat_balloon );
            holder.dateText = view.findViewById ( R.id.txt_date );
            holder.dateHeader = view.findViewById ( R.id.date_header );
            // Holder fields are reused under link ids: downloadView holds link_view, the tappable
            // preview area, and thumbImage holds the image view.
            holder.downloadView = view.findViewById ( R.id.link_view );
            holder.titleText = view.findViewById ( R.id.txt_title );
            holder.thumbImage = view.findViewById ( R.id.image );
            holder.descriptionText = view.findViewById ( R.id.txt_description );
            holder.linkText = view.findViewById ( R.id.txt_link );
            holder.messageText = view.findViewById ( R.id.txt_message );
            holder.selectionView = view.findViewById ( R.id.selection_view );
            holder.llabView = view.findViewById ( R.id.llab );

            view.setTag ( holder );
            if (AppController.debugLogging) Log.d ( "CHATREFACTORLOG", "LinkChatAttachment: createView()");
        }


        // An exception in any step here, such as from a view missing in the layout, skips the rest
        // of the block, while tinting, bindCommon and padding below still run.
        try {


            // primaryText is the title, matching the "title" key of buildLinkJson.
            holder.titleText.setText ( message.primaryText );

            if (message.image != null && !message.image.isEmpty ( )) {
                // Here image is parsed as a URI, unlike image attachments, where it is base64
                // data.
                holder.thumbImage.setImageURI ( Uri.parse ( message.image ) );
                holder.thumbImage.setVisibility ( View.VISIBLE );
            } else {
                holder.thumbImage.setVisibility ( View.GONE );
            }

            // Like the image, the description collapses when null or empty, so a recycled row does
            // not show the previous message's text.
            if (message.description != null && !message.description.isEmpty ( )) {
                holder.descriptionText.setText ( message.description );
                holder.descriptionText.setVisibility ( View.VISIBLE );
            } else {
                holder.descriptionText.setVisibility ( View.GONE );
            }
            // detail is only the shown text, the "name" key; taps open link, the "href" key.
            holder.linkText.setText ( message.detail );

            holder.messageText.setText ( message.caption );


            // Quando clica no view abre o link
            holder.downloadView.setOnClickListener ( new View.OnClickListener () {
                // A tap opens message.link through chatController only when it is non-empty;
                // otherwise nothing happens.
                @Override
                public void onClick(View v) {
                    // Verifica se tem link
                    if (message.link != null && !message.link.isEmpty ( )) {
                        // Abre o link
                        chatController.openLink ( message.link );
                    }

                }
            } );

            holder.downloadView.setOnLongClickListener ( new View.OnLongClickListener () {
                @Override
                public boolean onLongClick(View v) {
                    chatController.toggleSelection ( position, true );
                    // Returning true consumes the long press, so the tap does not also open the link.
                    return true;
                }
            } );
        } catch (Exception ignored) {
        }

        // Build
        // Background
        if (holder.chatBubble != null) {
            if (message.isSent ( )) {
                //noinspection ConstantConditions
                holder.chatBubble.getBackground ( ).setColorFilter ( AppController.instance.settings.getSentFilter ( ) );
            } else {
                if (message.highlighted) {
                    //noinspection ConstantConditions
                    holder.chatBubble.getBackground ( ).setColorFilter ( AppController.instance.settings.getNoticeFilter ( ) );
                } else {
                    //noinspection ConstantConditions
                    holder.chatBubble.getBackground ( ).setColorFilter ( AppController.instance.settings.getReceivedFilter ( ) );
                }
            }
        }

        if (holder.messageText != null) {
            // Remover clicavel do texto da mensagem
            holder.messageText.setFocusable ( false );
        }

        // Build
        bindCommon ( position, view, viewGroup );


        // Ajusta o texto da mensgem + data
        String dateTime = " \t        \r";

        // The padding is rebuilt from message.caption, not from the view's current text, so
        // rebinding never stacks it. A date of 5 characters or fewer takes the short pad, and a
        // longer one, e.g. 8 characters, takes the wider pad. Sent rows get " \t  " more in front.
        if (holder.messageText.getText ( ) != null && !holder.messageText.getText ( ).toString ( ).isEmpty ( )) {
            if (holder.dateText != null && holder.dateText.getText ( ) != null && holder.dateText.getText ( ).length ( ) > 5)
            // Ampliar espaco entre a mensagem e a data quando a data for longa
                dateTime = " \t   \t        \r";

            if (message.isSent ( )) {
                dateTime = " \t  " + dateTime;
            }
            holder.messageText.setText ( String.format ( "%s%s", message.caption, dateTime ) );
        }
        // applyLinks runs after padding, so it sees the final text.
        applyLinks ( holder.messageText, chatController );

        return view;
    }

    /**
     * Builds the link object. image and description become "" when null, while title, name, href
     * and text come as they are from primaryText, detail, link and caption. org.json's put drops a
     * key whose value is null, so a null title leaves no "title" key.
     */
    public JSONObject buildLinkJson() throws JSONException {
        JSONObject link = new JSONObject ( );

        if (message.image != null)
            link.put ( "image", message.image );
        else
            link.put ( "image", "" );

        if (message.description != null)
            link.put ( "description", message.description );
        else
            link.put ( "description", "" );


        link.put ( "title", message.primaryText );
        link.put ( "name", message.detail );
        link.put ( "href", message.link );
        link.put ( "text", message.caption );
        return link;
    }
}
