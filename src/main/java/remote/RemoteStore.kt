/*
 * Tracks whether the network is enabled, and starts or stops the write and watch streams to match.
 */
package remote

class RemoteStore {
    var networkEnabled = false
    val onlineStateTracker = OnlineStateTracker()
    val writeStream = StreamHandle()
    val watchStream = StreamHandle()

    fun enableNetwork() {
        networkEnabled = true
        onlineStateTracker.updateState(1)
        writeStream.start()
        watchStream.start()
    }

    fun disableNetwork() {
        networkEnabled = false
        // Stops both streams first, then records the state as offline (2).
        disableNetworkInternal()
        onlineStateTracker.updateState(2)
    }

    fun disableNetworkInternal() {
        writeStream.stop()
        watchStream.stop()
    }
}
