/*
 * Lets the user pick which call media are shown. onCreateView builds one row per live media user
 * other than the local one, reading PipState to tick rows and preselect the main and pip choices.
 * items, rowButtons, mainButtons and pipButtons share each row's index, and the row listeners hold
 * that index. apply writes items, mainSelected and pipSelected back into PipState, then asks the
 * CallService activity and each VideoChannelFragment to redraw.
 */
package app.call.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import app.controller.AppController;
import app.controller.PipState;
import app.core.client.model.ChannelUser;
import app.service.CallService;
import app.shared.core.ui.BaseActivity;
import tv.ip.conectaai.R;

/**
 * Which of the call's media are shown: one row per other member with live media, ticked when shown,
 * with one main choice (first grid cell) and one pip choice. Apply writes them to the overlay
 * state and repaints the call.
 */
public class OptionsFragment extends Fragment {

    public static class Item {
        public final String label;
        /**
         * Changed by the row's check listener and read by apply.
         */
        public boolean checked;

        public Item(String label, boolean checked) {
            this.label = label;
            this.checked = checked;
        }
    }

    public List<Item> items = new ArrayList<>();
    public List<CompoundButton> rowButtons = new ArrayList<>();
    public List<RadioButton> mainButtons = new ArrayList<>();
    public List<RadioButton> pipButtons = new ArrayList<>();
    /**
     * Row index into items of the main choice, or -1 when there is none; pipSelected works the
     * same way.
     */
    public int mainSelected = -1;
    public int pipSelected = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_options, container, false);
        LinearLayout list = view.findViewById(R.id.options_list);
        PipState state = AppController.instance.pipState;
        for (ChannelUser user : AppController.instance.audioController.getLiveMedia()) {
            // the local user's media shows as the camera tile, never chosen here
            if (user.username.equalsIgnoreCase(AppController.instance.getLocalChannel())) {
                continue;
            }
            // Taken before the add, so the index matches this row's place in items and in the
            // three button lists.
            int index = items.size();
            // An empty nickFilter means everyone is shown, so every row starts ticked. With a
            // filter of ["ana"], only ana's row is ticked, matched regardless of case.
            boolean shown = state.nickFilter.isEmpty() || containsIgnoreCase(state.nickFilter, user.username);
            items.add(new Item(user.username, shown));
            View row = inflater.inflate(R.layout.item_option_row, list, false);
            CheckBox check = row.findViewById(R.id.row_check);
            RadioButton main = row.findViewById(R.id.radio_main);
            RadioButton pip = row.findViewById(R.id.radio_pip);
            check.setText(user.getDisplayName(getContext()));
            check.setChecked(shown);
            // The main radio is preselected from primaryNick and the pip radio from mainNick.
            if (user.username.equalsIgnoreCase(state.primaryNick)) {
                main.setChecked(true);
                mainSelected = index;
            }
            if (user.username.equalsIgnoreCase(state.mainNick)) {
                pip.setChecked(true);
                pipSelected = index;
            }
            check.setOnCheckedChangeListener(new ChannelCheckListener(this, index));
            main.setOnClickListener(new MainOptionClickListener(this, index, main));
            pip.setOnClickListener(new PipOptionClickListener(this, index, pip));
            rowButtons.add(check);
            mainButtons.add(main);
            pipButtons.add(pip);
            list.addView(row);
        }
        view.findViewById(R.id.btn_apply).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                apply();
                // Apply writes the state and closes the panel; cancel only closes it, leaving
                // PipState unchanged.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        return view;
    }

    public static boolean containsIgnoreCase(List<String> nicks, String nick) {
        for (String n : nicks) {
            if (n.equalsIgnoreCase(nick)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every row ticked shows everyone, so the filter is then left empty. The tiles then shown are
     * the media asked of the server.
     */
    public void apply() {
        PipState state = AppController.instance.pipState;
        List<String> filter = new ArrayList<>();
        for (Item item : items) {
            if (item.checked) {
                filter.add(item.label);
            }
        }
        // With three rows, ticking all three gives an empty filter, meaning everyone; ticking two
        // gives a filter of those two nicks.
        state.nickFilter = filter.size() == items.size() ? new ArrayList<String>() : filter;
        // A missing main or pip choice is stored as an empty nick.
        state.primaryNick = mainSelected >= 0 ? items.get(mainSelected).label : "";
        state.mainNick = pipSelected >= 0 ? items.get(pipSelected).label : "";
        // The layout is refreshed only when the host activity is a CallService.
        if (getActivity() instanceof CallService) {
            ((CallService) getActivity()).refreshVideoLayout();
        }
        for (Fragment f : ((BaseActivity) getActivity()).channelFragments) {
            if (f instanceof VideoChannelFragment) {
                ((VideoChannelFragment) f).selectMedia(null, true);
            }
        }
    }
}
