package app.chat.attachment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.chat.ChatController;
import app.chat.ChatMessage;
import app.controller.AppController;
import tv.ip.conectaai.R;

/**
 * Location attachment. Coordinates live in the caption as "location=<a>:<b>".
 */
public class LocationChatAttachment extends BaseChatAttachment {

    public LocationChatAttachment(Context context, ChatController controller, ChatMessage message) {
        super(context, controller, message);
    }

    @Override
    public boolean isImage() {
        return false;
    }

    /**
     * Removes every "location=", splits on ":", and needs exactly two parts. Example:
     * "location=-46.6:-23.5" gives {-46.6, -23.5}. Null, "" or a wrong part count gives an empty
     * array, and so does a non-numeric part.
     */
    public static double[] parseCoordinates(String s) {
        if (s == null) return new double[0];

        s = s.replace ( "location=", "" );

        String[] coord = s.split ( ":" );

        if (coord.length == 2) {
            try {
                return new double[]{Double.parseDouble ( coord[0] ), Double.parseDouble ( coord[1] )};
            } catch (NumberFormatException ignored) {
            }
        }

        return new double[0];

    }

    @Override
    public String toPreviewText() {
        return message.caption;
    }

    @Override
    public JSONObject toJson() throws JSONException {

        JSONObject json = new JSONObject ( );
        JSONArray location = new JSONArray ( );
        // toJson throws rather than building a location message without coordinates.
        double[] coord = parseCoordinates ( message.caption );
        if (coord.length == 2) {
            location.put ( coord[0] );
            location.put ( coord[1] );
        } else {
            throw new JSONException ( "Missing coordinates" );
        }

        json.put ( "type", "text");
        json.put ( "sent", AppController.instance.getServerTime ());
        // The raw caption, including its "location=" prefix, is sent as text alongside the parsed
        // array.
        json.put ( "text", message.caption);
        json.put ( "location", location);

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


        // Reuse relies on the tag alone; status views are looked up only for sent layouts and
        // nameText only for received ones.
        if (view != null && view.getTag() != null) {
            holder = (ChatMessage.ViewHolder) view.getTag ();
            if (AppController.debugLogging) Log.d ( "CHATREFACTORLOG", "LocationChatAttachment: getTag()");
        } else {


            // Criar novo holder
            holder = new ChatMessage.ViewHolder ( );
            // Criar view
            if (message.isSent ( )) {
                // mensagem enviada
                if (message.isChannel) {
                    // mensagem de canal enviada
                    view = ((Activity) context).getLayoutInflater ( ).inflate ( R.layout.channel_chat_item_sent_location, null );
                } else {
                    // mensagem de chat enviada
                    view = ((Activity) context).getLayoutInflater ( ).inflate ( R.layout.chat_item_sent_location, null );
                }

                holder.statusText = view.findViewById ( R.id.txt_status );
                holder.sendingIcon = view.findViewById ( R.id.icon_status_sending );
                holder.srvRcvIcon = view.findViewById ( R.id.icon_status_srv_rcv );
                holder.cliRcvIcon = view.findViewById ( R.id.icon_status_cli_rcv );
                holder.readIcon = view.findViewById ( R.id.icon_status_read );
                holder.failedIcon = view.findViewById ( R.id.icon_failed );
            } else {
                // mensagem recebida (ou nao enviada)

                if (message.isChannel) {
                    // mensagem de canal recebida (ou nao enviada)
                    view = ((Activity) context).getLayoutInflater ( ).inflate ( R.layout.channel_chat_item_location_received, null );
                } else {
                    // mensagem de chat recebida (ou nao enviada)
                    view = ((Activity) context).getLayoutInflater ( ).inflate ( R.layout.chat_item_location_received, null );
                }
                holder.nameText = view.findViewById ( R.id.txt_name );
            }


            holder.balloonParent = view.findViewById ( R.id.parent_chat_balloon );
            holder.chatBubble = view.findViewById ( R.id.chat_balloon );
            holder.dateText = view.findViewById ( R.id.txt_date );
            holder.dateHeader = view.findViewById ( R.id.date_header );
            holder.thumbImage = view.findViewById ( R.id.img_thumb );
            holder.messageText = view.findViewById ( R.id.txt_message );
            holder.selectionView = view.findViewById ( R.id.selection_view );
            holder.llabView = view.findViewById ( R.id.llab );

            view.setTag ( holder );
            if (AppController.debugLogging)
                Log.d ( "CHATREFACTORLOG", "LocationChatAttachment: createView()");
        }


        holder.thumbImage.setOnLongClickListener ( new View.OnLongClickListener () {
            @Override
            public boolean onLongClick(View v) {
                chatController.toggleSelection ( position, true );
                return true;
            }
        } );

        // image is shown as text here when present, with a loading string until then. Padding
        // is appended after bindCommon below.
        holder.messageText.setText (
                (message.image != null && !message.image.isEmpty ( ) ? message.image : context.getString ( R.string.loading_informations )) );

        holder.thumbImage.setOnClickListener ( new View.OnClickListener () {
            @Override
            public void onClick(View v) {
                openInMaps ( );
            }
        } );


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

        // Build
        bindCommon ( position, view, viewGroup );

        // This local shadows the message field, which is why the sent check below goes through
        // this.message.
        CharSequence message = holder.messageText.getText ( );
        if (message != null && message.length ( ) > 0) {
            String dateTime = " \t        \r";
            // Dates longer than 5 chars switch to the wider pad.
            if (holder.dateText != null && holder.dateText.getText ( ) != null && holder.dateText.getText ( ).length ( ) > 5)
                // Ampliar espaco entre a mensagem e a data quando a data for longa
                dateTime = " \t   \t        \r";

            if (this.message.isSent ( )) {
                dateTime = " \t  " + dateTime;
            }
            holder.messageText.setText ( String.format ( "%s%s", message, dateTime ) );
        }

        return view;
    }

    /**
     * The second caption value goes first in the geo query. Example: caption
     * "location=-46.6:-23.5" opens "geo:0,0?q=-23.5,-46.6".
     */
    public final void openInMaps() {
        double[] coords = parseCoordinates ( this.message.caption );
        // A caption without two numeric parts does nothing.
        if (coords.length == 2) {

            // Create a Uri from an intent string. Use the result to create an Intent.
            Uri gmmIntentUri = Uri.parse ( "geo:0,0?q=" + coords[1] + "," + coords[0] );

            // Create an Intent from gmmIntentUri. Set the action to ACTION_VIEW
            Intent mapIntent = new Intent ( Intent.ACTION_VIEW, gmmIntentUri );
            // Make the Intent explicit by setting the Google Maps package
            mapIntent.setPackage ( "com.google.android.apps.maps" );

            // Attempt to start an activity that can handle the Intent
            if (mapIntent.resolveActivity ( context.getPackageManager ( ) ) != null) {
                // Launched only if the Google Maps package resolves the intent; otherwise the tap
                // silently does nothing.
                context.startActivity ( mapIntent );
            }
        }
    }
}
