package local

/** Replaces the current user's configured indexes with [configs]; DispatchTask runs it as tag 1. */
class IndexConfig(private val localStore: SqlitePersistenceHolder, private val configs: List<*>, val tag: Int) :
    Runnable {
    override fun run() {
        // Clears in place, so the list in indexesByUser for this user changes too.
        localStore.indexes.clear()
        localStore.indexes.addAll(configs)
    }
}
