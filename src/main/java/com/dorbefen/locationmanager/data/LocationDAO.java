package com.dorbefen.locationmanager.data;

import com.dorbefen.locationmanager.location.TSLocation;

import java.util.List;

import org.json.JSONObject;

/**
 * The queue of recorded locations.
 */
public interface LocationDAO {
    List<LocationModel> all();

    List<LocationModel> allWithLocking(Integer limit);

    boolean clear();

    void close();

    int count();

    boolean destroy(LocationModel row);

    void destroyAll(List<LocationModel> locations);

    LocationModel first();

    /**
     * Overloaded on the argument type. The JSON form returns a String, while the TSLocation form
     * reports its result as a boolean.
     */
    String persist(JSONObject json);

    boolean persist(TSLocation location);

    void prune(int maxDays);

    boolean unlock();

    boolean unlock(LocationModel model);

    boolean unlock(List<LocationModel> models);
}
