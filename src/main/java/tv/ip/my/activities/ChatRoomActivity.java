package tv.ip.my.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import org.json.JSONException;

import app.chat.ChatController;
import app.controller.AppController;
import app.controller.AuthBase;
import app.model.ChatItem;
import app.shared.core.ui.BaseActivity;
import app.util.Logger;
import app.util.ServerEvent;
import tv.ip.conectaai.R;

/**
 * The chat of one channel (EXTRA_CHANNEL): its messages from the server, one row per message made
 * by the message kind's attachment, and a text box that sends to the channel.
 */
public class ChatRoomActivity extends BaseActivity {

    public static final String EXTRA_CHANNEL = "EXTRA_CHANNEL";

    public String channel;
    public ChatController chatController;
    public ListView listView;
    public EditText inputText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_room);
        channel = getIntent().getStringExtra(EXTRA_CHANNEL);

        Toolbar toolbar = findViewById(R.id.app_bar);
        toolbar.setTitle(channel);
        for (ChatItem room : AppController.instance.roomCache.getRooms()) {
            if (room.nick.equals(channel) && room.name != null && !room.name.isEmpty()) toolbar.setTitle(room.name);
        }
        toolbar.setNavigationIcon(R.drawable.ic_close_main_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        chatController = new ChatController(this, channel);
        listView = findViewById(R.id.chat_list);
        listView.setAdapter(chatController.adapter);
        inputText = findViewById(R.id.txt_input);
        findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendTypedText();
            }
        });
    }

    /** A message's file arrived (or its status changed): the rows are bound again. */
    @Override
    public AuthBase createEventListener() {
        return new AuthBase(this) {
            @Override
            public void onMessageStatusChanged(long listItemId, ServerEvent.DeliveryPriority priority, boolean force) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (chatController != null) chatController.adapter.notifyDataSetChanged();
                    }
                });
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        chatController.loadMessages();
    }

    public void sendTypedText() {
        String text = inputText.getText().toString().trim();
        if (text.isEmpty()) return;
        try {
            chatController.sendText(text);
            inputText.setText("");
        } catch (JSONException e) {
            Logger.error("ChatRoomActivity", "sendText", e);
        }
    }
}
