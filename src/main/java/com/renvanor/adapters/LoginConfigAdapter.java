/*
 * Lists the login entries read from the config.json asset as JSON objects and shows each entry's
 * name. It also lets SplashScreen find an entry by carrier name.
 */
package com.renvanor.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.config.utilities.JsonParser;
import com.config.utilities.Utils;
import com.renvanor.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Locale;

public class LoginConfigAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final ArrayList<JsonObject> items = new ArrayList<>();
    private final Context context;

    public LoginConfigAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        loadItems();
    }

    /**
     * Case-insensitive substring match on name, and the first entry in file order wins; key
     * "alpha" matches an entry named "Alpha Net". A null key, or entries without a name, never
     * match.
     */
    public JsonObject getItem(String key) {
        for (JsonObject obj : this.items) {
            if (key != null
                    && obj.get("name") != null
                    && obj.get("name").getAsString().toLowerCase(Locale.ROOT)
                    .contains(key.toLowerCase(Locale.ROOT))) {
                return obj;
            }
        }
        return null;
    }

    /**
     * The old list is kept if the asset does not parse as an array; every element must be an
     * object, or getAsJsonObject throws.
     */
    public void loadItems() {
        JsonArray items = JsonParser.jsonArray(Utils.loadFileFromAssets(context, "config.json"));
        if (items != null) {
            this.items.clear();
            for (JsonElement object : items) {
                this.items.add(object.getAsJsonObject());
            }
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every id is 0.
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // Inflates a new view on each call instead of reusing the one passed in; an entry without
        // a name shows empty text.
        view = inflater.inflate(R.layout.item_config_login, null);
        TextView name = view.findViewById(R.id.configLoginName);
        JsonObject obj = items.get(i);
        name.setText(obj.get("name") != null ? obj.get("name").getAsString() : null);
        return view;
    }
}
