/*
 * Binds each Category in the list to a row built by CategoryViewHolder, setting its title and an
 * icon looked up by name. A row is collapsed when the category is not visible, has a count of
 * zero, or lacks its icon. Tapping the category with id "more" sends a local broadcast asking to
 * open the category filter screen. Tapping any other category selects it through AppController and
 * rebinds every row, so the active highlight moves to that category.
 */
package app.channel.category;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.chat.attachment.Category;
import app.controller.AppController;
import tv.ip.conectaai.R;

public class CategoryAdapter extends RecyclerView.Adapter<CategoryViewHolder> {

    public Context context;
    /**
     * The list is held by reference and getItemCount reads its size on every call, so a caller
     * that changes the list must notify the adapter.
     */
    public List<Category> categories;

    public CategoryAdapter(Context context, List<Category> categories){
        this.context = context;
        this.categories = categories;
    }

    @Override
    public int getItemCount() {
        return this.categories.size();
    }

    @Override
    public void onBindViewHolder(final CategoryViewHolder categoryViewHolder, int i) {
        final Category category = this.categories.get(i);
        // Rows are recycled, so every bind sets the width again, either back to WRAP_CONTENT or to
        // 0; otherwise a row collapsed for one category would stay collapsed when reused for
        // another.
        if (category.visible && category.count != 0) {
            categoryViewHolder.layoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
            categoryViewHolder.buttonView.setLayoutParams(categoryViewHolder.layoutParams);
        } else {
            categoryViewHolder.hideButton();
        }

        categoryViewHolder.categoryName.setText(category.getTitle(this.context));
        categoryViewHolder.buttonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The "more" entry, matched ignoring case, only asks for the filter screen through
                // a local broadcast and changes no selection.
                if (category.id.equalsIgnoreCase("more")) {
                    Intent intent = new Intent("OPEN_CHANNEL_CATEGORY_FILTER_ACTIVITY");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                } else {
                    // Selects the category, joins with an empty first argument and the category
                    // id, then rebinds all rows so the colour and icon of the old and new active
                    // rows are redrawn.
                    AppController.instance.channelSync.selectCategory(category.id);
                    AppController.instance.joinChannelInternal("", category.id);
                    notifyDataSetChanged();
                }
            }
        });
        // A category whose id matches the categoryId, ignoring case, is drawn as active, with the
        // accent colour and the "_on" icon. All others get the text colour and the "_off" icon.
        if (category.id.equalsIgnoreCase(AppController.instance.categoryId)) {
            categoryViewHolder.categoryName.setTextColor(AppController.getColor(context, R.color.accentColor));
            if (category.iconName != null) {
                try {
                    // For iconName "news" this looks up ic_news_on; getIdentifier returns 0 when
                    // no such drawable exists, and getDrawable with 0 throws
                    // Resources.NotFoundException, which reaches the catch below.
                    int iconId = context.getResources().getIdentifier(context.getPackageName() + ":drawable/ic_" + category.iconName + "_on", null, null);
                    categoryViewHolder.iconView.setImageDrawable(ContextCompat.getDrawable(context, iconId));
                } catch (Resources.NotFoundException ex) {
                    // Shows a placeholder, sets visible to false so the check at the top keeps
                    // this category collapsed on later binds, and collapses the row now.
                    categoryViewHolder.iconView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.category_missing_icon));
                    category.visible = false;
                    categoryViewHolder.hideButton();
                }
            }
        } else {
            categoryViewHolder.categoryName.setTextColor(AppController.getColor(context, R.color.textColor));
            if (category.iconName != null) {
                try {
                    // Same lookup with the "_off" suffix, for example ic_news_off, with the same
                    // fallback on a missing drawable.
                    int iconId = context.getResources().getIdentifier(context.getPackageName() + ":drawable/ic_" + category.iconName + "_off", null, null);
                    categoryViewHolder.iconView.setImageDrawable(ContextCompat.getDrawable(context, iconId));
                } catch (Resources.NotFoundException ex) {
                    categoryViewHolder.iconView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.category_missing_icon));
                    category.visible = false;
                    categoryViewHolder.hideButton();
                }
            }
        }
    }

    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // The row is inflated without being attached, because RecyclerView attaches it itself.
        View view = LayoutInflater.from(this.context).inflate(R.layout.channel_category_recycler_item, viewGroup, false);
        return new CategoryViewHolder(view);
    }

}
