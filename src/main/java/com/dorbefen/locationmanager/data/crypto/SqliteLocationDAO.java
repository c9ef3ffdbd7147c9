/*
 * Stores location records in one SQLite table and reads them back, using a writable handle that
 * getDatabase opens lazily through DatabaseHelper and reopens when it is missing or closed. The
 * data operations fetch the handle first and return a fallback value (empty list, null, false, -1
 * or nothing) when it is null, then synchronize on that handle object. Writes are wrapped in
 * begin/setSuccessful/end transactions. first and allWithLocking read rows and then write 1 into a
 * column of those same rows, and the three unlock methods write 0 into a column. Both persist
 * methods insert a row and then call trimRecords when TSConfig gives a maximum of zero or more.
 */
package com.dorbefen.locationmanager.data.crypto;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.data.LocationDAO;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.strings.StringDecryptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * LocationDAO backed by SQLiteDatabase; the Context is kept so TSConfig and DatabaseHelper can be
 * looked up on every call.
 */
public class SqliteLocationDAO implements LocationDAO {

    /**
     * Cached handle, replaced by getDatabase when null or closed; it stays null if the first open
     * fails.
     */
    private SQLiteDatabase db;
    private static final String DECODED_VALUE = StringDecoder.clear(StringDecryptor.decrypt(""));
    private Context context;

    /**
     * Opening here is eager but not required: an open failure is only logged, so construction
     * still succeeds and each later call tries to open again.
     */
    public SqliteLocationDAO(Context context) {
        this.context = context;
        this.getDatabase();
    }

    /**
     * Builds the insert row for a TSLocation under four columns: the JSON rendered with the
     * current TSConfig, the UUID, the timestamp, and 0 in the fourth. IOException and
     * JSONException are not caught here; persist(TSLocation) catches them and returns false.
     */
    private ContentValues locationValues(TSLocation location) throws IOException, JSONException {
        ContentValues values = new ContentValues();
        JSONObject json = location.renderJson(TSConfig.getInstance(context));
        values.put(StringDecoder.clear(StringDecryptor.decrypt("")), json.toString());
        values.put(StringDecoder.clear(StringDecryptor.decrypt("")), location.getUUID());
        values.put(StringDecoder.clear(StringDecryptor.decrypt("")), location.getTimestamp());
        values.put(StringDecoder.clear(StringDecryptor.decrypt("")), 0);

        return values;
    }

    /**
     * Puts the JSON text, one string field read from the JSON itself, and 0. A JSONException is
     * logged, not thrown, so the puts made before the failing getString remain and the later ones
     * are skipped.
     */
    private ContentValues jsonValues(JSONObject json) {
        ContentValues values = new ContentValues();
        try {
            values.put(StringDecoder.clear(StringDecryptor.decrypt("")), json.toString());
            values.put(StringDecoder.clear(StringDecryptor.decrypt("")), json.getString(StringDecoder.clear(StringDecryptor.decrypt(""))));
            values.put(StringDecoder.clear(StringDecryptor.decrypt("")), 0);
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
        }

        return values;
    }

    /**
     * Only SQLiteCantOpenDatabaseException is caught, and it leaves db unchanged, so the caller
     * gets whatever value db held before the attempt.
     */
    private SQLiteDatabase getDatabase() {
        if (this.db == null || !this.db.isOpen()) {
            try {
                this.db = DatabaseHelper.getInstance(this.context).getWritableDatabase();
                TSLog.logger.debug(TSLog.ok(StringDecoder.clear(StringDecryptor.decrypt(""))));
            } catch (SQLiteCantOpenDatabaseException e) {
                TSLog.logger.error(TSLog.error(StringDecoder.clear(StringDecryptor.decrypt(""))), e);
                e.printStackTrace();
            }
        }
        return this.db;
    }

    /**
     * Does not move the cursor; the caller must already have positioned it on a row. Each column
     * index is looked up by name, so the cursor must include all four named columns.
     */
    private LocationModel readLocation(Cursor cursor) {
        return new LocationModel(
            this,
            cursor.getInt(cursor.getColumnIndex(StringDecoder.clear(StringDecryptor.decrypt("")))),
            cursor.getString(cursor.getColumnIndex(StringDecoder.clear(StringDecryptor.decrypt("")))),
            cursor.getString(cursor.getColumnIndex(StringDecoder.clear(StringDecryptor.decrypt("")))),
            cursor.getString(cursor.getColumnIndex(StringDecoder.clear(StringDecryptor.decrypt(""))))
        );
    }

