/*
 * Shows the categories in a horizontal RecyclerView. It starts from what AppController already
 * holds and refreshes once ChannelSync has fetched the server's list. The fetch callback moves to
 * the UI thread before touching the adapter, and drops the refresh when the fragment has no
 * activity.
 */
package app.channel;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.channel.category.CategoryAdapter;
import app.controller.AppController;
import tv.ip.conectaai.R;

/**
 * The main screen's channels tab: the category bar, from the stored categories and then the
 * server's.
 */
public class ChannelsFragment extends Fragment {

    /**
     * Set in onCreateView; onResume calls it without a check, so it relies on that order.
     */
    public CategoryAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView bar = (RecyclerView) inflater.inflate(R.layout.fragment_channels, container, false);
        bar.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        adapter = new CategoryAdapter(getContext(), AppController.instance.getCategories());
        bar.setAdapter(adapter);
        AppController.instance.channelSync.fetchCategories(new Runnable() {
            @Override
            public void run() {
                // The reply can come after the fragment has left its activity; getActivity is then
                // null and the refresh is skipped.
                FragmentActivity activity = getActivity();
                if (activity == null) return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The adapter's list is replaced with a fresh read, so the notify below
                        // draws the server's categories.
                        adapter.categories = AppController.instance.getCategories();
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        });
        return bar;
    }

    /** The bar is drawn again, so the category chosen meanwhile (in the filter) shows as the active one. */
    @Override
    public void onResume() {
        super.onResume();
        adapter.notifyDataSetChanged();
    }
}
