/*
 * Renders and serializes a chat message that carries a sticker or picture. toJson builds the
 * outgoing text message for a person or a group. getView binds a list row: it keeps a recycled
 * view only when its holder has every child the message's direction needs, otherwise createView
 * inflates a new one, and then one of three image states is chosen. The holder field is shared
 * state: getView and createView assign it, and the show methods and both permission listeners read
 * it, so all of them act on the row of the latest getView call.
 */
package app.chat.attachment;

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

/**
 * Sticker or image bubble whose text form is "sticker=" plus message.sticker. It can be selected.
 */
public class StickerChatAttachment extends BaseChatAttachment {

    public StickerChatAttachment(Context context, ChatController chatController, ChatMessage message) {
        super(context, chatController, message);
    }

    @Override
    public boolean isImage() {
        // Always true for this type, whatever message.sticker holds.
        return true;
    }

    @Override
    public String toPreviewText() {
        // Same text that toJson sends; for example, a sticker value of abc gives sticker=abc.
        return String.format("sticker=%s", message.sticker);
    }

    @Override
    public JSONObject toJson() throws JSONException {

        JSONObject json = new JSONObject();

        // Typed as text, with the sticker reference inside the text field rather than under a
        // separate key.
        json.put("type", "text");
        // The timestamp comes from AppController.getServerTime, not from a device clock read here.
        json.put("sent", AppController.instance.getServerTime());
        json.put("text", String.format("sticker=%s", message.sticker));
        // file_id carries the file reference next to the sticker text.
        json.put("file_id", message.fileId);
        // The same message.target goes under target_group with no_confirm for groups, or under
        // target for direct messages; only one of the two keys is ever set.
        if (message.isGroup) {
            json.put("target_group", message.target);
            json.put("no_confirm", true);
        } else {
            json.put("target", message.target);
        }
        // Set on every sticker message, group or direct.
        json.put("read_once", true);
        return json;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view;
        // A recycled view without a tag has no holder to reuse, so it is rebuilt like a new one.
        if (convertView != null && convertView.getTag() != null) {
            view = convertView;
            // From here on, holder points at the recycled row's children, which the show methods
            // below act on.
            holder = (ChatMessage.ViewHolder) convertView.getTag();
            if (AppController.debugLogging) Log.d("CHATREFACTORLOG", "ImageChatAttachment: getTag()");

            // recycled views missing any required child are rebuilt
            if (holder == null || (message.isSent() && (holder.statusText == null ||
                    holder.sendingIcon == null ||
                    holder.srvRcvIcon == null ||
                    holder.cliRcvIcon == null ||
                    holder.readIcon == null ||
                    holder.failedIcon == null)) ||
                    (!message.isSent() && (holder.nameText == null ||
                    holder.downloadView == null ||
                    holder.downloadButton == null)) ||
                    ((!message.isSent() &&
                    holder.balloonParent == null) ||
                    holder.chatBubble == null ||
                    holder.dateText == null ||
                    holder.dateHeader == null ||
                    holder.downloadProgress == null ||
                    holder.thumbImage == null ||
                    holder.messageText == null ||
                    holder.selectionView == null ||

                    holder.llabView == null)) {
                // createView replaces both view and holder, so the checks above decide whether
                // the recycled view is dropped. Because of the grouping, balloonParent is required
                // only for received messages. chatBubble, dateText, dateHeader, downloadProgress,
                // thumbImage, messageText, selectionView and llabView are required in both directions.
                view = createView();
            }
        } else {
            // createView assigns both view and holder, so holder matches this row past this point.
            view = createView();
            if (AppController.debugLogging) Log.d("CHATREFACTORLOG", "ImageChatAttachment: createView()");
        }

        // Long press selects this row. Returning true consumes the event, so the tap does not
        // also fire on release.
        holder.thumbImage.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // position is captured at bind time; the next getView on a recycled row replaces
                // this listener with one for the new position.
                chatController.toggleSelection(position, true);
                return true;
            }
        });

        // Cleared first so a recycled view does not carry the previous message's picture into the
        // state chosen below.
        holder.thumbImage.setImageURI(Uri.EMPTY);
        // Sent channel messages show the download button until downloaded. After that they are
        // shown like other sent messages: status 2 gives the sending image, any other value
        // the local image. Received messages show the local image once downloaded and the
        // download button before.
        if (message.isSent()) {
            if (message.isChannel) {
                if (message.downloaded) {
                    // status holds a DeliveryPriority ordinal, so reordering that enum's constants
                    // changes which status counts as sending.
                    if (message.status == ServerEvent.DeliveryPriority.SENDING.ordinal()) {
                        showSendingImage();
                    } else {
                        showLocalImage();
                    }
                } else {
                    showDownloadButton();
                }
            } else {
                if (message.status == ServerEvent.DeliveryPriority.SENDING.ordinal()) {
                    showSendingImage();
                } else {
                    showLocalImage();
                }
            }

        } else {
            if (message.downloaded) {
                showLocalImage();
            } else {
                showDownloadButton();
            }
        }

        // The sent filter wins over highlighted, so a highlighted sent message still gets the sent
        // colour.
        if (holder.chatBubble != null) {
            if (message.isSent())
                holder.chatBubble.getBackground().setColorFilter(AppController.instance.settings.getSentFilter());
            else if (message.highlighted)
                holder.chatBubble.getBackground().setColorFilter(AppController.instance.settings.getNoticeFilter());
            else
                holder.chatBubble.getBackground().setColorFilter(AppController.instance.settings.getReceivedFilter());
        }

        // A focusable button inside a list row keeps the row itself from receiving clicks.
        if (holder.downloadButton != null)
            holder.downloadButton.setFocusable(false);
        // The shared binding from the base class runs last, after this type's image state and
        // colour are set.
        bindCommon(position, view, parent);

        return view;
    }

    /**
     * Inflates the layout for the message's direction and caches child views in a new holder set
     * as the view's tag. Sent layouts pick up the status icons, received ones the name.
     * downloadView and downloadButton may be absent, so callers null-check them.
     */
    public final View createView() {
        View view;
        // A new holder every time, so no child reference survives from a dropped view.
        holder = new ChatMessage.ViewHolder();

        if (message.isSent()) {
            // context must be an Activity or this cast fails; inflating with a null parent means
            // the layout root's layout params are not applied.
            view = ((Activity) context).getLayoutInflater().inflate(R.layout.chat_item_sent_sticker, null);

            holder.statusText = view.findViewById(R.id.txt_status);
            holder.sendingIcon = view.findViewById(R.id.icon_status_sending);
            holder.srvRcvIcon = view.findViewById(R.id.icon_status_srv_rcv);
            holder.cliRcvIcon = view.findViewById(R.id.icon_status_cli_rcv);
            holder.readIcon = view.findViewById(R.id.icon_status_read);
            holder.failedIcon = view.findViewById(R.id.icon_failed);
        } else {
            view = ((Activity) context).getLayoutInflater().inflate(R.layout.chat_item_sticker_received, null);
            // Received layouts leave the status icons null, which is why getView demands them only
            // for sent messages.
            holder.nameText = view.findViewById(R.id.txt_name);
        }

        holder.downloadView = view.findViewById(R.id.download_view);
        holder.downloadButton = view.findViewById(R.id.btn_download);

        // Looked up in both layouts, though getView demands balloonParent only for received
        // messages.
        holder.balloonParent = view.findViewById(R.id.parent_chat_balloon);
        holder.chatBubble = view.findViewById(R.id.chat_balloon);
        holder.dateText = view.findViewById(R.id.txt_date);
        holder.dateHeader = view.findViewById(R.id.date_header);
        holder.thumbImage = view.findViewById(R.id.img_thumb);
        holder.downloadProgress = view.findViewById(R.id.download_progress);
        holder.messageText = view.findViewById(R.id.txt_message);
        holder.selectionView = view.findViewById(R.id.selection_view);
        holder.llabView = view.findViewById(R.id.llab);
        // getView reads this tag back to decide whether the view can be reused.
        view.setTag(holder);

        return view;
    }

    public final void showDownloadButton() {
        if (holder.downloadView != null)
            holder.downloadView.setVisibility(View.VISIBLE);
        if (holder.downloadButton != null)
            holder.downloadButton.setVisibility(View.VISIBLE);

        // downloadProgress and thumbImage are used without null checks, so every layout must
        // contain them; getView's recycle check also demands both.
        holder.downloadProgress.setVisibility(View.GONE);
        // message.image is treated as a base64 PNG body and wrapped in a data URI, giving the
        // thumbnail shown before download.
        holder.thumbImage.setImageData("data:image/png;base64," + message.image);
        // Clears a viewer tap that showLocalImage left on a recycled row, so the preview cannot be
        // opened before the download.
        holder.thumbImage.setOnClickListener(null);

        // If a download for this message id is already pending, progress replaces the button.
        // Otherwise tapping asks for storage read and write permission before downloading.
        if (AppController.instance.isPending(message.id)) {
            if (holder.downloadButton != null)
                holder.downloadButton.setVisibility(View.GONE);
            holder.downloadProgress.setVisibility(View.VISIBLE);
        } else if (holder.downloadButton != null) {
            holder.downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The download itself starts only from downloadPermissionListener, once
                    // permission is granted.
                    requestPermission(downloadPermissionListener, android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
            });
        }
    }

    /**
     * Shows the local file while leaving the progress indicator visible; tapping it does nothing.
     */
    public final void showSendingImage() {
        holder.thumbImage.setImageURI(Uri.parse("file://" + message.localPath));
        // Stays visible until a later getView sees a non-sending status and calls showLocalImage,
        // which hides it.
        holder.downloadProgress.setVisibility(View.VISIBLE);
        holder.thumbImage.setOnClickListener(null);
    }

    /**
     * Shows the local file with progress hidden. Tapping it requests read permission through
     * storagePermissionListener.
     */
    public final void showLocalImage() {
        // Hidden in case a recycled row or an earlier showDownloadButton left it visible.
        if (holder.downloadView != null)
            holder.downloadView.setVisibility(View.GONE);

        holder.thumbImage.setImageURI(Uri.parse("file://" + message.localPath));
        holder.downloadProgress.setVisibility(View.GONE);
        holder.thumbImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestPermission(storagePermissionListener, android.Manifest.permission.READ_EXTERNAL_STORAGE);
            }
        });
    }

    /**
     * The listener reads message and holder only when it runs, not when it is created, so it sees
     * the holder of the latest binding.
     */
    public PermissionListener downloadPermissionListener = new PermissionListener() {
        @Override
        public void onPermissionGranted() {
            // Handing the message to onMessageReceived starts the download. The view update after
            // it is wrapped because holder is reassigned on every getView and may belong to a
            // later binding.
            AppController.instance.onMessageReceived(message);
            try {
                holder.downloadButton.setVisibility(View.GONE);
                holder.downloadProgress.setVisibility(View.VISIBLE);
            } catch (Exception e) {
            }
        }

        // Denial changes nothing, so the download button stays and a later tap asks again.
        @Override
        public void onPermissionDenied(ArrayList<String> deniedPermissions) {

        }
    };

    public PermissionListener storagePermissionListener = new PermissionListener() {
        @Override
        public void onPermissionGranted() {
            Intent intent = new Intent(context, MyImageViewActivity.class);
            intent.putExtra("IMAGE_FILE_URI", message.localPath);
            context.startActivity(intent);
        }

        // Denial does nothing; the thumbnail keeps its tap handler, so the next tap asks again.
        @Override
        public void onPermissionDenied(ArrayList<String> deniedPermissions) {

        }
    };
}
