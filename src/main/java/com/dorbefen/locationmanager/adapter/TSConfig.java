package com.dorbefen.locationmanager.adapter;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * The library's settings, one instance per application.
 */
public class TSConfig {
    /**
     * Created on first use by getInstance and then shared by every caller for the life of the
     * process.
     */
    private static TSConfig instance = null;

    private final Map<String, Integer> pluginEvents = new HashMap<>();

    /**
     * Synchronized so that concurrent first calls still create only one instance. The context is
     * never read, so every caller gets the same settings.
     */
    public static synchronized TSConfig getInstance(Context context) {
        if (instance == null) {
            instance = new TSConfig();
        }
        return instance;
    }

    public String getLocationsOrderDirection() {
        return "ASC";
    }

    /**
     * @return the most locations to keep; -1 keeps them all.
     */
    public int getMaxRecordsToPersist() {
        return -1;
    }

    /**
     * Keyed by plugin, so each plugin holds one event and a later call replaces it. Several
     * plugins may share an event.
     */
    public synchronized void setPluginForEvent(int event, String plugin) {
        pluginEvents.put(plugin, event);
    }

    /**
     * @return the event set for the plugin, or 0 when none is.
     */
    public synchronized int getPluginForEvent(String plugin) {
        Integer event = pluginEvents.get(plugin);
        return (event != null) ? event : 0;
    }
}
