package com.bravozo.ifeilu.ifeilu;

import org.robolectric.Robolectric;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;

/**
 * The phone's call log (authority call_log), which Robolectric lacks: a test registers this provider and it holds the
 * calls the test logs, one table of CallLog.Calls columns in memory.
 */
public class CallLogProvider extends ContentProvider {
	private final SQLiteDatabase db = SQLiteDatabase.create(null);

	/** Registers a new, empty call log. */
	public static CallLogProvider register() {
		return Robolectric.buildContentProvider(CallLogProvider.class).create(CallLog.AUTHORITY).get();
	}

	/** Logs a call as the phone does; returns its id. */
	public long log(String number, String name, int type, long date) {
		ContentValues call = new ContentValues();
		call.put(CallLog.Calls.NUMBER, number);
		call.put(CallLog.Calls.CACHED_NAME, name);
		call.put(CallLog.Calls.TYPE, type);
		call.put(CallLog.Calls.DATE, date);
		call.put(CallLog.Calls.DURATION, 30);
		return db.insert("calls", null, call);
	}

	@Override
	public boolean onCreate() {
		db.execSQL("create table calls (_id integer primary key autoincrement, number, name, date, duration, type, new)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		return db.query("calls", projection, selection, args, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return ContentUris.withAppendedId(uri, db.insert("calls", null, values));
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return db.delete("calls", selection, args);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return db.update("calls", values, selection, args);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
