/*
 * Base class for the per-kind chat rows. create maps a message's kind to its subclass, and each
 * subclass builds its row and uses the shared binders here. bindCommon fills the parts every row
 * may have and hands sent rows to bindSentStatus. applyLinks and clearLinks manage tappable links
 * through the owning ChatController. requestPermission wraps the permission library with the app's
 * own texts.
 */
package app.chat.attachment;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import app.chat.ChatController;
import app.chat.ChatMessage;
import app.util.ServerEvent;
import tv.ip.conectaai.R;
import tv.ip.my.activities.PermissionActivity;
import tv.ip.permission.Permission;
import tv.ip.permission.PermissionListener;

/**
 * One chat message as a list row and as its wire JSON. {@link #create} picks the kind from the
 * message's type.
 */
public abstract class BaseChatAttachment {

    public final Context context;
    public final ChatController chatController;
    public final ChatMessage message;
    /**
     * bindCommon reads this without a null check, so it must be set before that call.
     */
    public ChatMessage.ViewHolder holder;

    public BaseChatAttachment(Context context, ChatController chatController, ChatMessage message) {
        this.context = context;
        this.chatController = chatController;
        this.message = message;
    }

    /** The attachment for the message's kind (message.type, a FileCategory ordinal). */
    public static BaseChatAttachment create(Context context, ChatController chatController, ChatMessage message) {
        // Kinds with no case here, TEXT among them, get a TextChatAttachment.
        switch (ServerEvent.FileCategory.fromValue(message.type)) {
            case IMAGE:
                return new ImageChatAttachment(context, chatController, message);
            case STICKER:
                return new StickerChatAttachment(context, chatController, message);
            case LINK:
                return new LinkChatAttachment(context, chatController, message);
            case LOCATION:
                return new LocationChatAttachment(context, chatController, message);
            case PROPOSAL:
                return new ProposalChatAttachment(context, chatController, message);
            case INPUT_CHOICE:
            case INPUT_CHOICE_REPLY:
                return new InputChoiceChatAttachment(context, chatController, message);
            default:
                return new TextChatAttachment(context, chatController, message);
        }
    }

    public abstract boolean isImage();

    public abstract String toPreviewText() throws JSONException;

    /**
     * ChatController.sendText posts this form as the body of a new message.
     */
    public abstract JSONObject toJson() throws JSONException;

    public abstract View getView(int position, View view, ViewGroup viewGroup);

    /** Date, date header, sender name, selection mark and, for sent rows, the delivery status. */
    public void bindCommon(int position, View view, ViewGroup viewGroup) {
        // Each part is checked for null because a row layout need not have all of them.
        if (holder.dateHeader != null) {
            holder.dateHeader.setVisibility(message.showDateHeader ? View.VISIBLE : View.GONE);
            if (message.showDateHeader) holder.dateHeader.setText(message.dateHeaderText);
        }
        if (holder.dateText != null) {
            // Hours and minutes on a 24-hour clock, taken from the message time.
            holder.dateText.setText(DateFormat.format("HH:mm", message.timestamp));
        }
        if (holder.nameText != null) {
            holder.nameText.setText(message.sender);
        }
        if (holder.selectionView != null) {
            // Set here and again in bindSentStatus, so the selection mark also shows on received
            // rows.
            holder.selectionView.setVisibility(chatController.isSelected(position) ? View.VISIBLE : View.GONE);
        }
        if (message.isSent()) bindSentStatus(position, view);
    }

    /** Shows the one status icon that matches message.status. */
    public void bindSentStatus(int position, View view) {
        // Reads the holder from the view's tag rather than the field, and does nothing when the
        // row carries none.
        ChatMessage.ViewHolder h = (ChatMessage.ViewHolder) view.getTag();
        if (h == null) return;
        // Exactly one icon shows for a known status; for any other ordinal all five are hidden.
        showIf(h.sendingIcon, message.status == ServerEvent.DeliveryPriority.SENDING.ordinal());
        showIf(h.srvRcvIcon, message.status == ServerEvent.DeliveryPriority.SERVER_RECEIVED.ordinal());
        showIf(h.cliRcvIcon, message.status == ServerEvent.DeliveryPriority.CLIENT_RECEIVED.ordinal());
        showIf(h.readIcon, message.status == ServerEvent.DeliveryPriority.READ.ordinal());
        showIf(h.failedIcon, message.status == ServerEvent.DeliveryPriority.ERROR.ordinal());
        if (h.statusText != null) {
            // Cleared for every status but ERROR, since a recycled row may still hold the failure
            // text.
            h.statusText.setText(message.status == ServerEvent.DeliveryPriority.ERROR.ordinal() ? context.getString(R.string.message_failed) : "");
        }
        if (h.selectionView != null) {
            h.selectionView.setVisibility(chatController.isSelected(position) ? View.VISIBLE : View.GONE);
        }
    }

    private static void showIf(View view, boolean show) {
        if (view != null) view.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /** Makes the web addresses in the text tappable; a tap goes to chatController.openLink. */
    public static void applyLinks(TextView textView, final ChatController chatController) {
        if (textView == null || textView.getText() == null) return;
        SpannableString text = new SpannableString(textView.getText());
        // addLinks returns false when it finds no web address; the text view is then left as it
        // was.
        if (!Linkify.addLinks(text, Linkify.WEB_URLS)) return;
        for (final URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
            int start = text.getSpanStart(span), end = text.getSpanEnd(span);
            // Each URLSpan is swapped for a ClickableSpan over the same range, so a tap goes to
            // openLink instead of the default URL handling.
            text.removeSpan(span);
            text.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    chatController.openLink(span.getURL());
                }
            }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        textView.setText(text);
        // Clickable spans only receive taps with LinkMovementMethod set.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /** Drops the link handling from a text that holds no link, so the row keeps its own taps. */
    public static void clearLinks(TextView textView, ChatController chatController) {
        if (textView == null) return;
        CharSequence text = textView.getText();
        // A text that is not spannable, or is spannable with no clickable spans, loses its
        // movement method; one with links keeps it.
        if (!(text instanceof Spannable) || ((Spannable) text).getSpans(0, text.length(), ClickableSpan.class).length == 0) {
            textView.setMovementMethod(null);
        }
    }

    /** Runs the listener once the permissions are held, asking for them first when needed. */
    public void requestPermission(PermissionListener listener, String... permissions) {
        // The dialogs use the app's own strings, and PermissionActivity hosts the request.
        new Permission(context).setPermissionListener(listener).setPermissions(permissions).setGotoSettingButton(true)
                .setDeniedMessage(context.getString(R.string.permission_denied))
                .setRationaleConfirmText(context.getString(R.string.permission_confirm_button_text))
                .setDeniedCloseButtonText(context.getString(R.string.permission_close_button_text))
                .setSettingMsgButton(context.getString(R.string.permission_setting_button_text))
                .setActivityClass(PermissionActivity.class).check();
    }
}
