/*
 * Main screen of a VPN client: it hosts a config fragment, shows a VPN state label and a log list
 * in a bottom sheet, and restyles itself from an app config held by AppConfigHelper. onCreate
 * inflates the views, adds the fragment, wires the log list and sheet, then calls updateLayout,
 * which applies colors, an optional background image, the logo and the contact button. While
 * resumed, VPN state changes rewrite the state label, and config service responses reload the
 * config and rerun updateLayout. The appConfig field is refreshed by updateLayout and setLogoImage
 * and is read by the menu, the sheet callback and the contact button.
 */
package com.renvanor.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.config.helper.AppConfigHelper;
import com.config.helper.ConfigHelper;
import com.config.models.AppConfig;
import com.config.models.Config;
import com.config.services.ConfigAppService;
import com.config.services.ConfigService;
import com.config.utilities.Utils;
import com.renvanor.R;
import com.renvanor.adapters.LoggerAdapter;
import com.renvanor.databinding.ActivityMainBinding;
import com.renvanor.dialogs.DialogExitApp;
import com.renvanor.fragments.FragmentConfig;
import com.renvanor.utilities.checker.ManagerCheckUser;
import com.pridevik.ConnectionStatus;
import com.pridevik.VpnStatus;
import com.trafi.anchorbottomsheetbehavior.AnchorBottomSheetBehavior;

import es.dmoral.toasty.Toasty;

import java.io.IOException;

public class MainActivity extends AppCompatActivity implements VpnStatus.StateListener, ConfigAppService.OnResponseListener {

    private RecyclerView appLogger;
    private CardView vpnState;
    private TextView vpnStateText;
    private ActivityMainBinding binding;

    private Handler handler;
    private Toolbar toolbar_main;
    private AppConfig appConfig;

    private AnchorBottomSheetBehavior bottomSheetBehavior;
    private FragmentConfig fragmentConfig;
    /**
     * Last background color applied by updateLayout; it starts null, so the first non-empty color
     * is always applied, and later calls skip the color block while the value is unchanged.
     */
    private String lastBackgroundColor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = ActivityMainBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // The no-argument Handler binds to the looper of the thread running onCreate, which is the
        // main thread, so updateState can post UI work through it.
        handler = new Handler();
        AppConfigHelper.init(this);
        appConfig = AppConfigHelper.getAppConfig();

