/*
 * Handles an input-choice message. Its preview text wraps the primary text and detail in JSON, and
 * it adds nothing when serialized. Its row shows content only for sent messages, while received
 * ones get a placeholder item with nothing bound.
 */
package app.chat.attachment;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.chat.ChatController;
import app.chat.ChatMessage;
import app.util.ServerEvent;
import tv.ip.conectaai.R;

public class InputChoiceChatAttachment extends BaseChatAttachment {

    public InputChoiceChatAttachment(Context context, ChatController chatController, ChatMessage message) {
        super(context, chatController, message);
    }

    @Override
    public boolean isImage() {
        return false;
    }

    @Override
    public String toPreviewText() throws JSONException {
        JSONObject json = new JSONObject();
        if (message.primaryText != null) {
            // For the INPUT_CHOICE type primaryText must hold a JSON array, or the parse throws
            // JSONException; other types store it as a plain string. Example: primaryText
            // ["Yes","No"] with null detail gives input={"body":["Yes","No"]}.
            if (message.type == ServerEvent.FileCategory.INPUT_CHOICE.ordinal()) {
                json.put ("body", new JSONArray(message.primaryText));
            } else {
                json.put ("body", message.primaryText);
            }
        }
        if (message.detail != null) {
            // detail must parse as a JSON object; a null field is simply left out of the result.
            json.put ("context", new JSONObject(message.detail));
        }
        return String.format("input=%s", json.toString());
    }


    @Override
    public JSONObject toJson() throws JSONException {
        // Returns an empty object; this attachment contributes no fields.
        return new JSONObject ( );
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {


        // Any tagged view is reused. A new received row gets a holder with no views, and the build
        // step below never reads it because it runs only for sent messages.
        if (view != null && view.getTag() != null) {
            holder = (ChatMessage.ViewHolder) view.getTag ();
        } else {


            // Criar novo holder
            holder = new ChatMessage.ViewHolder ( );
            // Criar view
            if (message.isSent ( )) {
                // mensagem enviada

                // Infla o item enviado
                view = ((Activity) context).getLayoutInflater ( ).inflate ( R.layout.chat_item_input_choice_sent, null );

                holder.messageText = view.findViewById ( R.id.txt_message );
                holder.dateHeader = view.findViewById ( R.id.date_header );
                holder.selectionView = view.findViewById ( R.id.selection_view );
                holder.llabView = view.findViewById ( R.id.llab );
            } else {
                // mensagem recebida (ou nao enviada)

                // Infla vazio
                view = ((Activity) context).getLayoutInflater ( ).inflate ( R.layout.chat_empty_item, null );
            }

            // Salva areferencia
            view.setTag ( holder );
        }


        // Build
        if (message.isSent ( )) {


            // Separador de data
            if (holder.dateHeader != null) {
                // The header is hidden first so a recycled row does not keep a stale date, then
                // shown with this message's text only when showDateHeader is set.
                holder.dateHeader.setVisibility ( View.GONE );
            }
            if (message.showDateHeader) {
                holder.dateHeader.setVisibility ( View.VISIBLE );
                holder.dateHeader.setText ( message.dateHeaderText );
            }

            if (holder.messageText != null) {
                holder.messageText.setText ( message.caption );
            }

            // Status da mensagem enviada
            bindSentStatus ( position, view );
        }

        return view;
    }
}
