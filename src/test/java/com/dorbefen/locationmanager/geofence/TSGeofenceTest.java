package com.dorbefen.locationmanager.geofence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TSGeofenceTest {

    /**
     * A valid base. Each case below changes one value, so a refusal is due to that value alone.
     */
    private static TSGeofence.Builder home() {
        return new TSGeofence.Builder().setIdentifier("home").setRadius(200).setLatitude(45.5).setLongitude(-73.6);
    }

    @Test
    public void buildsFromValuesThatMakeAGeofence() throws TSGeofence.Exception {
        assertEquals("work", home().setExtras("{\"kind\":\"work\"}").build().getExtras().optString("kind"));
        // Without setExtras, extras stay null rather than becoming an empty object.
        assertNull(home().build().getExtras());
    }

    @Test
    public void refusesValuesThatMakeNoGeofence() {
        for (TSGeofence.Builder builder : new TSGeofence.Builder[] {
                home().setIdentifier(null),
                home().setRadius(0),
                home().setLatitude(91),
                home().setLongitude(-181),
                home().setExtras("not json")}) {
            try {
                builder.build();
                fail();
            } catch (TSGeofence.Exception expected) {
            }
        }
    }
}
