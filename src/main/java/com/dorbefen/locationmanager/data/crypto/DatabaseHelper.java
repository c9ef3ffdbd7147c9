package com.dorbefen.locationmanager.data.crypto;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.dorbefen.locationmanager.logger.TSLog;

public class DatabaseHelper extends SQLiteOpenHelper {

	public static final String SQL_A = StringCleaner.clear(StringDecryptor.decrypt(""));
	public static final String SQL_B = StringCleaner.clear(StringDecryptor.decrypt(""));

	private final static String SQL_D = StringCleaner.clear(StringDecryptor.decrypt(""));
	private final static String SQL_F = StringCleaner.clear(StringDecryptor.decrypt(""));
	private final static String SQL_G = StringCleaner.clear(StringDecryptor.decrypt(""));

	private final static String SQL_H = StringCleaner.clear(StringDecryptor.decrypt(""));
	private final static String SQL_I = StringCleaner.clear(StringDecryptor.decrypt(""));
	private final static String SQL_J = StringCleaner.clear(StringDecryptor.decrypt(""));
	private final static String SQL_K = StringCleaner.clear(StringDecryptor.decrypt(""));
	private final static String SQL_L = StringCleaner.clear(StringDecryptor.decrypt(""));
	private final static String SQL_M = StringCleaner.clear(StringDecryptor.decrypt(""));

	private static final int DATABASE_VERSION = 4;

	private static DatabaseHelper instance = null;

	public static DatabaseHelper getInstance(Context context) {
		if (instance == null) {
			instance = createInstance(context.getApplicationContext());
		}
		return instance;
	}

	private static synchronized DatabaseHelper createInstance(Context context) {
		if (instance == null) {
			instance = new DatabaseHelper(context.getApplicationContext());
		}
		return instance;
	}

	private DatabaseHelper(Context context) {
		super(context, StringCleaner.clear(StringDecryptor.decrypt("")), null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(StringCleaner.clear(StringDecryptor.decrypt("")));
		db.execSQL(StringCleaner.clear(StringDecryptor.decrypt("")));
		TSLog.logger.debug(StringCleaner.clear(StringDecryptor.decrypt("")));
		TSLog.logger.debug(StringCleaner.clear(StringDecryptor.decrypt("")));
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		switch (newVersion) {
			case 1:
				db.execSQL(StringCleaner.clear(StringDecryptor.decrypt("")));
			case 2:
				db.execSQL(StringCleaner.clear(StringDecryptor.decrypt("")));
		}
		onCreate(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i(StringCleaner.clear(StringDecryptor.decrypt("")),
				StringCleaner.clear(StringDecryptor.decrypt("")) + oldVersion + StringCleaner.clear(StringDecryptor.decrypt("")) + newVersion);
		// Cases fall through so an older version runs every later migration step.
		switch (oldVersion) {
			case 1:
				db.execSQL(StringCleaner.clear(StringDecryptor.decrypt("")));
			case 2:
				try {
					db.execSQL(StringCleaner.clear(StringDecryptor.decrypt("")));
				} catch (SQLiteException e) {
					Log.i(StringCleaner.clear(StringDecryptor.decrypt("")),
							StringCleaner.clear(StringDecryptor.decrypt("")) + e.getMessage());
				}
			case 3:
				db.execSQL(StringCleaner.clear(StringDecryptor.decrypt("")));
				try {
					db.execSQL(StringCleaner.clear(StringDecryptor.decrypt("")));
				} catch (SQLiteException e) {
					Log.i(StringCleaner.clear(StringDecryptor.decrypt("")),
							StringCleaner.clear(StringDecryptor.decrypt("")) + e.getMessage());
				}
		}
	}
}
