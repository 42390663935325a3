package com.selvirex.sofawars;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Local store of the login: row 1 holds the auth string and the player id. The push service
 * deletes the whole database by its name on "logout!".
 */
public class SQLDb2 {

    private static final String DATABASE_NAME = "SQLDb2";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE = "login";
    private static final String KEY_ROWID = "_id";
    private static final String KEY_AUTH = "auth";
    private static final String KEY_ID = "playerid";

    private final DbHelper helper;
    private SQLiteDatabase db;

    private static class DbHelper extends SQLiteOpenHelper {

        DbHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " (" + KEY_ROWID + " INTEGER PRIMARY KEY, "
                    + KEY_AUTH + " TEXT, " + KEY_ID + " INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE);
            onCreate(db);
        }
    }

    public SQLDb2(Context context) {
        helper = new DbHelper(context);
    }

    public void open() {
        db = helper.getWritableDatabase();
    }

    public void close() {
        helper.close();
    }

    /**
     * Stores the login as row 1, replacing an earlier one, since every reader asks for row 1.
     */
    public void createEntry(String auth, int id) {
        ContentValues values = new ContentValues();
        values.put(KEY_ROWID, 1);
        values.put(KEY_AUTH, auth);
        values.put(KEY_ID, id);
        db.replace(TABLE, null, values);
    }

    public void updateEntry(long row, String auth, int id) {
        ContentValues values = new ContentValues();
        values.put(KEY_AUTH, auth);
        values.put(KEY_ID, id);
        db.update(TABLE, values, KEY_ROWID + "=?", new String[]{String.valueOf(row)});
    }

    /**
     * Throws CursorIndexOutOfBoundsException when the row does not exist; FirstLoad relies on
     * that to send a fresh install to Login.
     */
    public String getAuth(int row) {
        Cursor c = query(row, KEY_AUTH);
        try {
            c.moveToFirst();
            return c.getString(0);
        } finally {
            c.close();
        }
    }

    public int getID(int row) {
        Cursor c = query(row, KEY_ID);
        try {
            c.moveToFirst();
            return c.getInt(0);
        } finally {
            c.close();
        }
    }

    private Cursor query(int row, String column) {
        return db.query(TABLE, new String[]{column}, KEY_ROWID + "=?",
                new String[]{String.valueOf(row)}, null, null, null);
    }

}
