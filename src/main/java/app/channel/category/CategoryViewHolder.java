/*
 * Holds the name, icon and button views of one category row, plus one LayoutParams object that is
 * reused to show or collapse the button by changing its width.
 */
package app.channel.category;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import tv.ip.conectaai.R;

public class CategoryViewHolder extends RecyclerView.ViewHolder {

    public final TextView categoryName;
    public final ImageView iconView;
    public final LinearLayout buttonView;
    public final LinearLayout.LayoutParams layoutParams;

    public CategoryViewHolder(View itemView) {
        super(itemView);
        categoryName = itemView.findViewById(R.id.category_name);
        iconView = itemView.findViewById(R.id.category_icon);
        buttonView = itemView.findViewById(R.id.category_button);
        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
    }

    /**
     * Collapses the row by setting width 0 on the shared params; the adapter restores WRAP_CONTENT
     * on the same object when the row is bound again.
     */
    public void hideButton() {
        layoutParams.width = 0;
        buttonView.setLayoutParams(layoutParams);
    }

}
