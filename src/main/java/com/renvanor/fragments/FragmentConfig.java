/*
 * A screen for choosing a VPN config, entering its username and password, and starting or stopping
 * the tunnel. Each edit to the credential fields is stripped of spaces and newlines and written
 * back into the default config through ConfigHelper. The button validates the input, then starts
 * or stops based on VpnStatus.isVPNActive(). Config modes above 4 go through OpenVPN and the rest
 * through SSH. State, config and colour listeners are added in onResume and removed in onPause,
 * and their callbacks post UI work through a Handler. Colours from AppConfigHelper are applied at
 * view creation and again on each ConfigAppService response.
 */
package com.renvanor.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.config.helper.AppConfigHelper;
import com.config.helper.ConfigHelper;
import com.config.models.AppConfig;
import com.config.models.Config;
import com.config.services.ConfigAppService;
import com.config.services.ConfigService;
import com.renvanor.GLTunnelApp;
import com.renvanor.R;
import com.renvanor.activities.MainActivity;
import com.renvanor.dialogs.DialogError;
import com.renvanor.dialogs.DialogMessageManager;
import com.renvanor.fragments.utils.ConfigDialog;
import com.renvanor.services.CheckerUserService;
import com.renvanor.services.MessageAppService;
import com.renvanor.utilities.OpenVPNHelper;
import com.pridevik.ConnectionStatus;
import com.pridevik.VPNMode;
import com.pridevik.VpnStatus;
import com.service.VpnManager;

import de.blinkt.openvpn.core.OpenVPNThread;

import es.dmoral.toasty.Toasty;

/**
 * Acts as the click handler for its own views and as the listener for VPN state, config update
 * results, config errors and app config responses, so every callback path ends in one of the
 * private UI methods below.
 */
public class FragmentConfig extends Fragment implements View.OnClickListener, ConfigService.OnUpdateErrorListener, VpnStatus.StateListener, ConfigService.OnUpdateSuccessListener, ConfigAppService.OnResponseListener {
    private LinearLayout configArea;
    private TextView configName;
    private TextView configMode;
    private EditText configUsername;
    private EditText configPassword;
    private Button btnVpnSetup;
    /**
     * Re-read from AppConfigHelper in updateColor and in the password toggle; showPasswordError
     * uses whatever value was last stored here.
     */
    private AppConfig appConfig;
    private LinearLayout usernameArea;
    private LinearLayout passwordArea;
    private OpenVPNHelper openVPNHelper;
    private MainActivity mainActivity;
    /**
     * Created with no arguments in onViewCreated, so it is bound to the looper of the thread that
     * created it; callbacks post UI work through it.
     */
    private Handler handler;
    /**
     * Stays null until configArea is first clicked; updateColor and onUpdateSuccess recolour the
     * dialog only when it exists.
     */
    private ConfigDialog configDialog;
    private ImageView iconConfig;
    private ImageView iconLock;
    private ImageView iconPerson;
    private ImageView iconDrop;
    private ImageView ic_password_toggle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_config, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mainActivity = (MainActivity) getActivity();
        handler = new Handler();
        configArea = view.findViewById(R.id.configArea);
        configArea.setOnClickListener(this);
        appConfig = AppConfigHelper.getAppConfig();
        iconConfig = view.findViewById(R.id.icon_config);
        iconLock = view.findViewById(R.id.iconLock);
        iconPerson = view.findViewById(R.id.iconPerson);
        iconDrop = view.findViewById(R.id.iconDrop);
        ic_password_toggle = view.findViewById(R.id.ic_password_toggle);

        usernameArea = view.findViewById(R.id.usernameArea);
        passwordArea = view.findViewById(R.id.passwordArea);
        configUsername = view.findViewById(R.id.configUsername);
        // With an empty replacement, spaces and newlines are removed. The callback saves the
        // cleaned value into the default config on every change, including changes made by
        // updateUI's setText calls.
        configUsername.addTextChangedListener(new SpaceReplacer(configUsername, "", value -> {
            Config configDefault = ConfigHelper.getConfigDefault(getContext());
            if (configDefault != null) {
                configDefault.setUsername(value);
            }
            ConfigHelper.setConfigDefault(getContext(), configDefault);
        }));

