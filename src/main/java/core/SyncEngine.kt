package core

import com.google.android.gms.tasks.TaskCompletionSource
import local.SqlitePersistenceHolder
import model.DocumentKey
import remote.RemoteStore

class SyncEngine(
    val localStore: SqlitePersistenceHolder,
    val remoteStore: RemoteStore,
    private val eventManager: EventManager
) {
    /**
     * Copied from the store at construction; handleUserChange on the store does not change it.
     */
    var currentUser = localStore.user

    /** The sources waiting for each batch id to be acknowledged. */
    val pendingWriteTasks = HashMap<Int, MutableList<TaskCompletionSource<Void?>>>()

    /** Tells every listener of [documents], as from the cache when there is no [remoteEvent]. */
    fun applyChanges(documents: Map<DocumentKey, Any?>, remoteEvent: Any?) {
        val snapshot = ViewSnapshot(documents, remoteEvent == null)
        // Order among listeners follows the HashSet, not registration order.
        for (listener in eventManager.listeners) {
            listener.onChanged(snapshot, null)
        }
    }
}
