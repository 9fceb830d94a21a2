package com.config.models;

/**
 * One server entry of the API's config list, filled by Gson. Field names are the JSON keys, so
 * they keep the API's spelling.
 */
public class Config {

    private int id;
    private String status;
    private int category_id;
    private int sort_order;
    private String name;
    private String description;
    /**
     * Display text shown under the name, e.g. "SSH + Payload".
     */
    private String config_mode;
    /**
     * Tunnel selector: 1-4 are SSH modes, 5-7 OpenVPN modes.
     */
    private int configMode;
    private String username;
    private String password;
    private String url_check_user;
    private String icon_image;
    private String proxy_hostname;
    private int proxy_port;
    private String payload;
    private String sni;
    private int udp_port;
    private String primary_dns_server;
    private String secondary_dns_server;
    /**
     * Base64 text of the zlib-deflated .ovpn profile; null for SSH configs.
     */
    private String config_openvpn;

    public int getId() {
        return id;
    }

    public String getStatus() {
        return status;
    }

    public int getCategory_id() {
        return category_id;
    }

    public int getSort_order() {
        return sort_order;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getConfig_mode() {
        return config_mode;
    }

    public int getConfigMode() {
        return configMode;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getUrl_check_user() {
        return url_check_user;
    }

    public String getIcon_image() {
        return icon_image;
    }

    public String getProxy_hostname() {
        return proxy_hostname;
    }

    public int getProxy_port() {
        return proxy_port;
    }

    public String getPayload() {
        return payload;
    }

    public String getSni() {
        return sni;
    }

    public int getUdp_port() {
        return udp_port;
    }

    public String getPrimary_dns_server() {
        return primary_dns_server;
    }

    public String getSecondary_dns_server() {
        return secondary_dns_server;
    }

    public String getConfig_openvpn() {
        return config_openvpn;
    }
}
