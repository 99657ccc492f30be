/*
 * Builds a profile card from arguments stored by newInstance. The fragment keeps a nick and a chat
 * flag in a Bundle, and onCreateView reads them back to fill the views. It then either wires the
 * message button or hides it. The display name comes from ChatDatabase and the avatar URL from the
 * app settings, both looked up by nick.
 */
package app.call.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.controller.AppController;
import app.data.ChatDatabase;
import tv.ip.conectaai.R;
import tv.ip.my.activities.MyPrivateMessageActivity;
import tv.ip.my.util.AppImageView;

/**
 * A user's profile laid over a list: image, name and nick, and a button that opens the private
 * chat with the user when the caller allows it.
 */
public class ProfileFragment extends Fragment {
    private static final String ARG_NICK = "nick";
    private static final String ARG_SHOW_CHAT = "show_chat";

    /**
     * Short form of the two-argument factory, with the chat button shown.
     */
    public static ProfileFragment newInstance(String nick) {
        return newInstance(nick, true);
    }

    /**
     * Keeping nick and flag in the arguments rather than in fields lets the framework hand them
     * back when it recreates the fragment.
     */
    public static ProfileFragment newInstance(String nick, boolean showChat) {
        ProfileFragment fragment = new ProfileFragment();
        Bundle args = new Bundle();
        args.putString(ARG_NICK, nick);
        args.putBoolean(ARG_SHOW_CHAT, showChat);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile, container, false);
        // Requires a fragment made by newInstance, which sets the arguments read here and below.
        final String nick = getArguments().getString(ARG_NICK);
        // When the store has no display name for the nick, the nick itself is shown as the name.
        String name = ChatDatabase.instance.getDisplayName(nick);
        ((TextView) view.findViewById(R.id.profile_name)).setText(name != null ? name : nick);
        ((TextView) view.findViewById(R.id.profile_nick)).setText(nick);
        ((AppImageView) view.findViewById(R.id.profile_avatar)).setImageURI(Uri.parse(AppController.instance.settings.getUserAvatarUrl(nick)));
        View chat = view.findViewById(R.id.profile_send_message);
        if (getArguments().getBoolean(ARG_SHOW_CHAT)) {
            chat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), MyPrivateMessageActivity.class);
                    // The nick is declared final above so that this listener can capture it.
                    intent.putExtra("EXTRA_TARGET_USER", nick);
                    startActivity(intent);
                }
            });
        } else {
            // GONE rather than INVISIBLE, so the button takes no room in the layout.
            chat.setVisibility(View.GONE);
        }
        return view;
    }
}
