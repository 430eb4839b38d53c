/*
 * Opens the SDK's SQLite file at schema version 1 and hands out IdDao objects that read and write
 * a single user-id row. Each dao takes its own reference on the writable database and releases it
 * in close, so callers close daos, for example with use.
 */
package io.belriza.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.Closeable

/**
 * The SDK's SQLite database. It holds one user id.
 */
class DatabaseInterface(context: Context) : SQLiteOpenHelper(context, "belriza.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        // The CHECK on slot allows only slot 1, so the table holds at most one row.
        db.execSQL("CREATE TABLE user_id (slot INTEGER PRIMARY KEY CHECK (slot = 1), id TEXT NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    /** Each dao holds a reference to the database until it is closed. */
    fun idDao(): IdDao {
        val db = writableDatabase
        // Matched by releaseReference in IdDao.close.
        db.acquireReference()
        return IdDao(db)
    }

    class IdDao(private val db: SQLiteDatabase) : Closeable {
        fun loadId(): String? {
            return db.rawQuery("SELECT id FROM user_id WHERE slot = ?", arrayOf("1")).use {
                // An empty table has no first row and gives null.
                if (it.moveToFirst()) it.getString(0) else null
            }
        }

        fun storeId(id: String) {
            // INSERT OR REPLACE on the primary key overwrites the one row, so storing twice keeps
            // only the second id.
            db.execSQL("INSERT OR REPLACE INTO user_id (slot, id) VALUES (?, ?)", arrayOf<Any>(1, id))
        }

        override fun close() {
            db.releaseReference()
        }
    }
}
