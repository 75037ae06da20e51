/*
 * Keeps one navigation record, a route string and a progress state string, in a single-row SQLite
 * table for NavigationStorage. start writes both columns and replaces any earlier record, while
 * update changes only the state and needs that row to exist, so start must run first. route and
 * state return null until then.
 */
package id.garrilor.omox

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class NavigationDatabase(context: Context) : SQLiteOpenHelper(context, "navigation.db", null, 1),
        NavigationStorage {
    override fun onCreate(db: SQLiteDatabase) {
        // CHECK(id=1) allows at most one row, the one every query and update addresses.
        db.execSQL("CREATE TABLE navigation (id INTEGER PRIMARY KEY CHECK(id=1), route TEXT NOT NULL, state TEXT NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    override fun route() = readableDatabase.rawQuery("SELECT route FROM navigation WHERE id=1", null).use {
        if (it.moveToFirst()) it.getString(0) else null
    }

    override fun state() = readableDatabase.rawQuery("SELECT state FROM navigation WHERE id=1", null).use {
        if (it.moveToFirst()) it.getString(0) else null
    }

    override fun start(route: String, state: String) {
        val values = ContentValues().apply {
            put("id", 1)
            put("route", route)
            put("state", state)
        }
        // CONFLICT_REPLACE overwrites the existing row, so a new route discards the old state; a
        // -1 result means the insert failed and is thrown.
        if (writableDatabase.insertWithOnConflict("navigation", null, values, SQLiteDatabase.CONFLICT_REPLACE) == -1L) {
            throw IllegalStateException("Rute navigasi belum tersimpan.")
        }
    }

    override fun update(state: String) {
        val values = ContentValues().apply { put("state", state) }
        // Zero changed rows means start never ran, so check throws.
        check(writableDatabase.update("navigation", values, "id=1", null) == 1) { "Kemajuan navigasi belum tersimpan." }
    }
}
