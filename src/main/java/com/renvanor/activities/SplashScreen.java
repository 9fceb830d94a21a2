/*
 * Decides at launch whether to open MainActivity straight away or to log in first and then load
 * configs. onCreate checks the stored session. Without one, Wi-Fi leads to the HTTP API login.
 * Otherwise socket logins are tried for entries that match the phone's carrier names, after
 * checking or requesting READ_PHONE_STATE. Every login response ends in validateLogin, which
 * stores the token and user id and then loads configs either through ConfigService.start or over
 * the socket entry. Config results come back through onUpdateSuccess. The atomic flags, the thread
 * counter and socketLoginObj are shared between the main thread and the worker threads the socket
 * logins start.
 */
package com.renvanor.activities;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.config.APIService;
import com.config.helper.AndroidHelper;
import com.config.helper.ConfigHelper;
import com.config.services.ConfigService;
import com.config.utilities.JsonParser;
import com.config.utilities.Utils;
import com.renvanor.BuildConfig;
import com.renvanor.R;
import com.renvanor.adapters.LoginConfigAdapter;
import com.renvanor.dialogs.DialogError;
import com.renvanor.utilities.Connectivity;
import com.renvanor.utilities.SocketLogin;
import com.google.gson.JsonObject;

import es.dmoral.toasty.Toasty;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class SplashScreen extends AppCompatActivity implements ConfigService.OnUpdateSuccessListener {
    /**
     * Set once a response validates. From then on validateLogin ignores further responses, and
     * doAppLogin and socketLogin only load configs.
     */
    private final AtomicBoolean loginSuccess = new AtomicBoolean(false);
    /**
     * Tells validateLogin whether the accepted response came from a socket login, so configs are
     * fetched over that same entry instead of through ConfigService.start.
     */
    private final AtomicBoolean socketLoginMode = new AtomicBoolean(false);
    /**
     * Number of carrier socket-login threads still running; the thread that brings it to zero
     * falls back to the API login when no login has succeeded.
     */
    private final AtomicInteger countThreadLogin = new AtomicInteger(0);
    /**
     * Registered as a field initializer because the Activity Result API needs registration before
     * the activity is started; both grant and denial reach selectModeLoginApp as isGranted.
     */
    ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                    this::selectModeLoginApp);
    private Handler handler;
    private LinearLayout modeLogin;
    private LinearLayout configLoginArea;
    private Button modeNormal;
    private Button modeSocket;
    private LoginConfigAdapter loginConfigAdapter;
    private ListView listView;
    private CardView listConfigLoginArea;
    /**
     * The socket entry whose response was last posted to validateLogin; getConfigFromSocket reuses
     * it after a socket login succeeds.
     */
    private JsonObject socketLoginObj;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        // Main-looper handler through which worker threads post login results and UI work.
        handler = new Handler(Looper.getMainLooper());
        loginConfigAdapter = new LoginConfigAdapter(this);
        modeLogin = findViewById(R.id.modeLogin);
        modeNormal = findViewById(R.id.modeNormal);
        modeSocket = findViewById(R.id.modeSocket);
        configLoginArea = findViewById(R.id.configLoginArea);
        listView = findViewById(R.id.listConfigLogin);
        listConfigLoginArea = findViewById(R.id.listConfigLoginArea);
        listView.setAdapter(loginConfigAdapter);
        // A valid stored session skips login; startMainActivity also finishes this screen.
        if (isAppLogged()) {
            startMainActivity();
        } else {
            setupButton();
            closeProgress();
            Toasty.info(this, getString(R.string.initializing), Toast.LENGTH_SHORT).show();
            // On Wi-Fi the API login runs at once; otherwise carrier names need READ_PHONE_STATE,
            // and both the granted and the requested path continue in selectModeLoginApp.
            if (Connectivity.isConnectedWifi(this)) {
                doAppLogin();
            } else {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                        == PackageManager.PERMISSION_GRANTED) {
                    selectModeLoginApp(true);
                } else {
                    requestPermissionLauncher.launch(Manifest.permission.READ_PHONE_STATE);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Config results are heard only between onResume and onPause.
        ConfigService.addOnResponseListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ConfigService.removeOnResponseListener(this);
    }

    /**
     * Checks Wi-Fi again before choosing a socket path, since this also runs as the permission
     * callback.
     */
    private void selectModeLoginApp(boolean isGranted) {
        if (Connectivity.isConnectedWifi(this)) {
            doAppLogin();
        } else {
            if (Connectivity.isConnectedMobile(this)
                    && isGranted) {
                // One thread per carrier name that matches an entry; with two SIMs that both
                // match, two threads start and countThreadLogin becomes 2.
                for (String carrierName : Connectivity.getCarrierNames(this)) {
                    JsonObject item = loginConfigAdapter.getItem(carrierName);
                    if (item != null) {
                        // Counted before the thread starts, so a thread that finishes fast cannot
                        // bring the count to zero while others are still being started.
                        countThreadLogin.incrementAndGet();
                        new Thread(() -> socketLogin(item)).start();
                    }
                }
                // Returns only if a thread was started; otherwise it falls through to a single
                // attempt with the default carrier name, or to the API login when that name
                // matches no entry.
                if (countThreadLogin.get() > 0) {
                    return;
                }
            }
            String carrierName = Connectivity.getCarrierName(this);
            JsonObject item = loginConfigAdapter.getItem(carrierName);
            if (item != null) {
                socketLogin(item);
            } else {
                doAppLogin();
            }
        }
    }

    /**
     * Normal mode hides the chooser and runs the API login; socket mode reveals the entry list so
     * a server can be picked by hand.
     */
    private void setupButton() {
        modeNormal.setOnClickListener(v -> {
            modeLogin.setVisibility(View.GONE);
            doAppLogin();
        });
        modeSocket.setOnClickListener(v -> showOffSocketLogin());
    }

    private void showProgress() {
        findViewById(R.id.progress).setVisibility(View.VISIBLE);
    }

    private void closeProgress() {
        findViewById(R.id.progress).setVisibility(View.GONE);
    }

    /**
     * Shown after a failed login when socket mode is available; the list area is visible, but
     * configLoginArea stays hidden until the socket button is pressed.
     */
    private void showModeLogin() {
        closeProgress();
        listConfigLoginArea.setVisibility(View.VISIBLE);
        closeOffSocketLogin();
        modeLogin.setVisibility(View.VISIBLE);
    }

    private void closeModeLogin() {
        listConfigLoginArea.setVisibility(View.GONE);
        modeLogin.setVisibility(View.GONE);
    }

    private void showOffSocketLogin() {
        listConfigLoginArea.setVisibility(View.VISIBLE);
        configLoginArea.setVisibility(View.VISIBLE);
        // Picking an entry hides the chooser and runs one socket login for that entry.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            closeModeLogin();
            socketLogin((JsonObject) loginConfigAdapter.getItem(position));
        });
    }

    private void closeOffSocketLogin() {
        configLoginArea.setVisibility(View.GONE);
    }

    private void startMainActivity() {
        startActivity(new Intent(this, MainActivity.class));
        finishAffinity();
    }

    /**
     * Any stored version name other than this build's VERSION_NAME, including none, is overwritten
     * and forces a fresh login. Otherwise a session counts only with a non-empty token and at least
     * one category.
     */
    private boolean isAppLogged() {
        // Initialized here because getCategories is read below.
        ConfigHelper.initialize(this);
        String value = AndroidHelper.retrieveValue(this, "APP_VERSION_NAME");
        if (value.isEmpty() || !BuildConfig.VERSION_NAME.equals(value)) {
            AndroidHelper.storeData(this, "APP_VERSION_NAME", BuildConfig.VERSION_NAME);
            return false;
        } else {
            return !AndroidHelper.getToken(this).isEmpty()
                    && ConfigHelper.getCategories().size() > 0;
        }
    }

    private void doAppLogin() {
        showProgress();
        // After a successful login, only configs are loaded and no new login request is sent.
        if (loginSuccess.get()) {
            ConfigService.start(this);
        } else {
            // The access token is read from the app's assets and sent as the only request
            // parameter.
            HashMap<String, String> params = new HashMap<String, String>() {{
                put("access_token", Utils.loadFileFromAssets(SplashScreen.this
                        , "access_token"));
            }};
            APIService loginRequest = new APIService(this, params);
            loginRequest.setOnResponseDataListener(callback -> {
                // Cleared so that validateLogin loads configs through ConfigService rather than
                // over a socket.
                socketLoginMode.set(false);
                validateLogin(callback);
            });
            loginRequest.execute("v2/customer/login");
        }
    }

    private void showDialogError(String title, String message,
                                 DialogInterface.OnDismissListener dismiss) {
        DialogError dialogError = new DialogError(this);
        dialogError.setOnDismissListener(dismiss);
        dialogError.create(title, message);
    }

    /**
     * Socket mode needs both the build flag and a non-empty config.json asset, the same file
     * LoginConfigAdapter lists.
     */
    private boolean socketModeAvailable() {
        return BuildConfig.SOCKET_MODE
                && !Utils.loadFileFromAssets(this, "config.json").isEmpty();
    }

    /**
     * Synchronized and guarded by loginSuccess, so only the first accepted response counts;
     * responses from other carrier threads arriving later return at once.
     */
    public synchronized void validateLogin(String callback) {
        if (loginSuccess.get()) {
            return;
        }
        JsonObject obj = JsonParser.jsonObject(callback);
        JsonObject data = obj != null ? obj.getAsJsonObject("data") : null;
        // A body that is not a JSON object, has no data object, is empty or has a status other
        // than 200 counts as a failure. Short-circuiting means status is read only when obj
        // exists. On dismiss, the dialog offers the login modes or closes the app.
        if (data == null || callback.isEmpty() || obj.get("status").getAsInt() != 200) {
            showDialogError(getString(R.string.login_error)
                    , getMessageError(callback)
                    , dialog -> {
                        if (socketModeAvailable()) {
                            showModeLogin();
                        } else {
                            finishAffinity();
                        }
                    });
            closeOffSocketLogin();
        } else {
            // Set before configs load, so any later socket or API trigger goes straight to config
            // loading.
            loginSuccess.set(true);
            AndroidHelper.setToken(this, data.get("session_token").getAsString());
            AndroidHelper.setUserId(this, data.get("id").getAsInt());
            if (socketLoginMode.get()) {
                getConfigFromSocket(socketLoginObj);
            } else {
                ConfigService.start(this);
            }
        }
    }

    /**
     * Uses the server's data.error text when the body has a data object, else the generic login
     * message.
     */
    private String getMessageError(String callback) {
        JsonObject obj = JsonParser.jsonObject(callback);
        JsonObject data = obj != null ? obj.getAsJsonObject("data") : null;
        return data != null ? data.get("error").getAsString() : getString(R.string.login_error_message);
    }

    private void socketLogin(JsonObject obj) {
        // Posted to the UI thread because this method also runs on carrier threads.
        runOnUiThread(this::showProgress);
        if (loginSuccess.get()) {
            // After a successful login this entry is used only to fetch configs.
            getConfigFromSocket(obj);
        } else {
            // payload and sni may be JSON null and are then passed as null; host and port must be
            // present.
            String payload = !obj.get("payload").isJsonNull() ?
                    obj.get("payload").getAsString() : null;
            String sni = !obj.get("sni").isJsonNull() ?
                    obj.get("sni").getAsString() : null;
            SocketLogin login = new SocketLogin(payload,
                    sni,
                    obj.get("host").getAsString(),
                    obj.get("port").getAsInt());
            new Thread(() -> {
                String callback = login.login(Utils.loadFileFromAssets(SplashScreen.this
                                , "access_token"),
                        Utils.getDeviceIMEI(getApplicationContext()),
                        Utils.getDeviceData());
                // A failed attempt is only reported when no carrier thread counts it
                if (callback != null || countThreadLogin.get() < 1) {
                    // Example: with three carrier threads running, a failing thread only lowers the
                    // count, and the last one falls back to the API login below. A single login,
                    // such as a picked entry, passes an empty callback to validateLogin, which
                    // shows the error.
                    socketLoginMode.set(true);
                    socketLoginObj = obj;
                    // Posting makes validateLogin, with its dialogs and view changes, run on the
                    // main thread after socketLoginObj has been set.
                    handler.post(() -> validateLogin(callback != null ? callback : ""));
                }
                // Once the last running thread has finished without any success, fall back to the
                // API login, on the main thread and after a success posted before.
                if (countThreadLogin.decrementAndGet() == 0) {
                    handler.post(() -> {
                        if (!loginSuccess.get()) doAppLogin();
                    });
                }
            }).start();
        }
    }

    /**
     * Fetches configs on a worker thread with the stored token, device data and user id, and hands
     * the text to a new ConfigService's onResult. A null entry or a null reply is passed as an
     * empty string.
     */
    private void getConfigFromSocket(JsonObject obj) {
        ConfigService configService = new ConfigService(this);
        if (obj == null) {
            configService.onResult("");
        } else {
            // Unlike socketLogin, this tolerates payload and sni that are missing as well as JSON
            // null.
            String payload = obj.get("payload") != null && !obj.get("payload").isJsonNull() ?
                    obj.get("payload").getAsString() : null;
            String sni = obj.get("sni") != null && !obj.get("sni").isJsonNull() ?
                    obj.get("sni").getAsString() : null;
            SocketLogin login = new SocketLogin(payload,
                    sni,
                    obj.get("host").getAsString(),
                    obj.get("port").getAsInt());
            new Thread(() -> {
                String configs = login.loadConfig(AndroidHelper.getToken(this),
                        Utils.getDeviceIMEI(getApplicationContext()),
                        Utils.getDeviceData(),
                        String.valueOf(AndroidHelper.getUserId(getApplicationContext())));
                configService.onResult(configs != null ? configs : "");
            }).start();
        }
    }

    @Override
    public void onUpdateSuccess(boolean allUpdated) {
        // Reinitialized so that the categories reflect the update just finished. With none, an
        // error dialog is posted to the main thread and closes the app on dismiss.
        ConfigHelper.initialize(this);
        if (ConfigHelper.getCategories().isEmpty()) {
            handler.post(() -> showDialogError(
                    getString(R.string.config_not_found),
                    getString(R.string.config_not_found_message),
                    dialog -> finishAffinity()
            ));
        } else {
            startMainActivity();
        }
    }
}
