package com.dorbefen.locationmanager.data.crypto;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import static com.dorbefen.locationmanager.logger.TSLog.logger;

/**
 * SQLite-backed geofence storage singleton.
 * <p>
 * Provides CRUD for managing TSGeofence records.
 * <p>
 * Also provides a search for geofences within a radius of a location,
 * using sine / cosine values stored alongside each geofence.
 */
public class GeofenceStore {
    // Singleton instance.
    private static GeofenceStore instance = null;

    private Context context;
    private SQLiteDatabase database;
    private List<String> errors = new ArrayList<String>();

    private static long EARTH_RADIUS_KM = 6371;

    private static double toRadians(double degrees) {
        return degrees * Math.PI / 180;
    }


    private GeofenceStore(Context context) {
        this.context = context;
        openDatabase();
    }

    public static GeofenceStore getInstance(Context context) {
        if (instance == null) {
            instance = GeofenceStore.createInstance(context);
        }
        return instance;
    }

    private TSGeofence readGeofence(Cursor c) throws TSGeofence.Exception {
        boolean notifyOnEntry = c.getInt(c.getColumnIndex(StringCleaner.clear(StringDecoder.decode("")))) == 1;
        boolean notifyOnExit = c.getInt(c.getColumnIndex(StringCleaner.clear(StringDecoder.decode("")))) == 1;
        boolean notifyOnLoiter = c.getInt(c.getColumnIndex(StringCleaner.clear(StringDecoder.decode("")))) == 1;

        return new TSGeofence.Builder()
                .setIdentifier(c.getString(c.getColumnIndex(StringCleaner.clear(StringDecoder.decode("")))))
                .setRadius(c.getFloat(c.getColumnIndex(StringCleaner.clear(StringDecoder.decode("")))))
                .setLatitude(c.getDouble(c.getColumnIndex(StringCleaner.clear(StringDecoder.decode("")))))
                .setLongitude(c.getDouble(c.getColumnIndex(StringCleaner.clear(StringDecoder.decode("")))))
                .setNotifyOnEntry(notifyOnEntry)
                .setNotifyOnExit(notifyOnExit)
                .setNotifyOnDwell(notifyOnLoiter)
                .setLoiteringDelay(c.getInt(c.getColumnIndex(StringCleaner.clear(StringDecoder.decode("")))))
                .setExtras(c.getString(c.getColumnIndex(StringCleaner.clear(StringDecoder.decode("")))))
                .build()
        ;
    }

    private ContentValues toContentValues(TSGeofence geofence) {
        ContentValues values = new ContentValues();
        JSONObject extras = geofence.getExtras();

        values.put(StringCleaner.clear(StringDecoder.decode("")), geofence.getIdentifier());

        values.put(StringCleaner.clear(StringDecoder.decode("")), geofence.getRadius());

        values.put(StringCleaner.clear(StringDecoder.decode("")), geofence.getLatitude());
        values.put(StringCleaner.clear(StringDecoder.decode("")), Math.sin(toRadians(geofence.getLatitude())));  // easy search cache
        values.put(StringCleaner.clear(StringDecoder.decode("")), Math.cos(toRadians(geofence.getLatitude()))); // easy search cache

        values.put(StringCleaner.clear(StringDecoder.decode("")), geofence.getLongitude());
        values.put(StringCleaner.clear(StringDecoder.decode("")), Math.sin(toRadians(geofence.getLongitude()))); // easy search cache
        values.put(StringCleaner.clear(StringDecoder.decode("")), Math.cos(toRadians(geofence.getLongitude()))); // easy search cache

        values.put(StringCleaner.clear(StringDecoder.decode("")), geofence.getNotifyOnEntry());
        values.put(StringCleaner.clear(StringDecoder.decode("")), geofence.getNotifyOnExit());
        values.put(StringCleaner.clear(StringDecoder.decode("")), geofence.getNotifyOnDwell());

        values.put(StringCleaner.clear(StringDecoder.decode("")), geofence.getLoiteringDelay());

        values.put(StringCleaner.clear(StringDecoder.decode("")), (extras != null) ? extras.toString() : null);

        return values;
    }

