package network

import android.net.ConnectivityManager
import android.net.Network

/** Tells [listener] whether the default network is available. */
class ConnectivityCallback(private val listener: (Boolean) -> Unit) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) = listener(true)

    /**
     * Each callback reports a plain flag; the Network itself is not passed on.
     */
    override fun onLost(network: Network) = listener(false)
}
