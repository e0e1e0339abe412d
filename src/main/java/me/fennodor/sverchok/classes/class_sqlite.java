/*
 * Creates the schema and seed rows the first time the database file is opened. Callers get a
 * writable connection through openDataBase and then read and write the tables directly.
 */
package me.fennodor.sverchok.classes;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's local database: points loaded from the server (id_server is unique, so a point that
 * comes again replaces its row), the names of the point types, the thank counters (rows 1, 2 and 3
 * for GAI, evacuation and camera; status 0 means unread) and the server's messages.
 */
public class class_sqlite extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "sverchok.db";
    private static final int DATABASE_VERSION = 1;

    public class_sqlite(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public SQLiteDatabase openDataBase() {
        return getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The unique constraint on id_server is what turns a repeated server point into a conflict
        // on that row rather than into a second row.
        db.execSQL("create table points (_id integer primary key autoincrement, id_server integer unique, country integer, "
                + "type integer, long real, lat real, direction real, dir_type integer, speed real, opis text, date text)");
        db.execSQL("create table type (_id integer primary key, name text)");
        // The seeded ids 1 to 4 are fixed, so any code that looks up a type by its number depends
        // on these values.
        db.execSQL("insert into type (_id, name) values (1, 'GAI'), (2, 'Evacuation'), (3, 'Camera'), (4, 'User camera')");
        db.execSQL("create table thankyou (_id integer primary key, count integer, status integer)");
        // All three counters start at count 0 and status 1, so on a new install nothing counts as
        // unread.
        db.execSQL("insert into thankyou (_id, count, status) values (1, 0, 1), (2, 0, 1), (3, 0, 1)");
        db.execSQL("create table notifications (_id integer primary key autoincrement, id_server integer unique, title text, "
                + "text text, status integer, date text)");
    }

    /**
     * Runs only when DATABASE_VERSION rises above the version stored in the file. With an empty
     * body, such a rise would change no table.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
