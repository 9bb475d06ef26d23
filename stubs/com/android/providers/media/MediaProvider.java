/*
 * Stand-in for the phone's media provider (authority "media"), which does not run under
 * Robolectric. It keeps the image rows that are put in an SQLite table and answers the calls that
 * the app's ImageUtil makes: insert, query by the uri's id or by a selection, update, and openFile
 * from a row's _data path. The start and the tests register it as a phone would have it.
 */
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;

public class MediaProvider extends ContentProvider {
	private static final String TABLE = "images";
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE " + TABLE + " (" + MediaStore.Images.Media._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ MediaStore.Images.Media.DATA + " TEXT, " + MediaStore.Images.Media.TITLE + " TEXT, "
				+ MediaStore.Images.Media.DISPLAY_NAME + " TEXT, " + MediaStore.Images.Media.DATE_TAKEN + " INTEGER, "
				+ MediaStore.Images.Media.MIME_TYPE + " TEXT)");
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = db.insert(TABLE, null, values);
		return id < 0 ? null : ContentUris.withAppendedId(uri, id);
	}

	/** A uri that ends in a row id selects that row; otherwise the selection is used as given. */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		if (isRow(uri)) {
			selection = MediaStore.Images.Media._ID + "=?";
			selectionArgs = new String[] { uri.getLastPathSegment() };
		}
		return db.query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Ignores a row uri's id, unlike the real provider.
		return db.update(TABLE, values, selection, selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("the app deletes only the file");
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		try (Cursor row = query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null)) {
			if (!isRow(uri) || !row.moveToFirst())
				throw new FileNotFoundException(uri.toString());
			// Always read-only whatever the mode, unlike the real provider, which honours write
			// modes.
			return ParcelFileDescriptor.open(new File(row.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
		}
	}

	private static boolean isRow(Uri uri) {
		return uri.getLastPathSegment() != null && uri.getLastPathSegment().matches("\\d+");
	}
}