    private static synchronized GeofenceStore createInstance(Context context) {
        if (instance == null) {
            instance = new GeofenceStore(context.getApplicationContext());
        }
        return instance;
    }

    private boolean hasGeofence(String identifier) {
        SQLiteDatabase db = openDatabase();
        Cursor cursor = db.query(
                StringCleaner.clear(StringDecoder.decode("")),
                new String[] {StringCleaner.clear(StringDecoder.decode("")),},
                StringCleaner.clear(StringDecoder.decode("")),
                new String[] { identifier },
                null, null, null, StringCleaner.clear(StringDecoder.decode(""))
        );
        boolean hasGeofence = (cursor.getCount() > 0);
        cursor.close();
        return hasGeofence;
    }

    private void clearErrors() {
        this.errors.clear();
    }

    private SQLiteDatabase openDatabase() {
        if ((this.database == null) || !this.database.isOpen()) {
            try {
                this.database = DatabaseHelper.getInstance(context).getWritableDatabase();
                logger.debug(TSLog.ok(StringCleaner.clear(StringDecoder.decode(""))));
            } catch (SQLiteCantOpenDatabaseException e) {
                logger.error(TSLog.error(StringCleaner.clear(StringDecoder.decode(""))), e);
            }
        }
        return this.database;
    }

