/*
 * Keeps one SQLite open-helper per process, built lazily with double-checked locking and tied to
 * the application context. The schema is created by running two statements in onCreate. onUpgrade
 * and onDowngrade move an existing database between versions, picking their steps by version
 * number through switch fall-through.
 */
package com.dorbefen.locationmanager.data.crypto;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.strings.StringDecryptor;

public class DatabaseHelper extends SQLiteOpenHelper {

	public static final String SQL_A = StringDecoder.clear(StringDecryptor.decrypt(""));
	public static final String SQL_B = StringDecoder.clear(StringDecryptor.decrypt(""));

	private final static String SQL_D = StringDecoder.clear(StringDecryptor.decrypt(""));
	private final static String SQL_F = StringDecoder.clear(StringDecryptor.decrypt(""));
	private final static String SQL_G = StringDecoder.clear(StringDecryptor.decrypt(""));

	private final static String SQL_H = StringDecoder.clear(StringDecryptor.decrypt(""));
	private final static String SQL_I = StringDecoder.clear(StringDecryptor.decrypt(""));
	private final static String SQL_J = StringDecoder.clear(StringDecryptor.decrypt(""));
	private final static String SQL_K = StringDecoder.clear(StringDecryptor.decrypt(""));
	private final static String SQL_L = StringDecoder.clear(StringDecryptor.decrypt(""));
	private final static String SQL_M = StringDecoder.clear(StringDecryptor.decrypt(""));

	/**
	 * SQLiteOpenHelper compares this with the version stored in the database file: a higher value
	 * makes it call onUpgrade, a lower one onDowngrade.
	 */
	private static final int DATABASE_VERSION = 4;

	/**
	 * Volatile so the unlocked null check in getInstance sees a fully constructed helper.
	 */
	private static volatile DatabaseHelper instance = null;

	/**
	 * Only calls that find no instance take the class lock in createInstance; later calls return
	 * the cached helper without locking.
	 */
	public static DatabaseHelper getInstance(Context context) {
		if (instance == null) {
			instance = createInstance(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * Checks again under the lock so two threads that both saw null still build a single helper.
	 */
	private static synchronized DatabaseHelper createInstance(Context context) {
		if (instance == null) {
			instance = new DatabaseHelper(context.getApplicationContext());
		}
		return instance;
	}

	private DatabaseHelper(Context context) {
		super(context, StringDecoder.clear(StringDecryptor.decrypt("")), null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// SQLiteOpenHelper calls this only when the database file has no schema version yet, and
		// also after any downgrade.
		db.execSQL(StringDecoder.clear(StringDecryptor.decrypt("")));
		db.execSQL(StringDecoder.clear(StringDecryptor.decrypt("")));
		TSLog.logger.debug(StringDecoder.clear(StringDecryptor.decrypt("")));
		TSLog.logger.debug(StringDecoder.clear(StringDecryptor.decrypt("")));
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Target 1 runs both statements, target 2 only the second, and any other target neither;
		// onCreate then runs in every case.
		switch (newVersion) {
			case 1:
				db.execSQL(StringDecoder.clear(StringDecryptor.decrypt("")));
			case 2:
				db.execSQL(StringDecoder.clear(StringDecryptor.decrypt("")));
		}
		onCreate(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i(StringDecoder.clear(StringDecryptor.decrypt("")),
				StringDecoder.clear(StringDecryptor.decrypt("")) + oldVersion + StringDecoder.clear(StringDecryptor.decrypt("")) + newVersion);
		// Cases fall through so an older version runs every later migration step.
		switch (oldVersion) {
			// With oldVersion 2, the upgrade runs the guarded step below and then all of case 3;
			// with 4 or higher, it runs nothing.
			case 1:
				db.execSQL(StringDecoder.clear(StringDecryptor.decrypt("")));
			case 2:
				try {
					db.execSQL(StringDecoder.clear(StringDecryptor.decrypt("")));
				} catch (SQLiteException e) {
					Log.i(StringDecoder.clear(StringDecryptor.decrypt("")),
							StringDecoder.clear(StringDecryptor.decrypt("")) + e.getMessage());
				}
			case 3:
				db.execSQL(StringDecoder.clear(StringDecryptor.decrypt("")));
				try {
					db.execSQL(StringDecoder.clear(StringDecryptor.decrypt("")));
				} catch (SQLiteException e) {
					Log.i(StringDecoder.clear(StringDecryptor.decrypt("")),
							StringDecoder.clear(StringDecryptor.decrypt("")) + e.getMessage());
				}
		}
	}
}
