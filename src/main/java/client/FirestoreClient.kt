/*
 * Wires one client at construction, in declaration order: an ordered work queue, a SQLite-backed
 * local store, a listener set, and a sync engine over a new remote store, whose network init then
 * enables. terminate sets the flag before it queues the database close, so ensureRunning throws at
 * once.
 */
package client

import android.content.Context
import com.google.android.gms.tasks.Task
import core.EventManager
import core.SyncEngine
import local.SqlitePersistence
import local.SqlitePersistenceHolder
import remote.RemoteStore

class FirestoreClient(context: Context, databaseId: String, persistenceKey: String) {
    val asyncQueue = AsyncQueue()
    val localStore = SqlitePersistenceHolder(SqlitePersistence(context, databaseId, persistenceKey))
    val eventManager = EventManager()
    val syncEngine = SyncEngine(localStore, RemoteStore(), eventManager)

    @Volatile
    private var terminated = false

    init {
        syncEngine.remoteStore.enableNetwork()
    }

    fun ensureRunning() = check(!terminated) { "The client has already been terminated" }

    fun terminate(): Task<Void?> {
        terminated = true
        return asyncQueue.enqueue { localStore.persistence.close() }
    }
}