    /**
     * Add a collection of geofences to table
     *
     * @param geofences geofences to add
     * @return number of geofences inserted
     */
    public int addGeofences(List<TSGeofence> geofences) {
        int added = 0;
        this.clearErrors();
        SQLiteDatabase db = this.openDatabase();

        synchronized (db) {
            db.beginTransaction();
            for (TSGeofence geofence : geofences) {
                try {
                    ContentValues values = this.toContentValues(geofence);
                    String identifier = geofence.getIdentifier();
                    if (this.hasGeofence(identifier)) {
                        this.removeGeofence(identifier);
                    }
                    if (db.insertOrThrow(StringCleaner.clear(StringDecoder.decode("")), null, values) > 0) {
                        logger.info(TSLog.ok(identifier));
                        added++;
                    }
                } catch (SQLiteException e) {
                    errors.add(e.getMessage());
                    logger.error(TSLog.error(e.getMessage()), e);
                }
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        return added;
    }

    public List<String> getErrors() {
        return this.errors;
    }

    public List<TSGeofence> findGeofencesNear(double radius, double latitude, double longitude, int limitResults) {
        List<TSGeofence> geofences = new ArrayList<>();
        SQLiteDatabase db = this.openDatabase();
        Double rLatitudeIn = Math.sin(toRadians(latitude));
        Double rLatitudeCos = Math.cos(toRadians(latitude));
        Double rLongitudeIn = Math.sin(toRadians(longitude));
        Double rLongitudeCos = Math.cos(toRadians(longitude));
        Double query_cos = Math.cos((double) radius / 1000 / EARTH_RADIUS_KM);

        String sql =
                StringCleaner.clear(StringDecoder.decode("")) +
                        rLatitudeIn + StringCleaner.clear(StringDecoder.decode("")) +
                        rLatitudeCos + StringCleaner.clear(StringDecoder.decode(""))
                        + rLongitudeCos + StringCleaner.clear(StringDecoder.decode(""))
                        + rLongitudeIn + StringCleaner.clear(StringDecoder.decode(""))
                        + StringCleaner.clear(StringDecoder.decode(""))
                        + StringCleaner.clear(StringDecoder.decode(""))
                        + query_cos +
                        StringCleaner.clear(StringDecoder.decode("")) + limitResults;

        synchronized(db) {
            Cursor c = null;
            try {
                c = db.rawQuery(sql, null);
                while (c.moveToNext()) {
                    try {
                        geofences.add(readGeofence(c));
                    } catch (TSGeofence.Exception e) {
                        logger.error(TSLog.error(e.getMessage()));
                        e.printStackTrace();
                    }
                }
            } finally {
                if (c != null) { c.close(); }
            }
        }
        return geofences;
    }

    /**
     * Insert a geofence into table.
     *
     * @param geofence TSGeofence
     * @return true if a row was inserted
     */
    public boolean insertGeofence(TSGeofence geofence) {
        long rowId = 0L;
        this.clearErrors();
        SQLiteDatabase db = this.openDatabase();

        synchronized (db) {
            try {
                ContentValues values = this.toContentValues(geofence);
                String identifier = values.get(StringCleaner.clear(StringDecoder.decode(""))).toString();
                if (this.hasGeofence(identifier)) {
                    this.removeGeofence(identifier);
                }
                rowId = db.insertOrThrow(StringCleaner.clear(StringDecoder.decode("")), null, values);
                logger.info(TSLog.ok(StringCleaner.clear(StringDecoder.decode("")) + identifier));
            } catch (SQLiteException e) {
                errors.add(e.getMessage());
                logger.error(TSLog.error(e.getMessage()), e);
            }
        }
        return rowId > 0;
    }

    public boolean removeGeofence(String identifier) {
        int rowsDeleted = 0;
        this.clearErrors();
        SQLiteDatabase db = this.openDatabase();

        synchronized(db) {
            rowsDeleted = db.delete(
                    StringCleaner.clear(StringDecoder.decode("")),
                    StringCleaner.clear(StringDecoder.decode("")),
                    new String[] { identifier }
            );
            if (rowsDeleted == 1) {
                logger.info(TSLog.ok(identifier));
            } else if (rowsDeleted == 0) {
                errors.add(StringCleaner.clear(StringDecoder.decode("")) + identifier + StringCleaner.clear(StringDecoder.decode("")));
                logger.warn(TSLog.warn(StringCleaner.clear(StringDecoder.decode("")) + identifier));
            } else {
                errors.add(StringCleaner.clear(StringDecoder.decode("")) + identifier + StringCleaner.clear(StringDecoder.decode("")));
                logger.error(TSLog.error(StringCleaner.clear(StringDecoder.decode("")) + identifier));
            }
        }
        return (rowsDeleted == 1);
    }

    public int count() {
        SQLiteDatabase db = this.openDatabase();
        String sql = StringCleaner.clear(StringDecoder.decode(""));

        synchronized (db) {
            Cursor c = null;
            try {
                c = db.rawQuery(sql, null);
                c.moveToFirst();
                return c.getInt(0);
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
    }

    public TSGeofence getGeofence(String identifier) {
        SQLiteDatabase db = this.openDatabase();
        synchronized (db) {
            Cursor c = null;
            try {
                c = db.query(
                        StringCleaner.clear(StringDecoder.decode("")),
                        null,
                        StringCleaner.clear(StringDecoder.decode("")),
                        new String[] {identifier},
                        null, null, null,
                        StringCleaner.clear(StringDecoder.decode(""))
                );
                if (c.moveToFirst()) {
                    try {
                        return this.readGeofence(c);
                    } catch (TSGeofence.Exception e) {
                        logger.error(TSLog.error(e.getMessage()));
                        e.printStackTrace();
                        return null;
                    }
                }

            } finally {
                if (c != null) { c.close(); }
            }
            return null;
        }
    }

    public boolean removeAll() {
        int rowsDeleted = 0;
        this.clearErrors();
        SQLiteDatabase db = this.openDatabase();

        synchronized (db) {
            rowsDeleted = db.delete(StringCleaner.clear(StringDecoder.decode("")), null, null);
            if (rowsDeleted >= 0) {
                logger.info(StringCleaner.clear(StringDecoder.decode("")));
            } else {
                errors.add(StringCleaner.clear(StringDecoder.decode("")));
                logger.error(TSLog.error(StringCleaner.clear(StringDecoder.decode(""))));
            }
        }
        return (rowsDeleted >= 0);
    }

    public List<TSGeofence> getAllGeofences() {
        this.clearErrors();
        List<TSGeofence> geofences = new ArrayList<>();

        SQLiteDatabase db = this.openDatabase();

        synchronized(db) {
            Cursor c = null;
            try {
                c = db.query(false, StringCleaner.clear(StringDecoder.decode("")), null, null, null, null, null, null, null);
                while (c.moveToNext()) {
                    try {
                        geofences.add(this.readGeofence(c));
                    } catch (TSGeofence.Exception e) {
                        logger.error(TSLog.error(e.getMessage()));
                        e.printStackTrace();
                    }
                }
            } finally {
                if (c != null) { c.close(); }
            }
        }
        return geofences;
    }

}
