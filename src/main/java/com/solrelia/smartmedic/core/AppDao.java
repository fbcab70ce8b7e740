/*
 * Reads and writes rows in the app's SQLite database, mostly keyed by a package name. Each method
 * opens its own connection through AppDatabaseManager and releases it in a finally block, so no
 * connection stays open between calls. SQL text and column names come from BigKeyParser.decodeText
 * at call time, and caller values reach SQLite only as bound arguments. Query methods copy each
 * selected column into a raw HashMap keyed by that same column name, so callers read results by
 * those names. Every failure is printed and rethrown unchanged, so the caller sees the original
 * exception after cleanup has run.
 */
package com.solrelia.smartmedic.core;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dalleria.mvaccine.crypto.BigKeyParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stateless: every method takes a Context and works on a connection it opens and closes itself, so
 * one instance can be reused for any number of calls.
 */
public final class AppDao {

    /**
     * Returns a two-entry map built from the first row matching the bound packageName, or null
     * when the query yields no rows; any further rows are ignored. Each decoded string serves as
     * both the column name and the map key, so the key set equals the two columns read.
     */
    public Map queryFirstSummary(Context context, String packageName) throws Exception {
        String query = BigKeyParser.decodeText("");
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = AppDatabaseManager.openDatabase(context);
            cursor = db.rawQuery(query, new String[]{packageName});
            // On a fresh cursor, moveToNext moves to the first row; false means an empty result,
            // and the method falls through to return null.
            if (cursor.moveToNext()) {
                Map map = new HashMap();
                String firstKey = BigKeyParser.decodeText("");
                // getColumnIndex returns -1 for a name missing from the result set, and reading
                // that index fails; the failure reaches the catch below and is rethrown.
                String firstValue = cursor.getString(cursor.getColumnIndex(firstKey));
                map.put(firstKey, firstValue);
                
                String secondKey = BigKeyParser.decodeText("");
                String secondValue = cursor.getString(cursor.getColumnIndex(secondKey));
                map.put(secondKey, secondValue);
                
                return map;
            }
        } catch (Exception e) {
            // Printing then rethrowing keeps the caller's exception type, while the finally block
            // still closes the cursor and the database.
            e.printStackTrace();
            throw e;
        } finally {
            // The cursor is closed before the database it came from; either may still be null here
            // if openDatabase or rawQuery threw.
            AppDatabaseManager.closeCursor(cursor);
            AppDatabaseManager.closeDatabase(db);
        }
        return null;
    }

    /**
     * Returns one four-entry map per result row, in cursor order, from a query run with no bound
     * arguments; an empty result gives an empty list, not null.
     */
    public List queryAll(Context context, String packageName) throws Exception {
        String query = BigKeyParser.decodeText("");
        SQLiteDatabase db = null;
        Cursor cursor = null;
        List resultList = new ArrayList();
        try {
            db = AppDatabaseManager.openDatabase(context);
            cursor = db.rawQuery(query, null);
            while (cursor.moveToNext()) {
                // A new map per row keeps rows from sharing entries; the column names are decoded
                // again on every iteration.
                Map map = new HashMap();
                String k1 = BigKeyParser.decodeText("");
                map.put(k1, cursor.getString(cursor.getColumnIndex(k1)));
                String k2 = BigKeyParser.decodeText("");
                map.put(k2, cursor.getString(cursor.getColumnIndex(k2)));
                String k3 = BigKeyParser.decodeText("");
                map.put(k3, cursor.getString(cursor.getColumnIndex(k3)));
                String k4 = BigKeyParser.decodeText("");
                map.put(k4, cursor.getString(cursor.getColumnIndex(k4)));
                
                resultList.add(map);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            AppDatabaseManager.closeCursor(cursor);
            AppDatabaseManager.closeDatabase(db);
        }
        return resultList;
    }

    /**
     * Same row-to-map loop as queryAll, but with packageName bound as the single query argument
     * and three columns copied per row; an empty result gives an empty list.
     */
    public List queryAllWithArg(Context context, String packageName) throws Exception {
        String query = BigKeyParser.decodeText("");
        SQLiteDatabase db = null;
        Cursor cursor = null;
        List resultList = new ArrayList();
        try {
            db = AppDatabaseManager.openDatabase(context);
            cursor = db.rawQuery(query, new String[]{packageName});
            while (cursor.moveToNext()) {
                Map map = new HashMap();
                String k1 = BigKeyParser.decodeText("");
                map.put(k1, cursor.getString(cursor.getColumnIndex(k1)));
                String k2 = BigKeyParser.decodeText("");
                map.put(k2, cursor.getString(cursor.getColumnIndex(k2)));
                String k3 = BigKeyParser.decodeText("");
                map.put(k3, cursor.getString(cursor.getColumnIndex(k3)));
                
                resultList.add(map);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            AppDatabaseManager.closeCursor(cursor);
            AppDatabaseManager.closeDatabase(db);
        }
        return resultList;
    }

    /**
     * Executes one decoded statement with twenty positional arguments, each looked up in args
     * under its own decoded key. A key absent from args yields null, which execSQL binds as SQL
     * NULL.
     */
    public void insertRecord(Context context, Map args) throws Exception {
        SQLiteDatabase db = null;
        try {
            db = AppDatabaseManager.openDatabase(context);
            String sql = BigKeyParser.decodeText("");
            String k1 = BigKeyParser.decodeText("");
            Object v1 = args.get(k1);
            String k2 = BigKeyParser.decodeText("");
            Object v2 = args.get(k2);
            String k3 = BigKeyParser.decodeText("");
            Object v3 = args.get(k3);
            String k4 = BigKeyParser.decodeText("");
            Object v4 = args.get(k4);
            String k5 = BigKeyParser.decodeText("");
            Object v5 = args.get(k5);
            String k6 = BigKeyParser.decodeText("");
            Object v6 = args.get(k6);
            String k7 = BigKeyParser.decodeText("");
            Object v7 = args.get(k7);
            String k8 = BigKeyParser.decodeText("");
            Object v8 = args.get(k8);
            String k9 = BigKeyParser.decodeText("");
            Object v9 = args.get(k9);
            String k10 = BigKeyParser.decodeText("");
            Object v10 = args.get(k10);
            String k11 = BigKeyParser.decodeText("");
            Object v11 = args.get(k11);
            String k12 = BigKeyParser.decodeText("");
            Object v12 = args.get(k12);
            String k13 = BigKeyParser.decodeText("");
            Object v13 = args.get(k13);
            String k14 = BigKeyParser.decodeText("");
            Object v14 = args.get(k14);
            String k15 = BigKeyParser.decodeText("");
            Object v15 = args.get(k15);
            String k16 = BigKeyParser.decodeText("");
            Object v16 = args.get(k16);
            String k17 = BigKeyParser.decodeText("");
            Object v17 = args.get(k17);
            String k18 = BigKeyParser.decodeText("");
            Object v18 = args.get(k18);
            String k19 = BigKeyParser.decodeText("");
            Object v19 = args.get(k19);
            String k20 = BigKeyParser.decodeText("");
            Object v20 = args.get(k20);
            
            // Position k holds the value for the k-th decoded key, and this order is what pairs
            // map keys with the statement's placeholders; reordering either side silently shifts
            // values between columns.
            Object[] params = new Object[]{
                v1, v2, v3, v4, v5, v6, v7, v8, v9, v10, v11, v12, v13, v14, v15, v16, v17, v18, v19, v20
            };
            
            db.execSQL(sql, params);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            // No cursor is used here, so only the database is closed.
            AppDatabaseManager.closeDatabase(db);
        }
    }

    /**
     * Like queryFirstSummary, but copies seven columns from the first row matching packageName;
     * returns null when nothing matches.
     */
    public Map queryFirstDetail(Context context, String packageName) throws Exception {
        String query = BigKeyParser.decodeText("");
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = AppDatabaseManager.openDatabase(context);
            cursor = db.rawQuery(query, new String[]{packageName});
            if (cursor.moveToNext()) {
                Map map = new HashMap();
                String k1 = BigKeyParser.decodeText("");
                map.put(k1, cursor.getString(cursor.getColumnIndex(k1)));
                String k2 = BigKeyParser.decodeText("");
                map.put(k2, cursor.getString(cursor.getColumnIndex(k2)));
                String k3 = BigKeyParser.decodeText("");
                map.put(k3, cursor.getString(cursor.getColumnIndex(k3)));
                String k4 = BigKeyParser.decodeText("");
                map.put(k4, cursor.getString(cursor.getColumnIndex(k4)));
                String k5 = BigKeyParser.decodeText("");
                map.put(k5, cursor.getString(cursor.getColumnIndex(k5)));
                String k6 = BigKeyParser.decodeText("");
                map.put(k6, cursor.getString(cursor.getColumnIndex(k6)));
                String k7 = BigKeyParser.decodeText("");
                map.put(k7, cursor.getString(cursor.getColumnIndex(k7)));
                return map;
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            AppDatabaseManager.closeCursor(cursor);
            AppDatabaseManager.closeDatabase(db);
        }
        return null;
    }

    /**
     * Runs two decoded statements in order with the same packageName argument. If the second
     * throws, the first has already executed and nothing here undoes it.
     */
    public void deleteRecord(Context context, String packageName) throws Exception {
        String sql1 = BigKeyParser.decodeText("");
        String sql2 = BigKeyParser.decodeText("");
        // Both statements share this one-element array, so each must take exactly one bound
        // argument or execSQL rejects it.
        Object[] params = new Object[]{packageName};
        SQLiteDatabase db = null;
        try {
            db = AppDatabaseManager.openDatabase(context);
            db.execSQL(sql1, params);
            db.execSQL(sql2, params);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            AppDatabaseManager.closeDatabase(db);
        }
    }

    /**
     * Executes a decoded statement, binding v1, v2 and v3 to its placeholders in that order.
     */
    public void insertRow(Context context, String v1, String v2, String v3) throws Exception {
        String sql = BigKeyParser.decodeText("");
        SQLiteDatabase db = null;
        Object[] params = new Object[]{v1, v2, v3};
        try {
            db = AppDatabaseManager.openDatabase(context);
            db.execSQL(sql, params);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            AppDatabaseManager.closeDatabase(db);
        }
    }
}
