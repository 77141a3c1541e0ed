package local

import model.DocumentKey

class LocalDocuments(private val localStore: SqlitePersistenceHolder) {
    /** Each key with the value of the current user's latest pending write to it, or null. */
    fun documentsFor(keys: Set<DocumentKey>): Map<DocumentKey, Any?> {
        val mutations = localStore.mutationQueue.batches.flatMap { it.mutations }
        // Later batches and mutations win: b old then b new gives b to new.
        return keys.associateWith { key -> mutations.lastOrNull { it.key == key }?.value }
    }
}
