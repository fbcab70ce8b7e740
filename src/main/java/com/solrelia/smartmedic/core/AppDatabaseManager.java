/*
 * Opens smartmedic2.db in the app's files directory and closes cursors and databases without
 * throwing. The open flags are 0, which is OPEN_READWRITE without CREATE_IF_NECESSARY, so a
 * missing file makes openDatabase throw rather than create it.
 */
package com.solrelia.smartmedic.core;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

final public class AppDatabaseManager {
	/**
	 * The leading slash is needed because the name is appended to the directory path as a plain
	 * string.
	 */
	private final static String DB_FILE_NAME = "/smartmedic2.db";

	public static SQLiteDatabase openDatabase(final Context context) {
		final String filesPath = context.getFilesDir().getAbsolutePath();
		final File file = new File(filesPath + DB_FILE_NAME);
		return SQLiteDatabase.openDatabase(file.getAbsolutePath(), null, 0);
	}
	
	public static void closeCursor(Cursor cursor) {
		closeQuietly(cursor);
	}
	
	public static void closeDatabase(SQLiteDatabase database) {
		closeQuietly(database);
	}

	public static void closeQuietly(Cursor rslt) {
		if ( rslt == null ) return;
		try {
			rslt.close();
		} catch (Exception e) { }
	}
	public static void closeQuietly(SQLiteDatabase db) {
		if (db == null) return;
		try {
			db.close();
		} catch (Exception e) { }
	}
}
