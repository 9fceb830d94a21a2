/*
 * Shows VPN log lines at INFO level or below, seeded from VpnStatus's log buffer at construction
 * and extended through LogListener callbacks. Callbacks post their list changes through a Handler,
 * so the list and notifications are changed on the thread that built the adapter.
 */
package com.renvanor.adapters;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.config.helper.AppConfigHelper;
import com.config.models.AppConfig;
import com.renvanor.R;
import com.pridevik.LogItem;
import com.pridevik.VpnStatus;

import java.util.ArrayList;

public class LoggerAdapter extends RecyclerView.Adapter<LoggerAdapter.ViewHolder> implements VpnStatus.LogListener {
    private final ArrayList<LogItem> items = new ArrayList<>();
    private final Context context;
    private final Handler handler;
    /**
     * Read once at construction, unlike the other adapters, which reread it on every bind.
     */
    private final AppConfig appConfig;

    public LoggerAdapter(Context context) {
        this.context = context;
        VpnStatus.addLogListener(this);
        // new Handler() binds to the constructing thread's looper, so the adapter must be built on
        // a looper thread such as the main thread.
        handler = new Handler();
        items.clear();
        for (LogItem item : VpnStatus.getlogbuffer()) {
            // Keeps entries whose level number is at most INFO's; newLog applies the same test.
            if (item.getLogLevel().getInt() <= VpnStatus.LogLevel.INFO.getInt()) {
                items.add(item);
            }
        }
        appConfig = AppConfigHelper.getAppConfig();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.logger_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        LogItem item = items.get(position);
        String time = getTime(item.getLogtime());
        String text;
        // Rows read "[time] - message" and are parsed as HTML. If the message cannot be built, the
        // exception is logged and the row keeps its previous text.
        try {
            text = String.format("[%s] - %s", time, item.getString(context));
        } catch (Exception e) {
            VpnStatus.logException(e);
            return;
        }
        // Uses the flags variant from Android N on, and the one-argument form on older versions.
        Spanned sp = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                Html.fromHtml(text, Html.FROM_HTML_MODE_COMPACT)
                : Html.fromHtml(text);
        holder.loggerMessage.setText(sp);
        if (appConfig != null) {
            if (appConfig.getTextColor() != null) {
                holder.loggerMessage.setTextColor(Color.parseColor(appConfig.getTextColor()));
            }
        }
    }

    private String getTime(long logTime) {
        // "hh" is a 12-hour clock without AM/PM, so 13:05:09 shows as 01:05:09.
        return DateFormat.format("hh:mm:ss", logTime).toString();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void newLog(LogItem logItem) {
        handler.post(() -> {
            if (logItem.getLogLevel().getInt() <= VpnStatus.LogLevel.INFO.getInt()) {
                items.add(logItem);
                // Each qualifying entry triggers a full notifyDataSetChanged.
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onClear() {
        handler.post(() -> {
            items.clear();
            notifyDataSetChanged();
        });
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView loggerMessage;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            this.loggerMessage = itemView.findViewById(R.id.loggerMessage);
        }
    }
}
