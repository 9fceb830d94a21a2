/*
 * Queries a user-status server for one username and reports back through listener interfaces.
 * start sends a GET to url + "/check/" + username, and onResponseListener turns the JSON reply
 * into a limit callback and a text summary of expiry and connection counts. killUser sends a GET
 * to "/kill/" + username and reports through OnKillUser. Listeners must be set before the request
 * whose reply they handle.
 */
package com.renvanor.utilities.checker;

import android.content.Context;
import android.widget.Toast;

import com.config.APIService;
import com.config.utilities.JsonParser;
import com.renvanor.R;
import com.google.gson.JsonObject;
import com.pridevik.VpnStatus;

import es.dmoral.toasty.Toasty;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class CheckUser {

    private static final String PATH_CHECK = "/check/";
    private static final String PATH_KILL = "/kill/";

    private final Context context;
    private final String url;
    private final String username;

    private OnExpirationDate onExpirationDate;
    /**
     * Counts the check requests this instance has sent; start sends nothing once the count reaches
     * 10.
     */
    private int CURRENT_RETRY = 0;
    private OnLimitAccess onLimitAccess;
    private OnKillUser onKillUser;

    public CheckUser(Context context, String url, String username) {
        this.context = context;
        this.url = url;
        this.username = username;
    }

    private String buildUrl(String path, String username){
        return this.url + path + username;
    }

    /**
     * "#" is escaped as "%23" first, so a username containing it stays in the path instead of
     * starting a URL fragment. Returns null when the result is not a valid URL, and callers then
     * send nothing.
     */
    private String validateUrl(String url){
        try {
            url = url.replace("#", "%23");
            URL urlCheck = new URL(url);
            return urlCheck.toString();
        } catch (MalformedURLException e) {
            return null;
        }
    }

    /**
     * Nothing is sent without a valid URL and a context. One listener handles every retry, so
     * retries counts across all replies to this call.
     */
    public void killUser(){
        String urlKill = validateUrl(buildUrl(PATH_KILL, this.username));
        if (urlKill != null && context != null) {
            AtomicBoolean killed = new AtomicBoolean(false);
            AtomicInteger retries = new AtomicInteger(0);
            APIService api = new APIService(context);
            api.setOnResponseDataListener(data -> {
                for (int i = 0; i < 10; i++) {
                    // An empty reply while the tunnel is not connected counts as a successful
                    // kill.
                    if (data.isEmpty() && !VpnStatus.getLastState().equals("CONNECTED")) {
                        onKillUser.onKill(true);
                        return;
                    }

                    JsonObject object = JsonParser.jsonObject(data);
                    // A "success" field decides the result. A reply with neither "success" nor
                    // "error" re-issues the request, ten times at most; its reply comes back here.
                    if (object != null && object.get("success") != null) {
                        onKillUser.onKill(object.get("success").getAsBoolean());
                        return;
                    }
                    if ((object == null || object.get("error") == null) && retries.getAndIncrement() < 10) {
                        api.executeGet(urlKill);
                        return;
                    }
                }
                // Reached when replies carry an "error" field but no "success", or when 10 retries
                // are used up. killed is only read here, so this reports false.
                onKillUser.onKill(killed.get());
            });
            api.executeGet(urlKill);
        }
    }

    public void start(){
        String urlCheck = validateUrl(buildUrl(PATH_CHECK, this.username));
        // Each call counts toward the limit of 10, so a run of unparsable replies ends after ten
        // requests.
        if(urlCheck != null && context != null && CURRENT_RETRY < 10){
            APIService api = new APIService(context);
            api.setOnResponseDataListener(this::onResponseListener);
            api.executeGet(urlCheck);
            CURRENT_RETRY++;
        }
    }

    public void onResponseListener(String data){
        JsonObject object = JsonParser.jsonObject(data);
        // An unparsable reply sends the check again, within the retry limit.
        if(object == null){
            start();
            return;
        }

        // An error reply shows a toast and fires neither listener.
        String error = object.get("error") != null ? object.get("error").getAsString() : null;
        if(error != null){
            Toasty.error(context,  context.getString(R.string.error_chk_user, error), Toast.LENGTH_SHORT).show();
        }
        else {
            // The code treats -1 and null as absent values and leaves them out of the summary.
            // Example: limit 2, count 3, 5 days and a date give a date line, a days line and a
            // count line with 3 of 2. With no limit, the count line shows 0 as the limit.
            int limit = JsonParser.getInteger("limit_connection", object);
            int connLen = JsonParser.getInteger("count_connection", object);
            int expDays = JsonParser.getInteger("expiration_days", object);
            String expDate = JsonParser.getString("expiration_date", object);

            if(onLimitAccess != null) onLimitAccess.onLimit(limit, connLen);

            StringBuilder builder = new StringBuilder();
            if(expDate != null) {
                builder.append(context.getString(R.string.expIn, expDate));
                builder.append("\n");
            }
            if(expDays != -1) {
                builder.append(context.getString(R.string.expDaysIn, expDays));
                builder.append("\n");
            }
            if(connLen != -1) builder.append(context.getString(R.string.connLen, connLen, limit != -1 ? limit : 0));

            if(onExpirationDate != null) onExpirationDate.onDate(builder.toString());

        }
    }

    public void setOnExpirationDate(OnExpirationDate onExpirationDate) {
        this.onExpirationDate = onExpirationDate;
    }

    public void setOnLimitAccess(OnLimitAccess onLimitAccess) {
        this.onLimitAccess = onLimitAccess;
    }

    public void setOnKillUser(OnKillUser onKillUser) {
        this.onKillUser = onKillUser;
    }

    public interface OnLimitAccess{
        void onLimit(int limit, int connLen);
    }

    public interface OnExpirationDate{
        void onDate(String date);
    }

    public interface OnKillUser{
        void onKill(boolean success);
    }
}
