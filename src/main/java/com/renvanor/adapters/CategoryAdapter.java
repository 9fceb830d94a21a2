/*
 * Shows one card per category, each holding a nested RecyclerView whose ConfigAdapter lists that
 * category's configs. A click on any config is forwarded to the one listener set on this adapter.
 * Colors are read from AppConfigHelper on every bind.
 */
package com.renvanor.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.config.helper.AppConfigHelper;
import com.config.helper.ConfigHelper;
import com.config.models.AppConfig;
import com.config.models.Category;
import com.config.models.Config;
import com.renvanor.R;

import java.util.ArrayList;

public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.ViewHolder> {
    private final Context context;
    /**
     * Replaced with the current categories whenever the adapter is notified of a data change.
     */
    private ArrayList<Category> categoryArrayList;
    private AppConfig appConfig;
    private CategoryAdapter.OnItemClickListener onItemClickListener;

    public CategoryAdapter(Context context, ArrayList<Category> categoryArrayList) {
        this.context = context;
        this.categoryArrayList = categoryArrayList;
        this.appConfig = AppConfigHelper.getAppConfig();
        // On notifyDataSetChanged the list is swapped for ConfigHelper.getCategories(), so callers
        // refresh by notifying rather than by passing a new list.
        this.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                CategoryAdapter.this.setCategoryArrayList(ConfigHelper.getCategories());
            }
        });
    }

    public void setCategoryArrayList(ArrayList<Category> categories) {
        this.categoryArrayList = categories;
    }

    @NonNull
    @Override
    public CategoryAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_category, parent, false);
        return new CategoryAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CategoryAdapter.ViewHolder holder, int position) {
        Category category = categoryArrayList.get(position);
        // Reread on every bind, so a changed app config colors newly bound rows. The card is
        // always transparent, and the text color is left as it was when none is set.
        appConfig = AppConfigHelper.getAppConfig();
        String textColor = appConfig != null ? appConfig.getTextColor() : null;
        holder.cardCategory.setCardBackgroundColor(Color.TRANSPARENT);
        if (textColor != null) {
            holder.categoryName.setTextColor(Color.parseColor(textColor));
        }
        holder.categoryName.setText(category.getName());
        // A new ConfigAdapter and layout manager are made on each bind. The lambda reads
        // onItemClickListener at click time, so a listener set after binding still receives
        // clicks.
        ConfigAdapter configAdapter = new ConfigAdapter(category.getConfigs());
        holder.configRecycler.setLayoutManager(new LinearLayoutManager(context));
        holder.configRecycler.setAdapter(configAdapter);
        configAdapter.setOnItemClickListener(config -> {
            if (onItemClickListener != null)
                onItemClickListener.onItemClick(config);
        });
    }

    @Override
    public int getItemCount() {
        return categoryArrayList.size();
    }

    public void setOnItemClickListener(CategoryAdapter.OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(Config config);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView categoryName;
        private final RecyclerView configRecycler;
        private final CardView cardCategory;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            this.cardCategory = itemView.findViewById(R.id.cardCategory);
            this.categoryName = itemView.findViewById(R.id.categoryName);
            this.configRecycler = itemView.findViewById(R.id.configRecycler);
        }
    }
}
