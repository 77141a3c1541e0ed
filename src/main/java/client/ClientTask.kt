package client

/** Tag 1 enables the network of the client's remote store, tag 2 disables it. */
class ClientTask(private val client: FirestoreClient, private val tag: Int) : Runnable {
    override fun run() {
        val remoteStore = client.syncEngine.remoteStore
        // Any tag other than 1 disables the network, not only 2.
        if (tag == 1) remoteStore.enableNetwork() else remoteStore.disableNetwork()
    }
}
