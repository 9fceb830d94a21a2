/*
 * Binds a category's configs to cards showing name, description, mode and an icon that Glide loads
 * from a URL. Colors come from the current AppConfig, and a click hands the bound Config to the
 * listener.
 */
package com.renvanor.adapters;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.config.helper.AppConfigHelper;
import com.config.models.AppConfig;
import com.config.models.Config;
import com.config.utilities.Utils;
import com.renvanor.R;

import java.util.ArrayList;

public class ConfigAdapter extends RecyclerView.Adapter<ConfigAdapter.ViewHolder> {
    /**
     * Holds the caller's list itself, so changes to it show on the next bind.
     */
    private final ArrayList<Config> configArrayList;
    private AppConfig appConfig;
    private OnItemClickListener onItemClickListener;

    public ConfigAdapter(ArrayList<Config> configs) {
        this.configArrayList = configs;
        this.appConfig = AppConfigHelper.getAppConfig();
    }

    @NonNull
    @Override
    public ConfigAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_config, parent
                , false);
        return new ConfigAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ConfigAdapter.ViewHolder holder, int position) {
        Config config = configArrayList.get(position);
        // Reread on every bind; a missing color leaves the card or text as it was.
        appConfig = AppConfigHelper.getAppConfig();
        String itemBackgroundColor = appConfig != null ? appConfig.getAppConfigItemBackgroundColor() : null;
        String textColor = appConfig != null ? appConfig.getTextColor() : null;
        if (itemBackgroundColor != null) {
            holder.cardConfig.setCardBackgroundColor(Color.parseColor(itemBackgroundColor));
        }
        if (textColor != null) {
            holder.configName.setTextColor(Color.parseColor(textColor));
            holder.configDesc.setTextColor(Color.parseColor(textColor));
            holder.configMode.setTextColor(Color.parseColor(textColor));
        }
        holder.configName.setText(config.getName());
        holder.configDesc.setText(config.getDescription());
        holder.configMode.setText(config.getConfig_mode());
        // The URL is the image base URL, then the part of the name before the first underscore as
        // folder, then the full name. For example, "flag_x.png" becomes base + "flag/flag_x.png".
        // A name without an underscore is used as both folder and file.
        if (config.getIcon_image() != null && !config.getIcon_image().isEmpty()) {
            String imageName = config.getIcon_image();
            String folderName = imageName.split("_")[0];
            String imageUrl = Utils.getImageBaseUrl() + folderName + "/" + imageName;
            Glide.with(holder.itemView.getContext())
                    .load(imageUrl).into(holder.configImage);
        } else if (appConfig != null && appConfig.getDefaultConfigIcon() != null) {
            String imageName = appConfig.getDefaultConfigIcon();
            String folderName = imageName.split("_")[0];
            String imageUrl = Utils.getImageBaseUrl() + folderName + "/" + appConfig.getDefaultConfigIcon();
            Glide.with(holder.itemView.getContext())
                    .load(imageUrl).into(holder.configImage);
        } else {
            // A recycled holder keeps no other config's icon.
            Glide.with(holder.itemView.getContext()).clear(holder.configImage);
        }
        // The listener is read at click time, so one set after binding still applies.
        holder.itemView.setOnClickListener(v -> {
            if (onItemClickListener != null)
                onItemClickListener.onItemClick(config);
        });
    }

    @Override
    public int getItemCount() {
        return configArrayList.size();
    }

    public void setOnItemClickListener(ConfigAdapter.OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(Config config);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView configName;
        private final TextView configDesc;
        private final TextView configMode;
        private final ImageView configImage;
        private final CardView cardConfig;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            this.configImage = itemView.findViewById(R.id.configImage);
            this.configName = itemView.findViewById(R.id.configName);
            this.configDesc = itemView.findViewById(R.id.configDesc);
            this.configMode = itemView.findViewById(R.id.configMode);
            this.cardConfig = itemView.findViewById(R.id.cardConfig);
        }
    }
}
