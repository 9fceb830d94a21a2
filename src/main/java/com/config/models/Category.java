package com.config.models;

import java.util.ArrayList;

/**
 * A group of configs from the API's category list, filled by Gson. The configs are not part of
 * the JSON; ConfigHelper attaches them after parsing.
 */
public class Category {

    private int id;
    private String status;
    private int sort_order;
    private String name;
    private ArrayList<Config> configs;

    public int getId() {
        return id;
    }

    public String getStatus() {
        return status;
    }

    public int getSort_order() {
        return sort_order;
    }

    public String getName() {
        return name;
    }

    public ArrayList<Config> getConfigs() {
        return configs;
    }

    public void setConfigs(ArrayList<Config> configs) {
        this.configs = configs;
    }
}
