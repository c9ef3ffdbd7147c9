package com.dorbefen.locationmanager.data;

/**
 * A location read from the queue.
 */
public class LocationModel {
    public Integer id;
    public boolean destroyed = false;

    private final String uuid;

    /**
     * Only id and uuid are kept; dao, timestamp and json are accepted but not stored.
     */
    public LocationModel(LocationDAO dao, Integer id, String uuid, String timestamp, String json) {
        this.id = id;
        this.uuid = uuid;
    }

    public String getUUID() {
        return uuid;
    }
}
