/*
 * Fetches the system ConnectivityManager from the given context once, at construction.
 */
package connectivity

import android.content.Context
import android.net.ConnectivityManager

class ServiceHolder(val context: Context) {
    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
}
