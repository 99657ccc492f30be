package tv.ip.my.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.shared.core.ui.BaseActivity;
import app.controller.AuthBase;
import app.call.ui.ClassesListFragment;
import app.model.ChatItem;

import tv.ip.conectaai.R;

/**
 * Hosts ClassesListFragment. With exactly one item it skips the list and opens that item's
 * ChatRoomActivity instead.
 */
public class MyClassesListActivity extends BaseActivity {

    public static final int DEFAULT_INDEX = 0;

    public ClassesListFragment listFragment;

    public Toolbar toolbar;

    @Override
    public AuthBase createEventListener() {
        return new AuthBase(this) {
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("MyClassesListActivity", "onCreate");
        // Set before super.onCreate so the base class setup already sees it.
        launched = true;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_conversation_list);

        listFragment = ClassesListFragment.newInstance(2);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.fragment_container, listFragment);
        fragmentTransaction.commit();

        toolbar = findViewById(R.id.app_bar);
        if (toolbar != null) {
            toolbar.setTitle(appController.settings.getClassesLabel(this));
            toolbar.setNavigationIcon(R.drawable.ic_close_main_24dp);
            setSupportActionBar(toolbar);

            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Both search buttons get empty listeners, so tapping them does nothing.
        ImageButton btn = findViewById(R.id.btn_close_search);
        if (btn != null) {
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }

        btn = findViewById(R.id.btn_clear_search);
        if (btn != null) {
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }

        // With a single class, open its chat room directly
        if (appController.roomCache.getRooms().size() == 1) {
            ChatItem conversation = appController.roomCache.getRooms().get(0);

            Intent intent = new Intent(MyClassesListActivity.this, ChatRoomActivity.class);
            intent.putExtra("EXTRA_CHANNEL", conversation.nick);
            startActivity(intent);

            // Finishing removes this activity, so going back from the chat room does not return to
            // a one-item list.
            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (appController.channelId != null && !appController.audioOnly) {
            Log.d("MyClassesListActivity", "onResume: mAppController.getChannel() != null");
        }
    }
}
