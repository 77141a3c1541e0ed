/*
 * Opens one SQLite database for each persistence key and database id, and creates the bundles
 * table on first open. runTransaction commits only if its action returns, and clearPersistence
 * deletes that same database file.
 */
package local

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import core.ErrorCode
import core.FirestoreException

class SqlitePersistence(context: Context, databaseId: String, persistenceKey: String) :
    SQLiteOpenHelper(context, databaseName(databaseId, persistenceKey), null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE bundles (bundle_id TEXT PRIMARY KEY, schema_version INTEGER, create_time_seconds INTEGER, "
                    + "create_time_nanos INTEGER, total_documents INTEGER, total_bytes INTEGER)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /**
     * Binds each vararg, in order, to a ? placeholder in the statement.
     */
    fun execute(sql: String, vararg args: Any?) = writableDatabase.execSQL(sql, arrayOf(*args))

    /** Runs [action], named [name], in one transaction. */
    fun runTransaction(name: String, action: Runnable) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            action.run()
            // Reached only when the action returns; an exception skips it, so endTransaction rolls
            // the work back.
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    companion object {
        /**
         * Key client and id db give firestore.client.db.
         */
        private fun databaseName(databaseId: String, persistenceKey: String) = "firestore.$persistenceKey.$databaseId"

        fun clearPersistence(context: Context, databaseId: String, persistenceKey: String) {
            val name = databaseName(databaseId, persistenceKey)
            // A missing file counts as cleared; only a failed delete of an existing file throws.
            if (context.getDatabasePath(name).exists() && !context.deleteDatabase(name)) {
                throw FirestoreException("Failed to clear persistence.", ErrorCode.UNKNOWN)
            }
        }
    }
}
