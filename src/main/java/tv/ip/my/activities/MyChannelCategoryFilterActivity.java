package tv.ip.my.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import app.shared.core.ui.BaseActivity;
import app.controller.AppController;
import app.chat.attachment.Category;

import tv.ip.conectaai.R;

/**
 * Shows the controller's categories with at most one selected. In pick mode (ACTION_CHOSE) the
 * choice is returned as the CATEGORY extra. Otherwise it is applied through
 * controller.setCategory.
 */
public class MyChannelCategoryFilterActivity extends BaseActivity {

    public static class CategoryViewHolder {
        public TextView title;
        public ImageView check;
    }

    public class CategoryAdapter extends BaseAdapter {

        @Override
        public Category getItem(int position) {
            // Returns null when the list is empty. getView then hands back the recycled view
            // unchanged.
            if (position > categories.size() || categories.size() == 0)
                return null;
            return categories.get(position);
        }

        @Override
        public int getCount() {
            return categories.size();
        }

        @SuppressLint("DefaultLocale")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Category category = getItem(position);

            if (category == null)
                return convertView;

            if (convertView == null) {
                convertView = LayoutInflater.from(MyChannelCategoryFilterActivity.this).inflate(R.layout.channel_category_filter_row, parent, false);

                CategoryViewHolder viewHolder = new CategoryViewHolder();
                viewHolder.title = convertView.findViewById(R.id.txt_name);
                viewHolder.check = convertView.findViewById(R.id.img_select);
                convertView.setTag(viewHolder);
            }

            // Every inflated row gets its holder above, so recycled views always carry one.
            final CategoryViewHolder mHolder = (CategoryViewHolder) convertView.getTag();
            mHolder.title.setText(category.getTitle(MyChannelCategoryFilterActivity.this));
            if(category.selected) {
                mHolder.check.setVisibility(View.VISIBLE);
                mHolder.title.setTextColor(AppController.getColor(MyChannelCategoryFilterActivity.this,R.color.listTitleColor));
            }else {
                // INVISIBLE rather than GONE keeps the check's space, so titles stay aligned
                // across rows.
                mHolder.check.setVisibility(View.INVISIBLE);
                mHolder.title.setTextColor(AppController.getColor(MyChannelCategoryFilterActivity.this,R.color.textColor));
            }

            return convertView;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }

    public CategoryAdapter adapter;

    public ListView categoryList;

    public Toolbar toolbar;

    public List<Category> categories = new ArrayList<>();

    public String selectedCategory = null, initialCategory = null;

    public Menu optionsMenu;

    public boolean pickMode = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_channel_category_filter);

        String title = getString(R.string.all_categories);

        Bundle bundle = getIntent().getExtras();

        String iniCategory = null;

        if (bundle != null) {
            pickMode = bundle.getBoolean("ACTION_CHOSE", false);
            iniCategory = bundle.getString("CATEGORY", null);
            if (pickMode) {
                title = getString(R.string.select_category);
            }
        }

        toolbar = findViewById(R.id.app_bar);
        if (toolbar != null) {
            toolbar.setTitle(title);
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }

        categories.addAll(appController.getCategories());

        // Hidden, internal and "more" categories (any letter case) never appear.
        for (Iterator<Category> iterator = categories.iterator(); iterator.hasNext();) {
            Category category = iterator.next();
            if (!category.visible || category.internal || category.id.equalsIgnoreCase("more"))
                iterator.remove();
        }

        // Uses Category's natural order. Pick mode depends on this order to decide which entry it
        // drops.
        Collections.sort(categories);

        if (pickMode) {

            if (categories.size() > 0) {
                // In pick mode the first sorted category is removed and cannot be chosen.
                categories.remove(0);
            }

            for (int i = 0; i < categories.size(); ++i) {
                Category category = categories.get(i);
                category.selected = false;
                // The CATEGORY extra is matched ignoring case, but the list's spelling is stored.
                // If nothing matches, selectedCategory stays null and confirm returns no extra.
                if (iniCategory != null) {
                    if (iniCategory.equalsIgnoreCase(category.id)) {
                        category.selected = true;
                        initialCategory = selectedCategory = category.id;
                    }
                }
            }
        }
        else {
            // Outside pick mode the current choice comes from controller.categoryId.
            selectedCategory = appController.categoryId;

            for(Category category: categories) {
                if (selectedCategory != null && selectedCategory.equalsIgnoreCase(category.id)) {
                    category.selected = true;
                }
                else {
                    category.selected = false;
                }
            }
        }

        categoryList = findViewById(R.id.listView);
        adapter = new CategoryAdapter();
        categoryList.setAdapter(adapter);

        categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {

                // All rows are cleared first, so the toggle below always ends with only the tapped
                // row selected.
                Iterator<Category> iterator = categories.iterator();
                while(iterator.hasNext()) {
                    Category category = iterator.next();
                    category.selected = false;
                }

                MyChannelCategoryFilterActivity.this.adapter.getItem(position).selected = !MyChannelCategoryFilterActivity.this.adapter.getItem(position).selected;
                selectedCategory = MyChannelCategoryFilterActivity.this.adapter.getItem(position).id;

                // Confirm is shown only when the choice differs from the starting one. The
                // comparison is exact in pick mode and case-insensitive otherwise.
                if (pickMode) {
                    if (initialCategory != null && initialCategory.equals(selectedCategory)) {
                        optionsMenu.getItem(0).setVisible(false);
                    } else {
                        optionsMenu.getItem(0).setVisible(true);
                    }
                }
                else
                {
                    if (appController.categoryId != null && selectedCategory.equalsIgnoreCase(appController.categoryId)) {
                        optionsMenu.getItem(0).setVisible(false);
                    } else {
                        optionsMenu.getItem(0).setVisible(true);
                    }
                }

                MyChannelCategoryFilterActivity.this.adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.channel_category_filter_menu, menu);
        optionsMenu = menu;
        // Confirm starts hidden until a different category is tapped.
        optionsMenu.getItem(0).setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
            return true;
        } else if (itemId == R.id.menu_confirm) {
            Intent result = new Intent();
            // RESULT_OK is set in both modes. In pick mode with no selection, the intent carries
            // no CATEGORY extra.
            setResult(Activity.RESULT_OK, result);
            if (pickMode)
            {
                if(selectedCategory != null)
                {
                    result.putExtra("CATEGORY", selectedCategory);
                }
            }
            else
            {
                appController.setCategory(selectedCategory);
            }
            finish();
            return false;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}
