/*
 * Keeps trip events as JSON text in one SQLite table, ordered by an autoincrement sequence and
 * keyed by a unique event id. read returns bodies in insertion order, append inserts one event,
 * and deleteTrips removes every event whose tripId is in the given set.
 */
package id.garrilor.omox

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.json.JSONObject

class TripDatabase(context: Context) : SQLiteOpenHelper(
    context,
    "trips.db",
    null,
    1,
), TripEvents {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE events (" +
                "sequence INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "event_id TEXT NOT NULL UNIQUE, " +
                "body TEXT NOT NULL)",
        )
    }

    /**
     * The schema version is 1, and an upgrade leaves the database unchanged.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    override fun read(): List<String> = buildList {
        readableDatabase.rawQuery("SELECT body FROM events ORDER BY sequence", null).use { c ->
            while (c.moveToNext()) add(c.getString(0))
        }
    }

    override fun deleteTrips(ids: Set<String>) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            // Every stored body must parse and contain tripId and id. Otherwise a JSONException
            // aborts the loop and the transaction is rolled back.
            read().map { JSONObject(it) }.filter { it.getString("tripId") in ids }.forEach {
                db.delete("events", "event_id = ?", arrayOf(it.getString("id")))
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    override fun append(event: String) {
        val eventId = JSONObject(event).getString("id")
        // The UNIQUE event_id makes insertOrThrow throw when the same event is appended twice,
        // instead of storing a duplicate.
        writableDatabase.insertOrThrow(
            "events",
            null,
            ContentValues().apply {
                put("event_id", eventId)
                put("body", event)
            },
        )
    }
}
