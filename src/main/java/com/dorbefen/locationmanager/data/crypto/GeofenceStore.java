/*
 * Stores geofences in a SQLite table behind one process-wide instance and serves single and batch
 * upserts, deletes, lookups, counts and radius searches. Each public method gets the shared
 * database through openDatabase and locks on that database object, so calls on this instance run
 * one at a time. Rows become geofences through readGeofence, and geofences become rows through
 * toContentValues. An insert first deletes any row with the same identifier, so it acts as a
 * replace. Most writing methods reset a shared error list, so callers must read getErrors before
 * their next such call.
 */
package com.dorbefen.locationmanager.data.crypto;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.strings.StringDecryptor;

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
    private static volatile GeofenceStore instance = null;

    /**
     * Always the application context, set in createInstance, so the singleton does not hold on to
     * a short-lived Activity.
     */
    private Context context;
    /**
     * Cached handle that openDatabase reuses while it is open and replaces when it is null or
     * closed.
     */
    private SQLiteDatabase database;
    /**
     * Messages from the most recent writing call; clearErrors empties it at the start of each one,
     * and getErrors returns this same list, not a copy.
     */
    private List<String> errors = new ArrayList<String>();

    /**
     * Used with a radius in metres: findGeofencesNear divides the radius by 1000 and then by this
     * value to get an angle in radians.
     */
    private static long EARTH_RADIUS_KM = 6371;

    /**
     * Converts degrees to radians; for example, 180 gives π and 90 gives about 1.5708.
     */
    private static double toRadians(double degrees) {
        return degrees * Math.PI / 180;
    }


    /**
     * Opens the database at once, so a store that exists has already tried to get a writable
     * handle.
     */
    private GeofenceStore(Context context) {
        this.context = context;
        openDatabase();
    }

    /**
     * The unsynchronized null check keeps later calls lock-free; createInstance checks again under
     * a lock so that two threads racing here still end up with one instance.
     */
    public static GeofenceStore getInstance(Context context) {
        if (instance == null) {
            instance = GeofenceStore.createInstance(context);
        }
        return instance;
    }

    /**
     * Callers catch the builder's TSGeofence.Exception and skip or null out that row instead of
     * failing the whole read.
     */
    private TSGeofence readGeofence(Cursor c) throws TSGeofence.Exception {
        // The flags are stored as integers, and only the value 1 counts as true, so 0 or any other
        // number reads as false.
        boolean notifyOnEntry = c.getInt(c.getColumnIndex(StringDecoder.clear(StringDecryptor.decrypt("")))) == 1;
        boolean notifyOnExit = c.getInt(c.getColumnIndex(StringDecoder.clear(StringDecryptor.decrypt("")))) == 1;
        boolean notifyOnLoiter = c.getInt(c.getColumnIndex(StringDecoder.clear(StringDecryptor.decrypt("")))) == 1;

        return new TSGeofence.Builder()
                .setIdentifier(c.getString(c.getColumnIndex(StringDecoder.clear(StringDecryptor.decrypt("")))))
                .setRadius(c.getFloat(c.getColumnIndex(StringDecoder.clear(StringDecryptor.decrypt("")))))
                .setLatitude(c.getDouble(c.getColumnIndex(StringDecoder.clear(StringDecryptor.decrypt("")))))
                .setLongitude(c.getDouble(c.getColumnIndex(StringDecoder.clear(StringDecryptor.decrypt("")))))
                .setNotifyOnEntry(notifyOnEntry)
                .setNotifyOnExit(notifyOnExit)
                .setNotifyOnDwell(notifyOnLoiter)
                .setLoiteringDelay(c.getInt(c.getColumnIndex(StringDecoder.clear(StringDecryptor.decrypt("")))))
                .setExtras(c.getString(c.getColumnIndex(StringDecoder.clear(StringDecryptor.decrypt("")))))
                .build()
        ;
    }

    /**
     * Besides the plain latitude and longitude, the sine and cosine of each in radians are stored,
     * so a search can use these values without converting each row from degrees.
     */
    private ContentValues toContentValues(TSGeofence geofence) {
        ContentValues values = new ContentValues();
        JSONObject extras = geofence.getExtras();

        values.put(StringDecoder.clear(StringDecryptor.decrypt("")), geofence.getIdentifier());

        values.put(StringDecoder.clear(StringDecryptor.decrypt("")), geofence.getRadius());

        values.put(StringDecoder.clear(StringDecryptor.decrypt("")), geofence.getLatitude());
        values.put(StringDecoder.clear(StringDecryptor.decrypt("")), Math.sin(toRadians(geofence.getLatitude())));  // easy search cache
        values.put(StringDecoder.clear(StringDecryptor.decrypt("")), Math.cos(toRadians(geofence.getLatitude()))); // easy search cache

        values.put(StringDecoder.clear(StringDecryptor.decrypt("")), geofence.getLongitude());
        values.put(StringDecoder.clear(StringDecryptor.decrypt("")), Math.sin(toRadians(geofence.getLongitude()))); // easy search cache
        values.put(StringDecoder.clear(StringDecryptor.decrypt("")), Math.cos(toRadians(geofence.getLongitude()))); // easy search cache

        values.put(StringDecoder.clear(StringDecryptor.decrypt("")), geofence.getNotifyOnEntry());
        values.put(StringDecoder.clear(StringDecryptor.decrypt("")), geofence.getNotifyOnExit());
        values.put(StringDecoder.clear(StringDecryptor.decrypt("")), geofence.getNotifyOnDwell());

        values.put(StringDecoder.clear(StringDecryptor.decrypt("")), geofence.getLoiteringDelay());

        // Geofences without extras store a SQL NULL instead of a text value.
        values.put(StringDecoder.clear(StringDecryptor.decrypt("")), (extras != null) ? extras.toString() : null);

        return values;
    }

    /**
     * Synchronized on the class, so only the first caller that reaches this point constructs the
     * store, and the volatile field makes that instance visible to the unlocked check in
     * getInstance.
     */
    private static synchronized GeofenceStore createInstance(Context context) {
        if (instance == null) {
            instance = new GeofenceStore(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Existence check used by both insert paths; it runs inside the caller's lock on the same
     * database object, and Java monitors allow the same thread to take that lock again.
     */
    private boolean hasGeofence(String identifier) {
        SQLiteDatabase db = openDatabase();
        Cursor cursor = db.query(
                StringDecoder.clear(StringDecryptor.decrypt("")),
                new String[] {StringDecoder.clear(StringDecryptor.decrypt("")),},
                StringDecoder.clear(StringDecryptor.decrypt("")),
                new String[] { identifier },
                null, null, null, StringDecoder.clear(StringDecryptor.decrypt(""))
        );
        // Any matching row counts, so duplicates would also report true.
        boolean hasGeofence = (cursor.getCount() > 0);
        cursor.close();
        return hasGeofence;
    }

    private void clearErrors() {
        this.errors.clear();
    }

    private SQLiteDatabase openDatabase() {
        // The handle is reopened after a close, so callers do not need to track the connection's
        // lifecycle.
        if ((this.database == null) || !this.database.isOpen()) {
            try {
                this.database = DatabaseHelper.getInstance(context).getWritableDatabase();
                logger.debug(TSLog.ok(StringDecoder.clear(StringDecryptor.decrypt(""))));
            } catch (SQLiteCantOpenDatabaseException e) {
                // If the open fails, the error is only logged and the method returns whatever
                // value the field held before.
                logger.error(TSLog.error(StringDecoder.clear(StringDecryptor.decrypt(""))), e);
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
        // Counts only rows that insertOrThrow reports with a positive row id.
        int added = 0;
        this.clearErrors();
        SQLiteDatabase db = this.openDatabase();

        // All inserts share one transaction, so the batch is written in a single commit instead of
        // one commit per geofence.
        synchronized (db) {
            db.beginTransaction();
            for (TSGeofence geofence : geofences) {
                try {
                    ContentValues values = this.toContentValues(geofence);
                    String identifier = geofence.getIdentifier();
                    // removeGeofence clears the shared error list, so errors already collected in
                    // this batch are copied first and put back at the front afterwards, keeping
                    // earlier failures in order.
                    if (this.hasGeofence(identifier)) {
                        List<String> batchErrors = new ArrayList<String>(errors);
                        this.removeGeofence(identifier);
                        errors.addAll(0, batchErrors);
                    }
                    // A failure here is caught below, added to the error list, and the loop goes
                    // on. For example, with three geofences where the second throws, the method
                    // returns 2 and the error list holds one message.
                    if (db.insertOrThrow(StringDecoder.clear(StringDecryptor.decrypt("")), null, values) > 0) {
                        logger.info(TSLog.ok(identifier));
                        added++;
                    }
                } catch (SQLiteException e) {
                    errors.add(e.getMessage());
                    logger.error(TSLog.error(e.getMessage()), e);
                }
            }
            // The transaction is marked successful even when some inserts failed, so the rows that
            // did insert are still committed.
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        return added;
    }

    /**
     * Gives the caller the live list that the last writing call filled; the next call that clears
     * errors will empty it.
     */
    public List<String> getErrors() {
        return this.errors;
    }

    /**
     * Returns at most limitResults geofences. The query point's trig values and the threshold are
     * written straight into the SQL text as numbers rather than passed as bound arguments.
     */
    public List<TSGeofence> findGeofencesNear(double radius, double latitude, double longitude, int limitResults) {
        List<TSGeofence> geofences = new ArrayList<>();
        SQLiteDatabase db = this.openDatabase();
        Double rLatitudeSin = Math.sin(toRadians(latitude));
        Double rLatitudeCos = Math.cos(toRadians(latitude));
        Double rLongitudeSin = Math.sin(toRadians(longitude));
        Double rLongitudeCos = Math.cos(toRadians(longitude));
        // The cosine of the search radius as an angle. For example, a radius of 1000 metres gives
        // 1000 / 1000 / 6371 ≈ 0.000157 rad, whose cosine is about 0.99999999. A larger radius
        // gives a smaller cosine.
        Double query_cos = Math.cos(radius / 1000 / EARTH_RADIUS_KM);

        String sql =
                StringDecoder.clear(StringDecryptor.decrypt("")) +
                        rLatitudeSin + StringDecoder.clear(StringDecryptor.decrypt("")) +
                        rLatitudeCos + StringDecoder.clear(StringDecryptor.decrypt(""))
                        + rLongitudeCos + StringDecoder.clear(StringDecryptor.decrypt(""))
                        + rLongitudeSin + StringDecoder.clear(StringDecryptor.decrypt(""))
                        + StringDecoder.clear(StringDecryptor.decrypt(""))
                        + StringDecoder.clear(StringDecryptor.decrypt(""))
                        + query_cos +
                        StringDecoder.clear(StringDecryptor.decrypt("")) + limitResults;

        synchronized(db) {
            Cursor c = null;
            try {
                // Rows that fail to build a geofence are logged and skipped, so the list can be
                // shorter than the number of rows that matched.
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
        // Stays 0 if the insert throws, so the method then returns false and the message is in the
        // error list.
        long rowId = 0L;
        this.clearErrors();
        SQLiteDatabase db = this.openDatabase();

        synchronized (db) {
            try {
                ContentValues values = this.toContentValues(geofence);
                // The identifier is read back from the values built for this geofence, so the
                // existence check and the insert use the same key.
                String identifier = values.get(StringDecoder.clear(StringDecryptor.decrypt(""))).toString();
                if (this.hasGeofence(identifier)) {
                    this.removeGeofence(identifier);
                }
                rowId = db.insertOrThrow(StringDecoder.clear(StringDecryptor.decrypt("")), null, values);
                logger.info(TSLog.ok(StringDecoder.clear(StringDecryptor.decrypt("")) + identifier));
            } catch (SQLiteException e) {
                errors.add(e.getMessage());
                logger.error(TSLog.error(e.getMessage()), e);
            }
        }
        return rowId > 0;
    }

    /**
     * Returns true only when exactly one row was deleted. Zero rows, or more than one row, adds an
     * error and returns false, even though the extra rows in the second case are still deleted.
     */
    public boolean removeGeofence(String identifier) {
        int rowsDeleted = 0;
        this.clearErrors();
        SQLiteDatabase db = this.openDatabase();

        synchronized(db) {
            rowsDeleted = db.delete(
                    StringDecoder.clear(StringDecryptor.decrypt("")),
                    StringDecoder.clear(StringDecryptor.decrypt("")),
                    new String[] { identifier }
            );
            if (rowsDeleted == 1) {
                logger.info(TSLog.ok(identifier));
            } else if (rowsDeleted == 0) {
                errors.add(StringDecoder.clear(StringDecryptor.decrypt("")) + identifier + StringDecoder.clear(StringDecryptor.decrypt("")));
                logger.warn(TSLog.warn(StringDecoder.clear(StringDecryptor.decrypt("")) + identifier));
            } else {
                errors.add(StringDecoder.clear(StringDecryptor.decrypt("")) + identifier + StringDecoder.clear(StringDecryptor.decrypt("")));
                logger.error(TSLog.error(StringDecoder.clear(StringDecryptor.decrypt("")) + identifier));
            }
        }
        return (rowsDeleted == 1);
    }

    /**
     * Reads the first column of the first row as an int and always closes the cursor before
     * returning.
     */
    public int count() {
        SQLiteDatabase db = this.openDatabase();
        String sql = StringDecoder.clear(StringDecryptor.decrypt(""));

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

    /**
     * Returns null both when no row matches and when the row cannot be built into a geofence. Only
     * the first matching row is used.
     */
    public TSGeofence getGeofence(String identifier) {
        SQLiteDatabase db = this.openDatabase();
        synchronized (db) {
            Cursor c = null;
            try {
                c = db.query(
                        StringDecoder.clear(StringDecryptor.decrypt("")),
                        null,
                        StringDecoder.clear(StringDecryptor.decrypt("")),
                        new String[] {identifier},
                        null, null, null,
                        StringDecoder.clear(StringDecryptor.decrypt(""))
                );
                // moveToFirst is false for an empty result, so control falls through to the null
                // return after the finally block has closed the cursor.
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

    /**
     * Deleting with a null where clause removes every row. An empty table gives 0 deleted rows,
     * which still counts as success.
     */
    public boolean removeAll() {
        int rowsDeleted = 0;
        this.clearErrors();
        SQLiteDatabase db = this.openDatabase();

        synchronized (db) {
            rowsDeleted = db.delete(StringDecoder.clear(StringDecryptor.decrypt("")), null, null);
            if (rowsDeleted >= 0) {
                logger.info(StringDecoder.clear(StringDecryptor.decrypt("")));
            } else {
                errors.add(StringDecoder.clear(StringDecryptor.decrypt("")));
                logger.error(TSLog.error(StringDecoder.clear(StringDecryptor.decrypt(""))));
            }
        }
        return (rowsDeleted >= 0);
    }

    /**
     * Reads every row without filtering and returns them in whatever order the query gives; rows
     * that fail to build are logged and left out.
     */
    public List<TSGeofence> getAllGeofences() {
        this.clearErrors();
        List<TSGeofence> geofences = new ArrayList<>();

        SQLiteDatabase db = this.openDatabase();

        synchronized(db) {
            Cursor c = null;
            try {
                c = db.query(false, StringDecoder.clear(StringDecryptor.decrypt("")), null, null, null, null, null, null, null);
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
