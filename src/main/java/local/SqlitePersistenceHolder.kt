/*
 * Keeps a mutation queue and an index list for each user, with mutationQueue and indexes pointing
 * at the current user's; handleUserChange changes only the user, not those two.
 */
package local

import auth.User

/** The local store, over one instance's database. */
class SqlitePersistenceHolder(
    val persistence: SqlitePersistence,
    val bundleCache: BundleCache = BundleCache(1, persistence)
) {
    var user = User(null)
        private set
    val mutationQueues = HashMap<User, MutationQueue>()
    val indexesByUser = HashMap<User, MutableList<Any?>>()
    lateinit var mutationQueue: MutationQueue
    lateinit var indexes: MutableList<Any?>
    val localDocuments = LocalDocuments(this)

    init {
        // Fills both lateinit fields for the signed-out user before anything can read them.
        persistence.runTransaction("Start IndexManager", LocalStoreStartTask(this, 0))
        persistence.runTransaction("Start MutationQueue", LocalStoreStartTask(this, 1))
    }

    fun handleUserChange(user: User) {
        this.user = user
    }
}
