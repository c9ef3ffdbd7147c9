package com.dorbefen.locationmanager.location;

import android.location.Location;

import com.dorbefen.locationmanager.adapter.TSConfig;

import java.time.Instant;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A recorded location fix, with the identity it keeps in the queue.
 */
public class TSLocation {
    private final Location location;
    /**
     * Set once per instance, so two wrappers of the same fix get different UUIDs, and renderJson
     * repeats this value.
     */
    private final String uuid = UUID.randomUUID().toString();

    public TSLocation(Location location) {
        this.location = location;
    }

    public String getUUID() {
        return uuid;
    }

    /**
     * @return the time of the fix, ISO-8601 in UTC.
     */
    public String getTimestamp() {
        // Instant prints milliseconds only when they are nonzero. For example, 1700000000123 gives
        // 2023-11-14T22:13:20.123Z.
        return Instant.ofEpochMilli(location.getTime()).toString();
    }

    /**
     * config is never read, so null is accepted.
     */
    public JSONObject renderJson(TSConfig config) throws JSONException {
        JSONObject coords = new JSONObject();
        coords.put("latitude", location.getLatitude());
        coords.put("longitude", location.getLongitude());
        coords.put("accuracy", location.getAccuracy());

        JSONObject json = new JSONObject();
        json.put("uuid", uuid);
        json.put("timestamp", getTimestamp());
        json.put("coords", coords);
        return json;
    }
}
