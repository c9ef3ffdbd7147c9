package com.dorbefen.locationmanager.location;

import static org.junit.Assert.assertEquals;

import android.location.Location;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TSLocationTest {

    @Test
    public void rendersTheFixAsJson() throws Exception {
        Location fix = new Location("gps");
        fix.setLatitude(45.5);
        fix.setLongitude(-73.6);
        // 1_700_000_000_123 ms is 2023-11-14T22:13:20.123Z. The nonzero milliseconds make Instant
        // print the fraction.
        fix.setTime(1_700_000_000_123L);
        TSLocation location = new TSLocation(fix);

        // Passing a null config works because renderJson never reads it.
        JSONObject json = location.renderJson(null);

        assertEquals(location.getUUID(), json.getString("uuid"));
        assertEquals("2023-11-14T22:13:20.123Z", json.getString("timestamp"));
        assertEquals(45.5, json.getJSONObject("coords").getDouble("latitude"), 0);
        assertEquals(-73.6, json.getJSONObject("coords").getDouble("longitude"), 0);
    }
}
