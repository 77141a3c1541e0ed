package remote

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager

/** Tells [listener], on each connectivity broadcast, whether the network is available. */
class ConnectivityReceiver(private val listener: (Boolean) -> Unit) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network counts as disconnected; the broadcast's own extras are not read.
        listener(manager.activeNetworkInfo?.isConnected == true)
    }
}