    /**
     * Deletes rows in one transaction, using a where clause made by placing maxLocations between
     * two fixed fragments. Because maxLocations is an int, only digits and a possible minus sign
     * are inserted. Both persist methods call this after a successful insert.
     */
    public void trimRecords(int maxLocations) {
        SQLiteDatabase db = this.getDatabase();
        if (db == null) return;

        // Locking the handle object serializes this work with every other block here that locks
        // the same SQLiteDatabase instance.
        synchronized (db) {
            db.beginTransaction();

            TSLog.logger.debug(TSLog.info(StringDecoder.clear(StringDecryptor.decrypt("")) + maxLocations));

            String where = StringDecoder.clear(StringDecryptor.decrypt("")) +
                    maxLocations +
                    StringDecoder.clear(StringDecryptor.decrypt(""));
            db.delete(StringDecoder.clear(StringDecryptor.decrypt("")), where, null);

            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    /**
     * Return all queued location entries.
     */
    @Override
    public List<LocationModel> all() {
        // Reads every row, with no where clause or limit. An unavailable database yields an empty
        // list rather than null.
        List<LocationModel> rows = new ArrayList<>();

        SQLiteDatabase db = this.getDatabase();
        if (db == null) return rows;

        synchronized (db) {
            Cursor cursor = null;
            try {
                // The sort clause is a fixed prefix followed by the direction string from
                // TSConfig, so the configured direction controls the order of the returned list.
                String sort = StringDecoder.clear(StringDecryptor.decrypt("")) + TSConfig.getInstance(context).getLocationsOrderDirection();
                cursor = db.query(
                        false,
                        StringDecoder.clear(StringDecryptor.decrypt("")),
                        null,
                        null,
                        null, null, null, sort, null
                );
                while (cursor.moveToNext()) {
                    rows.add(readLocation(cursor));
                }

            } finally {
                // Closing in finally releases the cursor even if readLocation throws partway
                // through the loop.
                if (cursor != null) cursor.close();
            }
        }

        return rows;
    }

    /**
     * Return queued location entries, up to the given limit, and mark them as locked.
     */
    @Override
    public List<LocationModel> allWithLocking(Integer limit) {
        // Returns the rows it read, in sorted order, after writing 1 into a column of each of
        // them. Read and update happen inside one synchronized block but outside any transaction.
        List<LocationModel> rows = new ArrayList<>();

        SQLiteDatabase db = this.getDatabase();
        if (db == null) return rows;

        // Zero or a negative limit gives a null LIMIT, meaning no cap; for example, 0 returns
        // every matching row. Unboxing requires limit to be non-null.
        String nLimit = (limit > 0) ? limit.toString() : null;

        synchronized (db) {
            Cursor cursor = null;
            try {
                String sort = StringDecoder.clear(StringDecryptor.decrypt("")) + TSConfig.getInstance(context).getLocationsOrderDirection();
                String where = StringDecoder.clear(StringDecryptor.decrypt(""));
                cursor = db.query(
                        false,
                        StringDecoder.clear(StringDecryptor.decrypt("")),
                        null,
                        where,
                        null, null, null, sort, nLimit
                );

                // The int in cursor column 0 of each row is collected so that only the rows just
                // read are updated. Those values are then joined with a fixed separator; for
                // example, 4, 7 and 9 become "4", separator, "7", separator, "9" between the where
                // clause's prefix and suffix.
                List<Integer> lockIds = new ArrayList<>();
                while (cursor.moveToNext()) {
                    lockIds.add(cursor.getInt(0));
                    rows.add(readLocation(cursor));
                }

                ContentValues values = new ContentValues();
                values.put(StringDecoder.clear(StringDecryptor.decrypt("")), 1);
                String whereIn = StringDecoder.clear(StringDecryptor.decrypt("")) + TextUtils.join(StringDecoder.clear(StringDecryptor.decrypt("")), lockIds) + StringDecoder.clear(StringDecryptor.decrypt(""));
                // The affected count is only logged; the method returns the rows whether or not
                // the update matched all of them.
                int affected = db.update(StringDecoder.clear(StringDecryptor.decrypt("")), values, whereIn, null);
                TSLog.logger.debug(TSLog.ok(StringDecoder.clear(StringDecryptor.decrypt("")) + affected + StringDecoder.clear(StringDecryptor.decrypt(""))));
            } finally {
                if (cursor != null) cursor.close();
            }
        }

        return rows;
    }

    // Delete all records.
    @Override
    public boolean clear() {
        // Deletes every row with a null where clause and returns true once the transaction has
        // ended.
        SQLiteDatabase db = this.getDatabase();
        if (db == null) return false;

        synchronized (db) {
            db.beginTransaction();
            db.delete(StringDecoder.clear(StringDecryptor.decrypt("")), null, null);
            db.setTransactionSuccessful();
            db.endTransaction();
            return true;
        }
    }

    @Override
    public void close() {
        // Closes the cached handle only if it is open. A later data call reopens it through
        // getDatabase.
        if (this.db != null && this.db.isOpen()) {
            TSLog.logger.info(TSLog.ok(StringDecoder.clear(StringDecryptor.decrypt(""))));
            this.db.close();
        }
    }

    @Override
    public int count() {
        // Returns -1 when no database is available, which callers can tell apart from an empty
        // table's count of 0.
        SQLiteDatabase db = this.getDatabase();
        if (db == null) return -1;

        String countQuery = StringDecoder.clear(StringDecryptor.decrypt(""));

        synchronized (db) {
            Cursor cursor = null;
            try {
                cursor = db.rawQuery(countQuery, null);
                // The count is read from column 0 of the first result row of the fixed raw query.
                cursor.moveToFirst();
                return cursor.getInt(0);

            } finally {
                if (cursor != null) cursor.close();
            }
        }
    }

    @Override
    public boolean destroy(LocationModel row) {
        // The id is passed as a bound argument. The method returns true only when exactly one row
        // was deleted, but the transaction is committed in either case. row.id must be non-null
        // for toString.
        SQLiteDatabase db = this.getDatabase();
        if (db == null) return false;

        synchronized (db) {
            db.beginTransaction();

            String where = StringDecoder.clear(StringDecryptor.decrypt(""));
            int affected = db.delete(StringDecoder.clear(StringDecryptor.decrypt("")), where, new String[]{row.id.toString()});

            if (affected == 1) {
                TSLog.logger.debug(TSLog.ok(StringDecoder.clear(StringDecryptor.decrypt("")) + row.getUUID()));
            } else {
                TSLog.logger.error(TSLog.error(StringDecoder.clear(StringDecryptor.decrypt("")) + row.getUUID()));
            }

            db.setTransactionSuccessful();
            db.endTransaction();

            return (affected == 1);
        }
    }

    @Override
    public void destroyAll(List<LocationModel> locations) {
        SQLiteDatabase db = this.getDatabase();
        if (db == null) return;

        // Ids are gathered before taking the lock, so only the delete runs while the handle is
        // held.
        List<Integer> ids = new ArrayList<>();
        for (LocationModel location : locations) {
            ids.add(location.id);
        }

        synchronized (db) {
            db.beginTransaction();

            String where = StringDecoder.clear(StringDecryptor.decrypt("")) + TextUtils.join(StringDecoder.clear(StringDecryptor.decrypt("")), ids) + StringDecoder.clear(StringDecryptor.decrypt(""));
            Integer affected = db.delete(StringDecoder.clear(StringDecryptor.decrypt("")), where, null);

            // Models are flagged as destroyed only when the deleted count equals the list size. A
            // list of three that holds one id twice deletes two rows, so none of the three is
            // flagged.
            if (affected == locations.size()) {
                TSLog.logger.debug(TSLog.ok(StringDecoder.clear(StringDecryptor.decrypt("")) + affected + StringDecoder.clear(StringDecryptor.decrypt(""))));
                for (LocationModel location : locations) {
                    location.destroyed = true;
                }
            } else {
                TSLog.logger.error(TSLog.error(StringDecoder.clear(StringDecryptor.decrypt("")) + affected + StringDecoder.clear(StringDecryptor.decrypt(""))));
            }

            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    @Override
    @Nullable
    public LocationModel first() {
        // Returns null when there is no database or no row matches. Otherwise it returns one row
        // from a query whose where clause and limit string are fixed.
        SQLiteDatabase db = this.getDatabase();
        if (db == null) return null;

        synchronized (db) {
            Cursor cursor = null;
            try {
                String sort = StringDecoder.clear(StringDecryptor.decrypt("")) + TSConfig.getInstance(context).getLocationsOrderDirection();
                String where = StringDecoder.clear(StringDecryptor.decrypt(""));
                cursor = db.query(
                        false,
                        StringDecoder.clear(StringDecryptor.decrypt("")),
                        null,
                        where,
                        null,
                        null,
                        null,
                        sort,
                        StringDecoder.clear(StringDecryptor.decrypt(""))
                );

                // Mark the row as locked
                if (cursor.moveToFirst()) {
                    // The row is read before the update, so the returned model shows the column's
                    // value from before it was set to 1.
                    LocationModel locationEntry = readLocation(cursor);

                    ContentValues values = new ContentValues();
                    values.put(StringDecoder.clear(StringDecryptor.decrypt("")), 1);
                    where = StringDecoder.clear(StringDecryptor.decrypt("")) + locationEntry.id;
                    int affected = db.update(StringDecoder.clear(StringDecryptor.decrypt("")), values, where, null);
                    TSLog.logger.debug(TSLog.ok(StringDecoder.clear(StringDecryptor.decrypt("")) + affected + StringDecoder.clear(StringDecryptor.decrypt(""))));
                    return locationEntry;
                }
                return null;

            } finally {
                if (cursor != null) cursor.close();
            }
        }
    }

    @Override
    public String persist(JSONObject json) {
        SQLiteDatabase db = this.getDatabase();
        if (db == null) return null;

        // A fresh UUID is used only when the JSON lacks the key; otherwise the existing value is
        // kept and returned. The caller's JSONObject is changed in place when the key is added.
        String uuid = String.valueOf(UUID.randomUUID());
        try {
            if (!json.has(StringDecoder.clear(StringDecryptor.decrypt("")))) {
                json.put(StringDecoder.clear(StringDecryptor.decrypt("")), uuid);
            } else {
                uuid = json.getString(StringDecoder.clear(StringDecryptor.decrypt("")));
            }

        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(StringDecoder.clear(StringDecryptor.decrypt(""))));
            // Returns null without inserting anything when the key cannot be read or written.
            return null;
        }
        ContentValues values = jsonValues(json);


        long rowId = -1;
        synchronized (db) {
            db.beginTransaction();

            // SQLiteDatabase.insert returns -1 on failure, which the check below relies on.
            rowId = db.insert(StringDecoder.clear(StringDecryptor.decrypt("")), null, values);
            db.setTransactionSuccessful();
            db.endTransaction();
        }

        // Trimming runs after the insert's transaction has ended, in a separate synchronized block
        // and transaction.
        if (rowId > -1) {
            TSLog.logger.info(TSLog.ok(StringDecoder.clear(StringDecryptor.decrypt("")) + uuid));
            int max = TSConfig.getInstance(context).getMaxRecordsToPersist();
            if (max >= 0) {
                trimRecords(max);
            }
            return uuid;
        } else {
            TSLog.logger.error(TSLog.error(StringDecoder.clear(StringDecryptor.decrypt("")) + rowId));
            return null;
        }
    }

    @Override
    public boolean persist(TSLocation l) {
        // Any exception, including one from building the values or from the insert, is logged and
        // turned into false.
        SQLiteDatabase db = this.getDatabase();
        if (db == null) return false;
        long rowId;

        try {
            ContentValues values = locationValues(l);
            synchronized (db) {
                db.beginTransaction();
                rowId = db.insert(StringDecoder.clear(StringDecryptor.decrypt("")), null, values);
                TSLog.logger.info(TSLog.ok(StringDecoder.clear(StringDecryptor.decrypt("")) + l.getUUID()));
                db.setTransactionSuccessful();
                db.endTransaction();
            }
            if (rowId > -1) {
                int max = TSConfig.getInstance(context).getMaxRecordsToPersist();
                if (max >= 0) {
                    trimRecords(max);
                }
                return true;
            } else {
                TSLog.logger.error(TSLog.error(StringDecoder.clear(StringDecryptor.decrypt("")) + rowId));
                return false;
            }
        } catch (Exception e) {
            TSLog.logger.error(TSLog.error(StringDecoder.clear(StringDecryptor.decrypt("")) + e.getMessage()));
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void prune(int maxDays) {
        // Deletes rows in one transaction, using a where clause with maxDays placed between two
        // fixed fragments. maxDays is an int, so only digits and a possible minus sign are
        // inserted.
        SQLiteDatabase db = this.getDatabase();
        if (db == null) return;

        synchronized (db) {
            db.beginTransaction();

            TSLog.logger.debug(TSLog.info(StringDecoder.clear(StringDecryptor.decrypt("")) + maxDays + StringDecoder.clear(StringDecryptor.decrypt(""))));

            String where = StringDecoder.clear(StringDecryptor.decrypt("")) + maxDays + StringDecoder.clear(StringDecryptor.decrypt(""));
            db.delete(StringDecoder.clear(StringDecryptor.decrypt("")), where, null);

            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    @Override
    public boolean unlock() {
        SQLiteDatabase db = this.getDatabase();
        if (db == null) return false;

        synchronized (db) {
            db.beginTransaction();
            ContentValues values = new ContentValues();
            values.put(StringDecoder.clear(StringDecryptor.decrypt("")), 0);
            int affected = db.update(StringDecoder.clear(StringDecryptor.decrypt("")), values, null, null);
            db.setTransactionSuccessful();
            db.endTransaction();
            return affected >= 0;
        }
    }

    @Override
    public boolean unlock(LocationModel model) {
        SQLiteDatabase db = this.getDatabase();
        if (db == null) return false;

        synchronized (db) {
            db.beginTransaction();
            ContentValues values = new ContentValues();
            values.put(StringDecoder.clear(StringDecryptor.decrypt("")), 0);
            String where = StringDecoder.clear(StringDecryptor.decrypt(""));

            int affected = db.update(StringDecoder.clear(StringDecryptor.decrypt("")), values, where, new String[]{model.id.toString()});
            db.setTransactionSuccessful();
            db.endTransaction();
            TSLog.logger.debug(TSLog.ok(StringDecoder.clear(StringDecryptor.decrypt("")) + model.getUUID()));
            return affected == 1;
        }
    }

    @Override
    public boolean unlock(List<LocationModel> models) {
        // Ids are joined into the where clause the same way as in destroyAll. The result is true
        // only when the number of updated rows equals the list size, so duplicate ids make it
        // false.
        SQLiteDatabase db = this.getDatabase();
        if (db == null) return false;

        List<Integer> ids = new ArrayList<>();
        for (LocationModel model : models) {
            ids.add(model.id);
        }
        ContentValues values = new ContentValues();
        values.put(StringDecoder.clear(StringDecryptor.decrypt("")), 0);

        synchronized (db) {
            db.beginTransaction();
            // Built inside the lock, after the ids and values have been prepared outside it.
            String where = StringDecoder.clear(StringDecryptor.decrypt("")) + TextUtils.join(StringDecoder.clear(StringDecryptor.decrypt("")), ids) + StringDecoder.clear(StringDecryptor.decrypt(""));
            Integer affected = db.update(StringDecoder.clear(StringDecryptor.decrypt("")), values, where, null);
            boolean success = (affected == models.size());

            if (success) {
                TSLog.logger.debug(TSLog.ok(StringDecoder.clear(StringDecryptor.decrypt("")) + affected + StringDecoder.clear(StringDecryptor.decrypt(""))));
            } else {
                TSLog.logger.error(TSLog.error(StringDecoder.clear(StringDecryptor.decrypt("")) + affected + StringDecoder.clear(StringDecryptor.decrypt(""))));
            }

            db.setTransactionSuccessful();
            db.endTransaction();

            return success;
        }
    }
}
