/*
 * Plain holder for the app's look and texts. Gson builds it through the implicit no-argument
 * constructor and writes the private fields by reflection. The rest of the app can only read the
 * values, as the class has no setter.
 */
package com.config.models;

/**
 * App look and texts from the API's app configuration. ConfigAppService turns the [{name, value}]
 * list into one JSON object, so each field is named exactly as its configuration entry. Values are
 * strings in the JSON; Gson converts the numeric ones for the int fields.
 */
public class AppConfig {

    /**
     * Gson matches keys to the Java field names, so renaming any field leaves that value unset
     * without an error. This holds even for renames that only even out the mixed camelCase and
     * snake_case spelling.
     */
    private String appName;
    private String backgroundColor;
    private String cardColor;
    private String textColor;
    private String iconColor;
    private String buttonColor;
    private String borderColor;
    private String appConfigItemBackgroundColor;
    private String appDialogConfigBackgroundColor;
    private String appDialogErrorBackgroundColor;
    private String appDialogSuccessBackgroundColor;
    private String app_dialog_error_text_color;
    private String app_dialog_success_text_color;
    /**
     * "0" makes the main background and cards transparent.
     */
    private String app_background_no_color;
    private String app_background_image;
    private String appLogo;
    /**
     * Logo width and height in pixels; 0 when unset.
     */
    private int logo_width;
    /**
     * Gson reads a numeric string such as "120" into these int fields. Text that is not a whole
     * number, such as "120px", makes Gson throw, and the whole AppConfig fails to parse.
     */
    private int logo_height;
    private String appContactLink;
    private String appContactIcon;
    private String defaultConfigIcon;
    private String app_qsTileIcon;
    private String app_dialog_image_fail;
    private String app_dialog_image_success;
    private String app_dialog_image_invalid_data;
    private String app_dialog_image_validate;
    private String app_dialog_image_limit_exceeded;
    private String app_dialog_image_message;
    private String app_message_text;
    /**
     * Numeric message kind read by DialogMessageManager; 0 when unset.
     */
    private int app_message_type;

    /**
     * Each getter returns the field as Gson left it. A String whose key was absent or JSON null
     * comes back null, so callers must check before using it.
     */
    public String getAppName() {
        return appName;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public String getCardColor() {
        return cardColor;
    }

    public String getTextColor() {
        return textColor;
    }

    public String getIconColor() {
        return iconColor;
    }

    public String getButtonColor() {
        return buttonColor;
    }

    public String getBorderColor() {
        return borderColor;
    }

    public String getAppConfigItemBackgroundColor() {
        return appConfigItemBackgroundColor;
    }

    public String getAppDialogConfigBackgroundColor() {
        return appDialogConfigBackgroundColor;
    }

    public String getAppDialogErrorBackgroundColor() {
        return appDialogErrorBackgroundColor;
    }

    public String getAppDialogSuccessBackgroundColor() {
        return appDialogSuccessBackgroundColor;
    }

    public String getApp_dialog_error_text_color() {
        return app_dialog_error_text_color;
    }

    public String getApp_dialog_success_text_color() {
        return app_dialog_success_text_color;
    }

    /**
     * Kept as text rather than a flag, so it is compared as a string. A null value, from an absent
     * entry, equals no value at all.
     */
    public String getApp_background_no_color() {
        return app_background_no_color;
    }

    public String getApp_background_image() {
        return app_background_image;
    }

    public String getAppLogo() {
        return appLogo;
    }

    /**
     * An absent entry also gives 0, so a configured width of 0 cannot be told apart from a missing
     * one.
     */
    public int getLogo_width() {
        return logo_width;
    }

    public int getLogo_height() {
        return logo_height;
    }

    public String getAppContactLink() {
        return appContactLink;
    }

    public String getAppContactIcon() {
        return appContactIcon;
    }

    public String getDefaultConfigIcon() {
        return defaultConfigIcon;
    }

    public String getApp_qsTileIcon() {
        return app_qsTileIcon;
    }

    public String getApp_dialog_image_fail() {
        return app_dialog_image_fail;
    }

    public String getApp_dialog_image_success() {
        return app_dialog_image_success;
    }

    public String getApp_dialog_image_invalid_data() {
        return app_dialog_image_invalid_data;
    }

    public String getApp_dialog_image_validate() {
        return app_dialog_image_validate;
    }

    public String getApp_dialog_image_limit_exceeded() {
        return app_dialog_image_limit_exceeded;
    }

    public String getApp_dialog_image_message() {
        return app_dialog_image_message;
    }

    public String getApp_message_text() {
        return app_message_text;
    }

    /**
     * As with the logo sizes, an absent entry and an explicit 0 both return 0. A message kind
     * numbered 0 therefore cannot be told apart from no kind at all.
     */
    public int getApp_message_type() {
        return app_message_type;
    }
}
