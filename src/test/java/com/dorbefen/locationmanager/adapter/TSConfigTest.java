package com.dorbefen.locationmanager.adapter;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TSConfigTest {

    @Test
    public void remembersTheEventOfEachPlugin() {
        // 0 comes back both for a plugin never set and for a plugin set to event 0.
        TSConfig config = TSConfig.getInstance(RuntimeEnvironment.getApplication());
        assertEquals(0, config.getPluginForEvent("tracker"));

        config.setPluginForEvent(1, "tracker");
        assertEquals(1, config.getPluginForEvent("tracker"));
        assertEquals(0, config.getPluginForEvent("other"));
    }
}
