/*
 * Keeps one shared SQLite table of records with five text columns each, read back as an ArrayList
 * of HashMaps. getInstance lazily creates the single helper under a class lock. Every operation
 * goes through openDatabase, which stores the writable handle in the database field so that
 * closeDatabase can close it later. renewalVList takes a list produced by the readers and removes,
 * from both the list and the table, each entry whose package PackageManager cannot find. Only
 * execSQL closes the handle after its statement; the other methods leave it open.
 */
package com.WellaVik.mVaccine.b2b2c.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.solrelia.smartmedic.VLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class DBManager extends SQLiteOpenHelper {
	private static String logTag = "";
	private SQLiteDatabase database = null;
	private static DBManager instance = null;

	/**
	 * Walks the rows and returns true on the first one whose column 2 equals the argument; a null
	 * or empty cursor, no match, or an exception while reading (such as a null argument) all give
	 * false.
	 */
	public boolean checkVList(String v3_package_name) {
		Cursor cursor = null;
		String query = TextDecoder.decode("");
		SQLiteDatabase sqLiteDatabase = this.openDatabase();
		cursor = sqLiteDatabase.rawQuery(query, null);
		if (cursor == null || cursor.getCount() == 0) {
			if (cursor != null) {
				cursor.close();
			}
			return false;
		}
		cursor.moveToFirst();
		try { 
			do {
				if (v3_package_name.equals(cursor.getString(2)) ||
						cursor.getString(2).equals(v3_package_name)) {
					// Returning from inside try still runs the finally block, so the cursor is
					// closed on a match as well.
					return true;
				}
			} while (cursor.moveToNext());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return false;
	};

	public ArrayList getVList() {
		VLog.log(logTag, TextDecoder.decode(""));
		Map map = null;
		Cursor cursor = null;
		ArrayList list = new ArrayList();
		String query = StringDecoder.decode("");
		SQLiteDatabase sqLiteDatabase = this.openDatabase();
		cursor = sqLiteDatabase.rawQuery(query, null);
		// Rows are read only when the cursor has any; an empty cursor is closed in the else
		// branch.
		if (cursor != null && cursor.getCount() != 0) {
			cursor.moveToFirst();
			try {
				do {
					// A new map is made per row because each one is kept in the list; reusing one
					// map would make every entry show the last row's values.
					map = new HashMap();
					map.put(TextDecoder.decode(""), cursor.getString(0));
					map.put(StringDecoder.decode(""), cursor.getString(1));
					map.put(TextDecoder.decode(""), cursor.getString(2));
					map.put(StringDecoder.decode(""), cursor.getString(3));
					map.put(TextDecoder.decode(""), cursor.getString(4));
					VLog.log(logTag, StringDecoder.decode("") + cursor.getString(2) + TextDecoder.decode("")
							+ cursor.getString(3));
					list.add(map);
				} while (cursor.moveToNext());
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}
		} else if (cursor != null) {
			cursor.close();
		}
		VLog.log(logTag, StringDecoder.decode("") + list.size());
		return list;
	};

	public ArrayList renewalVList(PackageManager pm, ArrayList list) {
		VLog.log(logTag, StringDecoder.decode(""));
		Map tempMap = new HashMap();
		// Removing element i shifts later entries down, so i is stepped back to revisit that slot;
		// e.g. with three entries where the first package is gone, the old second and third become
		// 0 and 1, and index 0 is checked again.
		for (int i = 0; i < list.size(); i++) {
			Map map = (Map) list.get(i);
			String v3PackageName = (String) map.get(TextDecoder.decode(""));
			VLog.log(logTag, StringDecoder.decode("") + v3PackageName);
			try {
				// getPackageInfo throws NameNotFoundException for an absent package, and the null
				// test sends that case down the same path, so both delete the row and drop the
				// entry; the caller's list is changed in place and returned.
				if (pm.getPackageInfo(v3PackageName, 0) == null) {
					throw new Exception();
				}
			} catch (Exception e) {
				deleteVList((String)map.get(TextDecoder.decode("")));
				list.remove(i);
				i--;
			} 
		}
		return list;
	};

	public void insertVList(String v3_package_name, String v3_class_name,
			String service_action_name, String service_class_name) {
		VLog.log(logTag, TextDecoder.decode("") + v3_class_name + StringDecoder.decode("")
				+ service_action_name);
		SQLiteDatabase sqLiteDatabase = this.openDatabase();
		// String.replace removes every occurrence, not just the first, before the action name is
		// spliced into the statement text.
		if(service_action_name.contains(TextDecoder.decode("")))
			service_action_name = service_action_name.replace(StringDecoder.decode(""), "");
		String query = TextDecoder.decode("")
				+ v3_package_name + StringDecoder.decode("") + v3_class_name + TextDecoder.decode("")
				+ service_action_name + StringDecoder.decode("") + service_class_name + TextDecoder.decode("");
		sqLiteDatabase.execSQL(query);
		return;
	};

	public ArrayList getVListWithLimit(int vlistCount) {
		VLog.log(logTag, TextDecoder.decode(""));
		ArrayList arrayList = null;
		Cursor cursor = null;
		Map map = null;
		arrayList = new ArrayList();
		// The requested count is concatenated straight into the query text.
		String query = StringDecoder.decode("") + vlistCount + TextDecoder.decode("");
		SQLiteDatabase sqLiteDatabase = this.openDatabase();
		cursor = sqLiteDatabase.rawQuery(query, null);
		if (cursor != null && cursor.getCount() != 0) {
			cursor.moveToFirst();

			try {
				do {
					// Each row becomes a fresh map of columns 0 to 4, as in getVList, so results
					// from either method can be handled alike.
					map = new HashMap();
					map.put(StringDecoder.decode(""), cursor.getString(0));
					map.put(TextDecoder.decode(""), cursor.getString(1));
					map.put(StringDecoder.decode(""), cursor.getString(2));
					map.put(TextDecoder.decode(""), cursor.getString(3));
					map.put(StringDecoder.decode(""), cursor.getString(4));
					VLog.log(logTag, TextDecoder.decode("") + cursor.getString(2) + StringDecoder.decode("")
							+ cursor.getString(3));
					arrayList.add(map);
				} while (cursor.moveToNext());
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}
		} else if (cursor != null) {
			cursor.close();
		}
		VLog.log(logTag, TextDecoder.decode("") + arrayList.size());
		return arrayList;
	};

	/**
	 * Closes only the handle last stored by openDatabase; any later operation reopens it, because
	 * getWritableDatabase opens a new connection after a close.
	 */
	public synchronized void closeDatabase () {
		if (database != null)
			database.close();
	};

	public void deleteVList(String v3_package_name) {
		SQLiteDatabase sqLiteDatabase = this.openDatabase();
		String query = TextDecoder.decode("") + v3_package_name + StringDecoder.decode("");
		sqLiteDatabase.execSQL(query);
		return;
	};

	/**
	 * Arguments after the first call are ignored: the first context, name and version fix the
	 * helper for the process, and the lock keeps two threads from each creating one.
	 */
	public static synchronized DBManager getInstance(
			Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		if (instance == null) {
			instance = new DBManager(context, name, factory, version);
		}
		return instance;
	};

	private DBManager(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	};

	public void deleteVList() {
		String query = StringDecoder.decode("");
		SQLiteDatabase sqLiteDatabase = this.openDatabase();
		sqLiteDatabase.execSQL(query);
		return;
	};

	/**
	 * SQLiteOpenHelper opens or creates the file here, running onCreate on first creation, and
	 * returns its cached handle on later calls.
	 */
	private synchronized SQLiteDatabase openDatabase() {
		database = getWritableDatabase();
		return database;
	}

	/**
	 * Closes the shared handle right after running the caller's statement; the next operation
	 * reopens it through openDatabase.
	 */
	public void execSQL(String query) {
		SQLiteDatabase sqLiteDatabase = this.openDatabase();
		sqLiteDatabase.execSQL(query);
		closeDatabase();
		return;
	};

	/**
	 * Runs only when the database file is first created; onUpgrade is empty, so raising the
	 * version passed to getInstance leaves the existing table as it is.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		String query = StringDecoder.decode("");
		db.execSQL(query);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int i, int j) {

	}

}
