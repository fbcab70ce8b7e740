/*
 * Loads key/value configuration rows from a SQLite database into a shared static Properties cache
 * and writes single values back. load clears the cache, opens the database through
 * ConfigDatabaseManager, copies each row into the cache, and closes the cursor and database in
 * finally. save runs an update statement with the value and key bound, then mirrors the change
 * into the cache. Both methods print and rethrow any exception.
 */
package com.solrelia.smartmedic.core;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dalleria.mvaccine.crypto.MultiPrecisionMath;
import com.dalleria.mvaccine.crypto.SignedMessage;

import java.util.Properties;

public final class ConfigDao {

	/**
	 * Shared by every instance: load replaces its contents and save adds to it, so readers see
	 * whatever the last call left.
	 */
	public static Properties cache = new Properties();
	
	public Properties load(final Context context) throws Exception {
		// Cleared first so that keys no longer in the table disappear; if the database opens as
		// null, the cache is returned empty.
		cache.clear();
		
		final String sql = MultiPrecisionMath.xorText("");
		SQLiteDatabase db = null;
		Cursor cursor = null;
		
		try {
			db = ConfigDatabaseManager.openDatabase(context);
			if ( db==null )
				return cache;
			cursor = db.rawQuery(sql,null);
			
			while ( cursor.moveToNext() ) {
				String value = cursor.getString(cursor.getColumnIndex(SignedMessage.xorDecode("")));
				// Properties rejects null values, so a null column becomes an empty string.
				if ( value==null ) value = "";
				cache.setProperty(cursor.getString(cursor.getColumnIndex(MultiPrecisionMath.xorText(""))), value);
			}
			return cache;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			ConfigDatabaseManager.closeCursor(cursor);
			ConfigDatabaseManager.closeDatabase(db);
		}
	}

	public void save(final Context context, final String key, final String value) throws Exception {
		SQLiteDatabase db = null;
		
		try {
			final String sql = SignedMessage.xorDecode("");
			db = ConfigDatabaseManager.openDatabase(context);
			if ( db==null )
				return;
			// The value is bound before the key, and the cache is updated only after the statement
			// succeeds.
			db.execSQL(sql, new Object[] {value, key});
			cache.setProperty(key, value);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {		
			ConfigDatabaseManager.closeDatabase(db);
		}
	}
}
