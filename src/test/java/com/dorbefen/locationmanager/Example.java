package com.dorbefen.locationmanager;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.os.Bundle;

import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.crypto.GeofenceStore;
import com.dorbefen.locationmanager.data.crypto.SqliteLocationDAO;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.strings.IntegrityChecker;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library used as an app uses it, on Robolectric: mvn -B -ntp test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();

        // An app declares its licence key in its meta-data; this one holds no valid key.
        PackageInfo app = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        // The shadow package manager serves the reinstalled PackageInfo, so later lookups of this
        // app's meta-data see this key.
        app.applicationInfo.metaData = new Bundle();
        app.applicationInfo.metaData.putString("license", "no-valid-key");
        shadowOf(context.getPackageManager()).installPackage(app);

        // Checked both before and after the plugin event, so the output shows whether handling
        // that event changes the result.
        step("licence verified before any event", () -> IntegrityChecker.getInstance().isVerified(context));
        step("licence verified after the plugin event", () -> {
            IntegrityChecker.getInstance().handleEvent(context, IntegrityChecker.PLUGIN_EVENT);
            return IntegrityChecker.getInstance().isVerified(context);
        });

        SqliteLocationDAO dao = step("open the location queue", () -> new SqliteLocationDAO(context));
        // A null dao means opening failed inside step(), so the queue steps are skipped.
        if (dao != null) {
            // The two points lie about 1.8 km apart, farther than the 1 km the search step below
            // names.
            step("persist two locations", () -> dao.persist(new TSLocation(location(45.5017, -73.5673)))
                    + ", " + dao.persist(new TSLocation(location(45.5088, -73.5878))));
            step("all queued locations", () -> {
                StringBuilder uuids = new StringBuilder();
                for (LocationModel row : dao.all()) {
                    uuids.append(row.id).append(' ').append(row.getUUID()).append("; ");
                }
                return uuids;
            });
        }

        GeofenceStore store = step("open the geofence store", () -> GeofenceStore.getInstance(context));
        if (store != null) {
            step("add two geofences", () -> store.addGeofences(Arrays.asList(
                    geofence("home", 45.5017, -73.5673),
                    geofence("work", 45.5088, -73.5878))));
            step("geofences within 1 km of home", () -> {
                StringBuilder ids = new StringBuilder();
                for (TSGeofence geofence : store.findGeofencesNear(1000, 45.5017, -73.5673, 10)) {
                    ids.append(geofence.getIdentifier()).append(' ');
                }
                return ids;
            });
        }
    }

    /**
     * Catches Throwable, so any failure, even an Error, is printed and the later steps still run.
     * Returning null lets callers skip the steps that depend on it.
     */
    private static <T> T step(String name, Callable<T> step) {
        try {
            T result = step.call();
            System.out.println("EXAMPLE " + name + ": " + result);
            return result;
        } catch (Throwable e) {
            System.out.println("EXAMPLE " + name + ": stopped with " + e);
            return null;
        }
    }

    private static Location location(double latitude, double longitude) {
        Location location = new Location("gps");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(10);
        // TSLocation renders this time as ISO-8601 in UTC.
        location.setTime(System.currentTimeMillis());
        return location;
    }

    private static TSGeofence geofence(String identifier, double latitude, double longitude) throws TSGeofence.Exception {
        return new TSGeofence.Builder()
                .setIdentifier(identifier)
                .setRadius(200)
                .setLatitude(latitude)
                .setLongitude(longitude)
                .setNotifyOnEntry(true)
                .setExtras("{\"kind\":\"" + identifier + "\"}")
                .build();
    }
}
