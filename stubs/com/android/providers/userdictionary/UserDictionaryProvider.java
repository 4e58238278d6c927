/*
 * Stand-in for the system's user-dictionary content provider (authority user_dictionary,
 * content://user_dictionary/words): the table words in SQLite, with insert, query and delete
 * taking the caller's selection and arguments as given. Nothing calls getType or update.
 */
package com.android.providers.userdictionary;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class UserDictionaryProvider extends ContentProvider {

	private static final String TABLE = "words";
	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		helper = new SQLiteOpenHelper(getContext(), "user_dict.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, word TEXT, "
						+ "frequency INTEGER, locale TEXT, appid INTEGER, shortcut TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return helper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = helper.getWritableDatabase().insert(TABLE, null, values);
		return id == -1 ? null : ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return helper.getWritableDatabase().delete(TABLE, selection, selectionArgs);
	}

	/**
	 * This stub gives null for every uri, unlike the system provider, which returns a MIME type
	 * for the words table and for a single row.
	 */
	@Override
	public String getType(Uri uri) {
		return null;
	}

	/**
	 * In this stub update changes nothing and returns 0, unlike the system provider, which updates
	 * matching rows.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