        fragmentConfig = new FragmentConfig();
        if (savedInstanceState == null) {
            // commitNow attaches the fragment synchronously, before the rest of onCreate runs.
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragmentConfig).commitNow();
        }

        toolbar_main = binding.toolbar.toolbarMain;
        vpnState = binding.loggerApp.vpnState;
        vpnStateText = binding.loggerApp.vpnStateText;

        LoggerAdapter loggerAdapter = new LoggerAdapter(this);
        appLogger = binding.loggerApp.appLogger;
        appLogger.setLayoutManager(new LinearLayoutManager(this));
        appLogger.setAdapter(loggerAdapter);
        appLogger.setScrollY(130);
        // On every full data change the list scrolls to its last entry after 200 ms, keeping the
        // newest log line in view.
        loggerAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                MainActivity.this.appLogger.postDelayed(
                        () -> MainActivity.this.appLogger.smoothScrollToPosition(loggerAdapter.getItemCount() - 1), 200);
            }
        });

        // setup anchor_logger behaviour, starts hidden
        bottomSheetBehavior = AnchorBottomSheetBehavior.from(findViewById(R.id.bottomSheet));
        // With skipCollapsed and hideable both set, dragging the sheet down hides it rather than
        // stopping at the 65 px peek; it starts hidden and the logger menu item toggles it.
        bottomSheetBehavior.setSkipCollapsed(true);
        bottomSheetBehavior.setHideable(true);
        bottomSheetBehavior.setPeekHeight(65);
        bottomSheetBehavior.setState(AnchorBottomSheetBehavior.STATE_HIDDEN);
        bottomSheetBehavior.addBottomSheetCallback(new LoggerSheetCallback());

        setSupportActionBar(toolbar_main);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(null);
        }

        // set image for logo
        setLogoImage();

        // enable contact button
        setButtonContact();

        // update current layout settings
        updateLayout();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Listeners are removed here and re-added in onResume, so state and config updates reach
        // this activity only while it is in the foreground.
        VpnStatus.removeStateListener(this);
        ConfigAppService.removeOnResponseListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both listeners are registered before the services start, so a response delivered after
        // start already finds this activity listening.
        ConfigAppService.addOnResponseListener(this);
        VpnStatus.addStateListener(this);
        ConfigAppService.start(this);
        ConfigService.start(this);
        hideKeyboard(this);
    }

    public void hideKeyboard(AppCompatActivity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();

        // without a focused view use a fresh one to get a window token
        if (view == null) {
            // Without a focused view a new View is created so that getWindowToken has a view to be
            // called on.
            view = new View(activity);
        }
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level, Intent intent) {
        // The label text is built inside the posted task because updateState may be called off the
        // main thread and views must be touched on it.
        handler.post(() -> {
            String stroke = "";
            String span;

            // set a stroke for connecting and other vpn state
            if (!VpnStatus.isVPNActive()) {
                stroke = "#FFA500";
            } else {
                stroke = "#04D000";
            }

            // Only the exact state "CONNECTED" uses the vpn_establish string; every other state
            // goes through VpnStatus.getLocalizedState, and the result is wrapped in a font tag
            // for Html.fromHtml.
            if (state.equals("CONNECTED")) {
                span = String.format("<font color='%s'> %s </font>", stroke, getString(R.string.vpn_establish));
            } else {
                span = String.format("<font color='%s'> %s </font>", stroke, getString(VpnStatus.getLocalizedState(state)));
            }

            vpnStateText.setText(Html.fromHtml(span));
        });
    }

    /**
     * Reads the config again and restyles the screen from it; with no config it returns early and
     * the current look stays as it is.
     */
    public void updateLayout() {
        appConfig = AppConfigHelper.getAppConfig();
        if (appConfig == null) {
            return;
        }

        boolean allAppTransparent = false;
        String appBackgroundNoColor = appConfig.getApp_background_no_color();
        // The app counts as fully transparent only when app_background_no_color is exactly "0";
        // null or any other value keeps the colors.
        if (appBackgroundNoColor != null && appBackgroundNoColor.equals("0")) {
            allAppTransparent = true;
        }

        // must be call before set default backgroundColor, cause if image background exits update layout with default color
        String appback_image = appConfig.getApp_background_image();
        String backgroundColor = appConfig.getBackgroundColor();

        // background color need to be updated before set default backgroundColor
        if (backgroundColor != null && !backgroundColor.isEmpty() && !backgroundColor.equals(lastBackgroundColor)) {
            // The main background becomes transparent when the transparent flag is set, but the
            // status and navigation bars below still get the parsed color. Color.parseColor throws
            // IllegalArgumentException for a string it cannot parse.
            int mainColor = !allAppTransparent ? Color.parseColor(backgroundColor) : Color.TRANSPARENT;

            // sets the backgroundColor
            lastBackgroundColor = appConfig.getBackgroundColor();
            binding.mainApp.setBackgroundColor(mainColor);
            binding.viewColor.setBackgroundColor(Color.TRANSPARENT);

            toolbar_main.setBackgroundColor(Color.TRANSPARENT);

            getWindow().setStatusBarColor(Color.parseColor(lastBackgroundColor));
            getWindow().setNavigationBarColor(Color.parseColor(lastBackgroundColor));
        }

        if (appback_image != null && !appback_image.isEmpty()) {
            // The folder is the text before the first underscore: "abc_bg.png" loads base +
            // "abc/abc_bg.png". A name without an underscore uses the whole name as the folder.
            String date_back_image = appback_image.split("_")[0];

            String image_url = Utils.getImageBaseUrl() + date_back_image + "/" + appback_image;
            // The image arrives asynchronously; DrawableCustomTarget receives the color and
            // transparent flag as they are now and applies them once the drawable is ready.
            Glide.with(this)
                    .load(image_url)
                    .into(new DrawableCustomTarget(backgroundColor, allAppTransparent));

        } else {
            // Without an image, a ColorDrawable of the config color, or primary_app_color when
            // none is set, replaces the main background. This branch does not consult
            // allAppTransparent, so it overrides any transparent background set in the block
            // above.
            int mainColor = backgroundColor != null && !backgroundColor.isEmpty() ? Color.parseColor(backgroundColor) : ContextCompat.getColor(this, R.color.primary_app_color);

            getWindow().setStatusBarColor(mainColor);
            getWindow().setNavigationBarColor(mainColor);

            ColorDrawable drawable = new ColorDrawable(mainColor);
            binding.mainApp.setBackground(drawable);
        }


        if (appConfig.getCardColor() != null && !appConfig.getCardColor().isEmpty()) {

            // Logo, config and state cards get the card color, or transparent when the flag is
            // set, while the logger card below is always tinted with the parsed color.
            int newColorCard = !allAppTransparent ? Color.parseColor(appConfig.getCardColor()) : Color.TRANSPARENT;

            binding.cardAppLogo.setCardBackgroundColor(newColorCard);
            binding.cardAppConfig.setCardBackgroundColor(newColorCard);
            vpnState.setCardBackgroundColor(newColorCard);

            int colorTint = Color.parseColor(appConfig.getCardColor());
            ColorStateList colorStateList = ColorStateList.valueOf(colorTint);

            binding.loggerApp.cardAppLogger.setBackgroundTintList(colorStateList);
        }


        if (appConfig.getTextColor() != null && !appConfig.getTextColor().isEmpty()) {
            binding.loggerApp.titleAppLogger.setTextColor(Color.parseColor(appConfig.getTextColor()));
            vpnStateText.setTextColor(Color.parseColor(appConfig.getTextColor()));
            binding.toolbar.toolbarTitle.setTextColor(Color.parseColor(appConfig.getTextColor()));
        }

        if (appConfig.getAppName() != null) {
            // The app name is treated as HTML, and LinkMovementMethod makes any links in it
            // clickable in the toolbar title.
            binding.toolbar.toolbarTitle.setText(Html.fromHtml(appConfig.getAppName()));
            binding.toolbar.toolbarTitle.setMovementMethod(LinkMovementMethod.getInstance());
        }

        if (appConfig.getIconColor() != null && toolbar_main.getMenu() != null) {
            // Clearing and re-inflating the menu reruns onCreateOptionsMenu, which applies the
            // icon color to the fresh items.
            toolbar_main.getMenu().clear();
            this.onCreateOptionsMenu(toolbar_main.getMenu());
        }


        // setLogoImage re-reads the config itself, and setButtonContact uses the appConfig just
        // refreshed.
        setLogoImage();
        setButtonContact();
    }

    @Override
    public void onBackPressed() {
        // Back never finishes the activity directly; the exit dialog decides between exiting and
        // minimizing.
        showExitDialog();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);

        // Each item of the toolbar menu that has an icon is tinted with the config icon color
        // using SRC_IN, which keeps the icon shape and replaces its color.
        if (appConfig != null && appConfig.getIconColor() != null) {
            for (int i = 0; i < toolbar_main.getMenu().size(); i++) {
                MenuItem item_menu = toolbar_main.getMenu().getItem(i);
                if (item_menu.getIcon() != null) {
                    item_menu.getIcon().setColorFilter(Color.parseColor(appConfig.getIconColor()), PorterDuff.Mode.SRC_IN);
                }
            }
        }

        // The overflow icon is always tinted: with the config color when set, otherwise with
        // ic_color_bar.
        Drawable drawable_bar = toolbar_main.getOverflowIcon();
        if (drawable_bar != null) {
            if (appConfig != null && appConfig.getIconColor() != null) {
                drawable_bar.setColorFilter(Color.parseColor(appConfig.getIconColor()), PorterDuff.Mode.SRC_IN);
            } else {
                drawable_bar.setColorFilter(ContextCompat.getColor(this, R.color.ic_color_bar), PorterDuff.Mode.SRC_IN);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each item id is checked on its own, and every selection then falls through to the
        // superclass.
        if (item.getItemId() == R.id.loggerItem) {
            // toggle between hidden and expanded
            if (bottomSheetBehavior.getState() == AnchorBottomSheetBehavior.STATE_HIDDEN) {
                bottomSheetBehavior.setState(AnchorBottomSheetBehavior.STATE_EXPANDED);
            } else {
                bottomSheetBehavior.setState(AnchorBottomSheetBehavior.STATE_HIDDEN);
            }
        }

        if (item.getItemId() == R.id.exitApp) {
            exitApp();
        }

        if (item.getItemId() == R.id.clearApp) {
            cleanApp();
        }

        if (item.getItemId() == R.id.validateItem) {
            // User validation needs both a non-empty check URL and a non-empty username in the
            // default config; otherwise only an error toast is shown.
            Config config = ConfigHelper.getConfigDefault(this);
            if (config != null && config.getUrl_check_user() != null && !config.getUrl_check_user().isEmpty()
                    && config.getUsername() != null && !config.getUsername().isEmpty()) {

                Toasty.info(this, R.string.checking_user, Toast.LENGTH_SHORT).show();
                ManagerCheckUser.start(this, config.getUrl_check_user(), config.getUsername(), null);
            } else {
                Toasty.error(this, R.string.not_verify_user, Toast.LENGTH_SHORT).show();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    public void showExitDialog() {
        DialogExitApp dialogCustom = new DialogExitApp(this);
        // Cancelling the dialog exits the app; minimizing opens the home screen and leaves this
        // activity running in the background.
        dialogCustom.setOnCancelListener(this::exitApp);

        dialogCustom.setOnMinimizeListener(() -> {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        });

        String title = getString(R.string.attention);
        String message = getString(R.string.alert_exit);
        dialogCustom.show(title, message);
    }


    /**
     * Shows or hides the contact area as the log sheet moves and fades the VPN state card while it
     * slides.
     */
    class LoggerSheetCallback extends AnchorBottomSheetBehavior.BottomSheetCallback {
        @Override
        public void onStateChanged(@NonNull View bottomSheet, int oldState, int newState) {
            // Nothing changes when no contact link is configured, since setButtonContact already
            // keeps the area gone in that case.
            if (appConfig != null && appConfig.getAppContactLink() != null && !appConfig.getAppContactLink().isEmpty()) {
                // contact button only shows while the logger is hidden or collapsed
                if (newState != AnchorBottomSheetBehavior.STATE_HIDDEN && newState != AnchorBottomSheetBehavior.STATE_COLLAPSED) {
                    binding.areaContact.setVisibility(View.GONE);
                } else {
                    binding.areaContact.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            // The state card fades as the sheet rises: an offset of 0.25 gives alpha 0.75, and at
            // 1.0 the alpha is 0 and the card becomes GONE.
            vpnState.setAlpha(1 - slideOffset);
            vpnState.setVisibility(vpnState.getAlpha() > 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Clears the given bits from the window's flags with an AND against their complement, leaving
     * all other flags unchanged, then writes the attributes back to the window.
     */
    private static void setWindowFlag(final Activity activity, final int bits) {
        Window win = activity.getWindow();
        WindowManager.LayoutParams params = win.getAttributes();
        params.flags &= ~bits;
        win.setAttributes(params);
    }


    /**
     * Glide target that installs a loaded background image and switches the window to draw behind
     * the system bars.
     */
    class DrawableCustomTarget extends CustomTarget<Drawable> {
        private final boolean noColor;
        private final String backgroundColor;

        public DrawableCustomTarget(String backgroundColor, boolean noColor) {
            this.backgroundColor = backgroundColor;
            this.noColor = noColor;
        }

        @Override
        public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
            // With an image, the toolbar gets a 20sdp top margin, the sheet peek grows to 45sdp
            // and the contact area gets a 50sdp bottom margin, since content now extends under the
            // system bars.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            int margin_top = (int) getResources().getDimension(R.dimen._20sdp);
            params.setMargins(0, margin_top, 0, 0);
            toolbar_main.setLayoutParams(params);

            binding.mainApp.setBackground(resource);
            bottomSheetBehavior.setPeekHeight((int) getResources().getDimension(R.dimen._45sdp));

            ViewGroup.MarginLayoutParams contactParams = (ViewGroup.MarginLayoutParams) binding.areaContact.getLayoutParams();
            contactParams.setMargins(0, 0, 0, (int) getResources().getDimension(R.dimen._50sdp));
            binding.areaContact.setLayoutParams(contactParams);

            // The layout flags let content draw under the bars, and clearing the translucent flags
            // is needed because the window ignores setStatusBarColor while translucent status is
            // set.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

            setWindowFlag(MainActivity.this, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);


            // Without a background color, the bars keep whatever color they already had and the
            // image is shown untinted.
            if (backgroundColor != null && !backgroundColor.isEmpty()) {
                // let the background image show behind the system bars
                getWindow().setStatusBarColor(Color.TRANSPARENT);
                getWindow().setNavigationBarColor(Color.TRANSPARENT);

                // set the color
                resource.setColorFilter(!noColor ? Color.parseColor(backgroundColor) : Color.TRANSPARENT, PorterDuff.Mode.SRC_ATOP);
            }
        }

        @Override
        public void onLoadCleared(@Nullable Drawable placeholder) {
        }
    }


    /**
     * set image logo, load image from asset or remote url
     */
    private void setLogoImage() {

        // Refreshes the shared appConfig field, so callers that read it afterwards see the current
        // config.
        this.appConfig = AppConfigHelper.getAppConfig();

        int appLogoWidth = (this.appConfig != null && this.appConfig.getLogo_width() > 0) ? this.appConfig.getLogo_width() : 150;
        int appLogoHeight = (this.appConfig != null && this.appConfig.getLogo_height() > 0) ? this.appConfig.getLogo_height() : 150;

        // Sizes are multiplied by 1.75 and 1 is added before truncating to pixels: the default 150
        // gives (int) 263.5 = 263.
        appLogoWidth = (int) ((appLogoWidth * 1.75) + 1.0);
        appLogoHeight = (int) ((appLogoHeight * 1.75) + 1.0);

        // set width and height of image
        binding.appLogoImage.getLayoutParams().width = appLogoWidth;
        binding.appLogoImage.getLayoutParams().height = appLogoHeight;

        // try to load image from jsonApp
        if (this.appConfig != null && this.appConfig.getAppLogo() != null) {

            if (appConfig.getAppLogo().isEmpty()) {
                binding.appLogoImage.setVisibility(View.INVISIBLE);
                binding.cardAppLogo.setVisibility(View.INVISIBLE);
                return;
            } else {
                binding.appLogoImage.setVisibility(View.VISIBLE);
                binding.cardAppLogo.setVisibility(View.VISIBLE);
            }

            String date_logo_image = appConfig.getAppLogo().split("_")[0];
            String image_url = Utils.getImageBaseUrl() + date_logo_image + "/" + appConfig.getAppLogo();

            Glide.with(this)
                    .load(image_url)
                    .into(binding.appLogoImage);
        } else {
            // try to load image from asset
            try {
                // Every asset in "pictures" whose name contains "logo." is loaded into the same
                // view, so with several matches the last load started takes the view. An
                // IOException while listing leaves the logo unset.
                for (String asset : getAssets().list("pictures")) {
                    if (asset.contains("logo.")) {
                        Glide.with(this)
                                .load(Uri.parse("file:///android_asset/pictures/" + asset))
                                .into(binding.appLogoImage);
                    }
                }
            } catch (IOException ignored) {
            }
        }
    }

    private void setButtonContact() {

        // The contact area is hidden unless a non-empty contact link exists.
        if (appConfig == null || appConfig.getAppContactLink() == null || appConfig.getAppContactLink().isEmpty()) {
           binding.areaContact.setVisibility(View.GONE);
        } else {
            binding.areaContact.setVisibility(View.VISIBLE);

            // The icon is fetched only when a name is set; otherwise the view keeps whatever image
            // it already has.
            if (appConfig.getAppContactIcon() != null) {

                String date_icon = appConfig.getAppContactIcon().split("_")[0];
                String image_url = Utils.getImageBaseUrl() + date_icon + "/" + appConfig.getAppContactIcon();

                Glide.with(this)
                        .load(image_url)
                        .into(binding.imageContact);
            }

            // The link opens in any app handling ACTION_VIEW; any exception, such as no app to
            // handle the URI, shows an error toast instead of crashing.
            binding.areaContact.setOnClickListener(v -> {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(appConfig.getAppContactLink()));
                    startActivity(intent);
                } catch (Exception e) {
                    Toasty.error(MainActivity.this, R.string.error_button_contact, Toast.LENGTH_SHORT).show();
                }
            });

            binding.imageContact.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setConnectedVPN(String uuid) {
    }

    public void exitApp() {
        // The tunnel is stopped through the fragment before finishAffinity closes every activity
        // of this task.
        fragmentConfig.stopVpnTunnel();
        finishAffinity();
    }

    private void cleanApp() {
        // Clearing is refused while the VPN is active, so the default config is never removed
        // under a running tunnel.
        if (VpnStatus.isVPNActive()) {
            Toast.makeText(this, R.string.stop_application, Toast.LENGTH_SHORT).show();
            return;
        }

        // After the default config is removed, the app restarts from SplashScreen and this task's
        // activities are finished.
        ConfigHelper.cleanDefaultConfig(this);

        // restart the app from the splash screen
        Intent intent = new Intent(this, SplashScreen.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);

        finishAffinity();
    }

    @Override
    public void onResponse() {
        // The helper is initialized again before updateLayout so that updateLayout reads the
        // config just received; unchanged background colors are skipped through
        // lastBackgroundColor.
        AppConfigHelper.init(this);
        updateLayout();
    }

}
