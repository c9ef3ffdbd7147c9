package com.dorbefen.locationmanager.data.crypto;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    @Test
    public void loadsItsStringsThroughBothDecoders() {
        // Reading SQL_A runs DatabaseHelper's static setup, so any failure there fails this test.
        assertNotNull(DatabaseHelper.SQL_A);
    }
}
