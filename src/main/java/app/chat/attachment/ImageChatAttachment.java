/*
 * Shows an image message as a chat row and builds the JSON sent for it. getView reuses a recycled
 * row only when its tagged holder has every view its direction needs, else inflateView builds one.
 * A binder picked from direction, channel, download and sending state then loads the thumbnail,
 * after which the bubble is tinted and bindCommon finishes the row. The binders and both
 * permission listeners read the holder field set by the latest getView or inflateView. Download
 * and full-view taps ask for storage permission first, and only a grant reaches onMessageReceived
 * or openFullImage.
 */
package app.chat.attachment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import app.chat.ChatController;
import app.chat.ChatMessage;
import app.controller.AppController;
import app.util.ServerEvent;
import tv.ip.conectaai.R;
import tv.ip.my.activities.MyImageViewActivity;
import tv.ip.permission.PermissionListener;

public class ImageChatAttachment extends BaseChatAttachment {


    public ImageChatAttachment(Context context, ChatController chatController, ChatMessage message) {
        super(context, chatController, message);
    }

    @Override
    public boolean isImage() {
        return true;
    }

    @Override
    public String toPreviewText() {
        // Example: fileName "cat.jpg" gives "image= cat.jpg", with a space after the equals sign;
        // toJson puts the same string in "text".
        return String.format ("image= %s", message.fileName);
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject ( );
        // The type stays "text"; the image is carried by file_id, and the text field holds the
        // same marker as the preview.
        json.put ( "type", "text");
        json.put ( "sent", AppController.instance.getServerTime ());

        json.put ( "text", String.format ("image= %s", message.fileName));
        json.put ( "file_id", message.fileId);

        // Group messages address target_group and add no_confirm only when the GROUPS_NO_CONFIRM
        // setting is on; one-to-one messages address target and never carry no_confirm.
        if (message.isGroup) {
            json.put ( "target_group", message.target);
            //noinspection ConstantConditions
            if (AppController.instance.settings.GROUPS_NO_CONFIRM)
                json.put ( "no_confirm", true);
        } else {
            json.put ( "target", message.target);
        }
        // read_once is set to true on every image message built here.
        json.put ( "read_once", true);
        return json;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {

        // A tagged row is reused only after the check below. Sent rows need all status views, and
        // received rows need the name and download views and balloonParent. Every row needs the
        // bubble, date text, date header, progress, thumbnail, message text, selection and llab
        // views. Any null field, as when a row inflated for the other direction or another
        // attachment type comes back tagged, makes it inflate anew.
        if (view != null && view.getTag() != null) {
            holder = (ChatMessage.ViewHolder) view.getTag ();
            if (AppController.debugLogging) Log.d ( "CHATREFACTORLOG", "ImageChatAttachment: getTag()");
            // Verifica se todos os elementos estao validos
            if (holder == null ||
                    (message.isSent () &&
                            (holder.statusText == null ||
                                    holder.sendingIcon == null ||
                                    holder.srvRcvIcon == null ||
                                    holder.cliRcvIcon == null ||
                                    holder.readIcon == null ||
                                    holder.failedIcon == null)) ||
                    (!message.isSent () && (
                            holder.nameText == null ||
                                    holder.downloadView == null ||
                                    holder.downloadButton == null)) ||
                    ((!message.isSent () && holder.balloonParent == null) ||
                            holder.chatBubble == null ||
                            holder.dateText == null ||
                            holder.dateHeader == null ||
                            holder.downloadProgress == null ||
                            holder.thumbImage == null ||
                            holder.messageText == null ||
                            holder.selectionView == null ||
                            holder.llabView == null)) {

                // inflateView also replaces holder, so the steps below never touch the rejected
                // row's holder.
                view = inflateView ( );
            }
        } else {
            // Inicialização
            view = inflateView ( );
            if (AppController.debugLogging) Log.d ( "CHATREFACTORLOG", "ImageChatAttachment: createView()");
        }


        // LongClick
        holder.thumbImage.setOnLongClickListener ( new View.OnLongClickListener () {
            @Override
            public boolean onLongClick(View v) {
                // position is the row index given to this getView call; returning true consumes
                // the long press so the thumbnail's click listener does not also fire.
                chatController.toggleSelection ( position, true );
                return true;
            }
        } );


        // Create thumbnail
        holder.thumbImage.setImageURI ( Uri.EMPTY );
        // The Uri.EMPTY reset above drops the picture left by a recycled row. Sent chat messages,
        // and sent channel messages already downloaded, show the pending view while status is
        // SENDING and the local file otherwise. A sent channel message not downloaded, and a
        // received one not downloaded, get the inline preview with a download button. A received
        // downloaded one shows the local file.
        if (message.isSent ( )) {
            if (message.isChannel && message.downloaded) {
                if (message.status == ServerEvent.DeliveryPriority.SENDING.ordinal()) {
                    bindPendingImage ( );
                } else {
                    bindLocalImage ( );
                }

            } else if (message.isChannel) {
                bindReceivedImage ( );
            } else {
                if (message.status == ServerEvent.DeliveryPriority.SENDING.ordinal()) {
                    bindPendingImage ( );
                } else {
                    bindLocalImage ( );
                }
            }
        } else {

            if (message.downloaded) {
                bindLocalImage ( );
            } else {
                bindReceivedImage ( );
            }
        }


        // Background
        if (holder.chatBubble != null) {
            // Sent rows take the sent filter; received rows take the notice filter when
            // highlighted and the received filter otherwise.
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

        // Impedir o botao de download de receber o foco
        if (holder.downloadButton != null) holder.downloadButton.setFocusable ( false );

        // Build
        bindCommon ( position, view, viewGroup );

        // The returned view may be a new one from inflateView rather than the one passed in, so
        // the caller must use this result.
        return view;
    }


    /**
     * Always makes a new holder and row, picking one of four layouts from sent versus received and
     * channel versus chat; context must be an Activity or the cast throws. Status views are looked
     * up only for sent rows and nameText only for received ones, and any id missing from the
     * chosen layout leaves that field null. The holder is stored as the row's tag so a later
     * getView can reuse it.
     */
    public final View inflateView() {
        View result;
        holder = new ChatMessage.ViewHolder ( );
        if (message.isSent ( )) {

            if (message.isChannel) {
                // mensagem de canal enviada
                result = ((Activity) context).getLayoutInflater ( )
                        .inflate ( R.layout.channel_chat_item_sent_image, null );


            } else {
                // mensagem de chat enviada
                result = ((Activity) context).getLayoutInflater ( )
                        .inflate ( R.layout.chat_item_sent_image, null );

            }

            // Identifica status
            holder.statusText = result.findViewById ( R.id.txt_status );
            holder.sendingIcon = result.findViewById ( R.id.icon_status_sending );
            holder.srvRcvIcon = result.findViewById ( R.id.icon_status_srv_rcv );
            holder.cliRcvIcon = result.findViewById ( R.id.icon_status_cli_rcv );
            holder.readIcon = result.findViewById ( R.id.icon_status_read );
            holder.failedIcon = result.findViewById ( R.id.icon_failed );


        } else {

            if (message.isChannel) {
                // mensagem de canal recebida (ou nao enviada)
                result = ((Activity) context).getLayoutInflater ( ).inflate ( R.layout.channel_chat_item_image_received, null );
            } else {
                // mensagem de chat recebida (ou nao enviada)
                result = ((Activity) context).getLayoutInflater ( ).inflate ( R.layout.chat_item_image_received, null );
            }
            holder.nameText = result.findViewById ( R.id.txt_name );

        }

        // Identifica elementos da view e cria view holder

        holder.downloadView = result.findViewById ( R.id.download_view );
        holder.downloadButton = result.findViewById ( R.id.btn_download );
        holder.balloonParent = result.findViewById ( R.id.parent_chat_balloon );

        holder.chatBubble = result.findViewById ( R.id.chat_balloon );
        holder.dateText = result.findViewById ( R.id.txt_date );
        holder.dateHeader = result.findViewById ( R.id.date_header );
        holder.thumbImage = result.findViewById ( R.id.img_thumb );
        holder.downloadProgress = result.findViewById ( R.id.download_progress );

        holder.messageText = result.findViewById ( R.id.txt_message );
        holder.selectionView = result.findViewById ( R.id.selection_view );
        holder.llabView = result.findViewById ( R.id.llab );
        result.setTag ( holder );

        return result;
    }


    /**
     * A grant passes the message to AppController.onMessageReceived, then swaps the button for the
     * progress bar; a denial does nothing, so the button stays for another try.
     */
    public PermissionListener downloadPermission = new PermissionListener () {
        @Override
        public void onPermissionGranted() {
            AppController.instance.onMessageReceived ( message );
            // Exceptions here, for instance from a null button or progress view, are swallowed so
            // the callback still returns.
            try {
                holder.downloadButton.setVisibility ( View.GONE );
                holder.downloadProgress.setVisibility ( View.VISIBLE );
            } catch (Exception ignored) {
            }
        }

        @Override
        public void onPermissionDenied(ArrayList<String> deniedPermissions) {
        }
    };

    public final void openFullImage() {
        Intent intent = new Intent ( context, MyImageViewActivity.class );
        intent.putExtra ( "IMAGE_FILE_URI", message.localPath );
        context.startActivity ( intent );
    }

    /**
     * Shows the inline preview and disables tapping the thumbnail, because there is no file to
     * open yet. downloadProgress is used without a null check, so every layout must contain it.
     */
    public final void bindReceivedImage() {
        if (holder.downloadView != null)
            holder.downloadView.setVisibility ( View.VISIBLE );

        if (holder.downloadButton != null) {
            holder.downloadButton.setVisibility ( View.VISIBLE );
        }

        // Progress is hidden first and shown again below only while the download is pending.
        holder.downloadProgress.setVisibility ( View.GONE );


        // image is expected to be bare base64 JPEG; the data-URI prefix is added here.
        holder.thumbImage.setImageData ( "data:image/jpeg;base64," + message.image );
        holder.thumbImage.setOnClickListener ( null );

        // While a download is pending show progress, otherwise the button starts the download
        if (AppController.instance.isPending ( message.id )) {
            // A pending download, looked up by message id, replaces the button with the progress
            // bar.
            if (holder.downloadButton != null) holder.downloadButton.setVisibility ( View.GONE );
            holder.downloadProgress.setVisibility ( View.VISIBLE );
        } else if (holder.downloadButton != null) {
            // Otherwise a tap asks for read and write storage permission, and downloadPermission
            // handles the result.
            holder.downloadButton.setOnClickListener ( new View.OnClickListener () {
                @Override
                public void onClick(View v) {
                    // Verifica permissoes
                    requestPermission ( downloadPermission, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE );
                }
            } );
        }
    }

    public final void bindPendingImage() {
        // A imagem esta sendo enviada
        holder.thumbImage.setImageURI ( Uri.parse ( "file://" + message.localPath ) );
        holder.downloadProgress.setVisibility ( View.VISIBLE );
        holder.thumbImage.setOnClickListener ( null );
    }

    /**
     * Loads the saved file the same way as bindPendingImage, hides the download area and progress,
     * and makes a tap ask for read permission, which viewPermission turns into openFullImage.
     */
    public final void bindLocalImage() {
        // A imagem esta disponivel localmente
        if (holder.downloadView != null) {
            holder.downloadView.setVisibility ( View.GONE );
        }
        holder.thumbImage.setImageURI ( Uri.parse ( "file://" + message.localPath ) );
        holder.downloadProgress.setVisibility ( View.GONE );

        // Modify the onClick event for the image view to open the file when clicked
        holder.thumbImage.setOnClickListener ( new View.OnClickListener () {
            @Override
            public void onClick(View v) {
                // Verifica Permissao de leitura do arquivo
                requestPermission ( viewPermission, Manifest.permission.READ_EXTERNAL_STORAGE );
            }
        } );
    }

    /**
     * Only a grant opens the full image; a denial leaves the thumbnail as it is.
     */
    public PermissionListener viewPermission = new PermissionListener () {
        @Override
        public void onPermissionGranted() {

            openFullImage ( );
        }

        @Override
        public void onPermissionDenied(ArrayList<String> deniedPermissions) {

        }
    };
}
