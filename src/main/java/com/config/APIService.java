/*
 * Sends a parameter map to a server through Retrofit and hands the raw response text to one
 * registered listener. A caller builds an APIService, optionally with its own map, sets an
 * OnResponseDataListener, then calls execute, executePut or executeGet with a path. Each of these
 * fills in missing credential and device fields, builds a fresh client, and enqueues the call with
 * this object as the callback. onResponse and onFailure both store a result in response_data and
 * end in parse_response, so the listener must be set before any call is started.
 */
package com.config;

import android.content.Context;

import com.config.helper.AndroidHelper;
import com.config.utilities.JsonParser;
import com.config.utilities.Utils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.HashMap;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

/**
 * API utilities that allows application to communicate with a API server and interact with the data.
 */

public class APIService implements Callback<Object> {

    private final Context context;
    /**
     * The map passed to the constructor is kept by reference, so the keys parseParameters adds
     * also appear in the caller's map.
     */
    private final HashMap<String, String> parameters;

    private OnResponseDataListener listener;

    /**
     * Stays "" until a response with a body or error body arrives, so a body-less first call
     * reports an empty string; a failed call resets it to "".
     */
    private String response_data = "";

    public APIService(Context context) {

        this.context = context;
        this.parameters = new HashMap<>();

    }

    public APIService(Context context, HashMap<String, String> parameters) {

        this.context = context;

        this.parameters = parameters;

    }

    /**
     * Prefers the access_token field of the customer JSON stored under CUSTOMER_KEY; only when
     * that JSON is absent does it fall back to the token kept in the DEVICE_ID preferences.
     */
    private String getAccessToken() {

        JsonObject customerJson = JsonParser.jsonObject(AndroidHelper.retrieveValue(this.context, "CUSTOMER_KEY"));

        if (customerJson != null) {
            return customerJson.get("access_token").getAsString();
        } else {

            return AndroidHelper.getToken(this.context);

        }

    }

    /**
     * Only adds keys that are not already present, so values the caller supplied win; on a reused
     * instance the first filled values stay. With no stored user id, customer_id becomes "0".
     */
    private void parseParameters() {

        if (!this.parameters.containsKey("access_token")) {

            String secretAccessToken = this.getAccessToken();

            this.parameters.put("access_token", secretAccessToken);

        }

        if (!this.parameters.containsKey("device_id")) {

            String deviceId = Utils.getDeviceIMEI(this.context);

            this.parameters.put("device_id", deviceId);

        }

        if (!this.parameters.containsKey("device_data")) {

            String deviceData = Utils.getDeviceData();

            this.parameters.put("device_data", deviceData);

        }

        if (!this.parameters.containsKey("customer_id")) {

            int customerId = AndroidHelper.getUserId(this.context);

            this.parameters.put("customer_id", String.valueOf(customerId));

        }

    }

    /**
     * A new OkHttp client and Retrofit instance are built on every request; the logging
     * interceptor is set to NONE, so it records nothing.
     */
    public static ApiInterface getApiClient() {

        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.NONE);
        OkHttpClient httpClient = new OkHttpClient.Builder().addInterceptor(logging).build();

        Retrofit retrofit = new Retrofit.Builder()
                .client(httpClient)
                .baseUrl(Utils.getApiBaseUrl())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        return retrofit.create(ApiInterface.class);

    }

    /**
     * With a null map nothing is sent and the listener is never called; the same holds for
     * executeGet and executePut.
     */
    public void execute(String path) {

        if (this.parameters != null) {

            this.parseParameters();

            try {

                APIService.ApiInterface api = APIService.getApiClient();
                // The path is resolved against the base URL by @Url, and the map is sent as a JSON
                // object body.
                Call<Object> call = api.post(path, this.parameters);
                call.enqueue(this);

            } catch (Exception ignored) {
                // If building or enqueuing throws, the listener is called at once with whatever
                // response_data holds.
                this.parse_response();
            }

        }

    }

    public void executeGet(String path) {

        if (this.parameters != null) {

            this.parseParameters();

            try {

                APIService.ApiInterface api = APIService.getApiClient();
                // For GET the same fields travel as query-string pairs instead of a body.
                Call<Object> call = api.get(path, this.parameters);
                call.enqueue(this);

            } catch (Exception e) {
                e.printStackTrace();
                this.parse_response();
            }

        }

    }

    public void executePut(String path) {

        if (this.parameters != null) {

            this.parseParameters();

            try {
                APIService.ApiInterface api = APIService.getApiClient();
                Call<Object> call = api.put(path, this.parameters);
                call.enqueue(this);

            } catch (Exception ignored) {
                this.parse_response();
            }

        }

    }

    public interface ApiInterface {

        @POST
        Call<Object> post(@Url String path, @Body HashMap<String, String> parameters);

        @PUT
        Call<Object> put(@Url String path, @Body HashMap<String, String> parameters);

        @GET
        Call<Object> get(@Url String path, @QueryMap HashMap<String, String> parameters);

    }

    @Override
    public void onResponse(Call<Object> call, Response<Object> response) {

        // The body was parsed as a plain Object, so Gson re-serializes it from generic maps; whole
        // numbers come back as doubles, e.g. {"id":5} becomes {"id":5.0}.
        if (response.body() != null) {

            response_data = new Gson().toJson(response.body());

        } else {

            try {

                // For a non-success status the raw error text is passed on; if reading it throws,
                // response_data keeps its previous value.
                if (response.errorBody() != null) {
                    response_data = response.errorBody().string();
                }

            } catch (IOException e) {
                e.printStackTrace();

            }

        }

        parse_response();

    }

    @Override
    public void onFailure(Call<Object> call, Throwable throwable) {

        throwable.getStackTrace();

        // A failed call reports "", never the data of an earlier call.
        response_data = "";
        parse_response();

    }

    private void parse_response() {

        this.listener.onDataListener(this.response_data);

    }

    public void setOnResponseDataListener(OnResponseDataListener listener) {

        this.listener = listener;

    }

    public interface OnResponseDataListener {

        void onDataListener(String output);

    }

}
