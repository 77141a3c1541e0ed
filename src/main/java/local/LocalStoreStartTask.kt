package local

/** Tag 0 starts the index manager, tag 1 the mutation queue, for the store's current user. */
class LocalStoreStartTask(private val localStore: SqlitePersistenceHolder, private val tag: Int) : Runnable {
    override fun run() {
        with(localStore) {
            if (tag == 0) {
                // getOrPut keeps one list per user, so switching back restores that user's
                // indexes.
                indexes = indexesByUser.getOrPut(user) { ArrayList() }
            } else {
                mutationQueue = mutationQueues.getOrPut(user) { MutationQueue() }
            }
        }
    }
}