        configPassword = view.findViewById(R.id.configPassword);
        configPassword.addTextChangedListener(new SpaceReplacer(configPassword, "", value -> {
            Config configDefault = ConfigHelper.getConfigDefault(getContext());
            if (configDefault != null) {
                configDefault.setPassword(value);
            }
            ConfigHelper.setConfigDefault(getContext(), configDefault);
        }));
        configName = view.findViewById(R.id.configName);
        configMode = view.findViewById(R.id.configMode);
        btnVpnSetup = view.findViewById(R.id.btnVpnSetup);
        btnVpnSetup.setOnClickListener(this);
        openVPNHelper = new OpenVPNHelper(mainActivity);
        ConfigHelper.initialize(getContext());
        updateColor();
        // The icon colour is read again on each tap, so a colour change made after the view was
        // built still applies; white is used when none is set.
        ic_password_toggle.setOnClickListener(v -> {
            int color = Color.WHITE;
            appConfig = AppConfigHelper.getAppConfig();
            if (appConfig != null && appConfig.getIconColor() != null) {
                color = Color.parseColor(appConfig.getIconColor());
            }
            // Only an input type of exactly TYPE_TEXT_VARIATION_VISIBLE_PASSWORD counts as the
            // shown state; any other value, including whatever the layout starts with, makes the
            // next tap switch to it. Both values are whole InputType bit combinations, so compare
            // and set them as a whole.
            if (configPassword.getInputType() == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {
                configPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

                // The eye icon is shown while the password is hidden, and the crossed-out icon
                // while it is visible.
                Drawable drawable = getResources().getDrawable(R.drawable.ic_visibility);
                drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                ic_password_toggle.setImageDrawable(drawable);
            } else {
                configPassword.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);

                Drawable drawable = getResources().getDrawable(R.drawable.ic_visibility_off);
                drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                ic_password_toggle.setImageDrawable(drawable);
            }
        });
    }

    /**
     * Applies each of the four colour groups only when its string is non-null. Color.parseColor
     * throws IllegalArgumentException on a string it cannot parse, so one bad value stops the
     * groups that come after it.
     */
    private void updateColor() {
        appConfig = AppConfigHelper.getAppConfig();
        if (appConfig == null) return;

        // Update Text Color
        if (appConfig.getTextColor() != null) {
            int color = Color.parseColor(appConfig.getTextColor());
            configName.setTextColor(color);
            configMode.setTextColor(color);
            configUsername.setTextColor(color);
            configUsername.setHintTextColor(color);
            configPassword.setHintTextColor(color);
            configPassword.setTextColor(color);
            // getTextCursorDrawable exists only from API 29, so older devices keep the default
            // cursor colour.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                configUsername.getTextCursorDrawable().setTintList(ColorStateList.valueOf(color));
                configPassword.getTextCursorDrawable().setTintList(ColorStateList.valueOf(color));
            }

            btnVpnSetup.setTextColor(color);
        }

        // Update Icon Color
        if (appConfig.getIconColor() != null) {
            int color = Color.parseColor(appConfig.getIconColor());
            iconConfig.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            iconPerson.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            iconLock.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            iconDrop.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            ic_password_toggle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

        // Update Background Color
        if (appConfig.getButtonColor() != null) {
            int color = Color.parseColor(appConfig.getButtonColor());
            // The colour filter tints the whole button drawable. On API 29 and later, each state's
            // GradientDrawable fill is also set directly, which needs the btn_vpn_style background
            // to be a StateListDrawable whose states are all GradientDrawables, or the casts
            // throw.
            Drawable buttonDrawable = getResources().getDrawable(R.drawable.btn_vpn_style);
            buttonDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            btnVpnSetup.setBackground(buttonDrawable);

            StateListDrawable backgroundDrawable = (StateListDrawable) btnVpnSetup.getBackground();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                for (int i = 0; i < backgroundDrawable.getStateCount(); i++) {
                    GradientDrawable gradientDrawable = (GradientDrawable) backgroundDrawable.getStateDrawable(i);
                    gradientDrawable.setColor(color);
                }
            }
        }

        // Update Border Color
        if (appConfig.getBorderColor() != null) {
            // setStroke takes its width in pixels, so the border is 3 pixels whatever the screen
            // density; each of the three backgrounds must be a GradientDrawable for the cast.
            int color = Color.parseColor(appConfig.getBorderColor());

            ((GradientDrawable) configArea.getBackground()).setStroke(3, color);
            ((GradientDrawable) usernameArea.getBackground()).setStroke(3, color);
            ((GradientDrawable) passwordArea.getBackground()).setStroke(3, color);
        }

        if (configDialog != null) {
            configDialog.updateDialogColor();
        }
    }


    /**
     * Checks in this order and stops at the first failure: a config is chosen, the username is
     * non-empty, the password is non-empty. With no config, performClick runs the configArea
     * branch of onClick and opens the picker. Errors are cleared only once both fields pass, and
     * then the tunnel is toggled.
     */
    private void validateConfig() {
        Config configDefault = ConfigHelper.getConfigDefault(getContext());
        if (configDefault == null) {
            Toasty.info(requireContext(), getString(R.string.choose_config), Toast.LENGTH_SHORT).show();
            configArea.performClick();
            return;
        }

        String username = null;
        String password = null;


        if (configUsername.getText() != null) {
            username = configUsername.getText().toString();
        }

        if (username == null || username.isEmpty()) {
            configUsername.setError(getString(R.string.username_config_invalid));
            return;
        }

        if (configPassword.getText() != null) {
            password = configPassword.getText().toString();
        }

        if (password == null || password.isEmpty()) {
            configPassword.setError(getString(R.string.password_config_invalid));
            return;
        }


        configUsername.setError(null);
        configPassword.setError(null);

        if (!VpnStatus.isVPNActive()) {
            startVpnTunnel();
        } else {
            stopVpnTunnel();
        }
    }


    /**
     * Starts the user-check and message services, then picks the tunnel type. For example, mode 5
     * sets OPENVPN and runs prepareVpn, while mode 4 (or a null helper) sets SSH. The mode is
     * stored in VpnStatus so stopVpnTunnel later takes the matching stop path. The default config
     * is not null-checked here; validateConfig checks it before calling this method.
     */
    public void startVpnTunnel() {
        CheckerUserService.startServiceCheckUser(requireContext());
        MessageAppService.startMessageAppService(requireContext());
        if (ConfigHelper.getConfigDefault(getContext()).getConfigMode() > 4 && openVPNHelper != null) {
            VpnStatus.setVpnMode(VPNMode.OPENVPN);
            openVPNHelper.prepareVpn();
        } else {
            VpnStatus.setVpnMode(VPNMode.SSH);
            VpnManager.startActivityVpn(requireContext());
        }
    }

    /**
     * Stops both services, then stops the tunnel type recorded at start. While the app is in the
     * background, the application context is used instead of requireContext(), which throws if the
     * fragment is not attached.
     */
    public void stopVpnTunnel() {
        CheckerUserService.stopServiceCheckUser(requireContext());
        MessageAppService.stopMessageAppService(requireContext());
        if (VpnStatus.getVpnMode().equals(VPNMode.OPENVPN)) {
            OpenVPNThread.stop();
        } else {
            VpnManager.stop(!GLTunnelApp.getAppInstance().isAppInBackground() ? requireContext() : GLTunnelApp.getAppInstance().getApplicationContext());
        }
    }

    /**
     * Refills every field from the default config; with none, the name shows the choose-config
     * prompt and the other fields are cleared. The credential fields are locked while a VPN is
     * active, and a last state of "STOPPING" overrides the start/stop button label.
     */
    private void updateUI(String lastState) {
        Config configDefault = ConfigHelper.getConfigDefault(getContext());
        configUsername.setText(configDefault != null ? configDefault.getUsername() : null);
        configPassword.setText(configDefault != null ? configDefault.getPassword() : null);
        configName.setText(configDefault != null ? configDefault.getName() : getString(R.string.choose_config));
        configMode.setText(configDefault != null ? configDefault.getConfig_mode() : null);
        boolean vpnActive = VpnStatus.isVPNActive();
        configUsername.setEnabled(!vpnActive);
        configPassword.setEnabled(!vpnActive);
        if (lastState.equals("STOPPING")) {
            btnVpnSetup.setText(R.string.state_stopping);
        } else {
            btnVpnSetup.setText(vpnActive ? R.string.stop : R.string.btn_build_vpn);
        }
    }

    @Override
    public void onDestroy() {
        // Clears the shared alert flag when this fragment is destroyed, and the error listener
        // unless a newer fragment holds it.
        DialogMessageManager.alertMessage.set(false);
        if (ConfigService.errorListener == this) ConfigService.setOnUpdateErrorListener(null);
        super.onDestroy();
    }

    /**
     * Mirrors onResume so no state, config or colour callbacks reach this fragment while it is
     * paused; the error listener is kept until onDestroy, so 401 errors still arrive.
     */
    @Override
    public void onPause() {
        VpnStatus.removeStateListener(this);
        ConfigService.removeOnResponseListener(this);
        ConfigAppService.removeOnResponseListener(this);
        super.onPause();
    }

    /**
     * An empty category list means configs have not been loaded yet, so the user is told they are
     * being fetched.
     */
    @Override
    public void onResume() {
        VpnStatus.addStateListener(this);
        ConfigService.addOnResponseListener(this);
        if (ConfigHelper.getCategories().size() <= 0) {
            Toasty.info(requireContext(), R.string.getting_configurations, Toast.LENGTH_SHORT).show();
        }
        ConfigService.setOnUpdateErrorListener(this);
        ConfigAppService.addOnResponseListener(this);
        super.onResume();
    }

    /**
     * Both id checks run independently for each click.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == btnVpnSetup.getId()) {
            validateConfig();
        }
        if (view.getId() == configArea.getId()) {
            configDialog = new ConfigDialog(mainActivity);
            // Picking a config while the tunnel is up stops it and restarts it 200 ms later so the
            // new config takes effect; the UI is then refreshed from the last known state.
            configDialog.start(config -> {
                if (VpnStatus.isVPNActive()) {
                    stopVpnTunnel();
                    handler.postDelayed(this::startVpnTunnel, 200);
                }
                updateUI(VpnStatus.getLastState());
            });
        }

    }

    /**
     * Both posts go through the handler in order, so for "AUTH_FAILED" the UI refresh runs before
     * the error dialog appears.
     */
    @Override
    public void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level, Intent intent) {
        handler.post(() -> this.updateUI(state));
        if (state.equals("AUTH_FAILED")) {
            handler.post(this::showPasswordError);
        }
    }

    private void showPasswordError() {
        // The invalid-data image comes from the stored app config and is null when none is loaded.
        final String appDialogImageInvalid = appConfig != null ? appConfig.getApp_dialog_image_invalid_data() : null;
        DialogError dialogError = new DialogError(mainActivity, appDialogImageInvalid);
        dialogError.create(getString(R.string.title_pass_user_error), getString(R.string.username_password_invalid));
    }

    @Override
    public void setConnectedVPN(String uuid) {
    }

    /**
     * Only status 401 is handled: the tunnel is stopped, and the dialog is shown only while the
     * app is in the foreground. Any other status is ignored.
     */
    @Override
    public void onError(int status) {
        if (status == 401) {
            stopVpnTunnel();

            if (!GLTunnelApp.getAppInstance().isAppInBackground()) {
                DialogError dialogError = new DialogError(mainActivity);
                dialogError.create(getString(R.string.not_authorized_title), getString(R.string.not_authorized_message));
            }

        }
    }

    // Method to show an error dialog with specified title, message, and dismiss listener
    private void showDialogError(String title, String message, DialogInterface.OnDismissListener onDismissListener) {
        // Create DialogError instance
        DialogError dialogError = new DialogError(getContext());

        // Set dismiss listener for the dialog
        dialogError.setOnDismissListener(onDismissListener);

        // Show the dialog with provided title and message
        dialogError.create(title, message);
    }

    /**
     * When settings changed, configs are reloaded, an open picker is recoloured and a toast is
     * posted. Separately, and whether or not anything changed, an empty category list posts an
     * error dialog whose dismissal calls finishAffinity and closes every activity in the task.
     */
    @Override
    public void onUpdateSuccess(boolean hasUpdated) {
        if (hasUpdated) {
            ConfigHelper.initialize(getContext());
            if (configDialog != null) {
                configDialog.updateDialogColor();
            }
            handler.post(() -> Toasty.success(requireContext(), R.string.settings_updated, Toast.LENGTH_SHORT).show());
        }

        if (ConfigHelper.getCategories().isEmpty()) {
            handler.post(() -> showDialogError(getString(R.string.config_not_found), getString(R.string.config_not_found_message), dialog -> requireActivity().finishAffinity()));
        }
    }

    /**
     * Reapplies the app colours each time the app config service answers.
     */
    @Override
    public void onResponse() {
        updateColor();
    }

    /**
     * TextWatcher that replaces every space and newline with the given string and passes the
     * cleaned text to the callback. For example, "ab c\n" with "" becomes "abc". Tabs and other
     * whitespace are left alone.
     */
    public static class SpaceReplacer implements TextWatcher {
        private final EditText editText;
        private final String replaceable;
        private final AfterTextChanged afterTextChanged;

        public SpaceReplacer(EditText editText, String replaceable, AfterTextChanged afterTextChanged) {
            this.editText = editText;
            this.replaceable = replaceable;
            this.afterTextChanged = afterTextChanged;

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // replaceAll treats " " as a regex that matches a literal space, but the replacement
            // is also parsed, so a "$" or backslash in replaceable would be interpreted rather
            // than copied.
            String newText = editable.toString().replaceAll(" ", replaceable);
            newText = newText.replace("\n", replaceable);
            // setText re-enters this method with the cleaned text. That second pass sees no
            // change, so the recursion stops, but the callback runs twice with the same value:
            // once inside, once here.
            if (!editable.toString().equals(newText)) {
                editText.setText(newText);
                // setText resets the cursor, so it is moved back to the end to keep typing
                // natural.
                editText.setSelection(newText.length());
            }
            if (afterTextChanged != null) afterTextChanged.textChanged(newText);
        }

        /**
         * Receives the cleaned text after each edit; a null callback is skipped.
         */
        public interface AfterTextChanged {
            void textChanged(String text);
        }
    }
}
