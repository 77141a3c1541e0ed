/*
 * Maps each FirebaseFirestore instance to the app and database handle it was built for.
 * getFirestore, holding that map's lock, returns the instance for an equal handle, or builds and
 * records a new one.
 */
package plugin

import app.AppInstance
import bridge.Cache
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.firestore.FirebaseFirestore
import firestore.tasks.DispatchTask

class FirestoreRegistry {
    /** Removes the plugin's event listeners. */
    fun cleanUp() = DispatchTask(17, Cache(), TaskCompletionSource<Void?>()).run()

    companion object {
        /** Each instance, with the handle of its app and database. */
        val instances = HashMap<FirebaseFirestore, FirestoreHandle>()

        fun getFirestore(handle: FirestoreHandle): FirebaseFirestore = synchronized(instances) {
            instances.entries.firstOrNull { it.value == handle }?.key ?: run {
                // Throws IllegalStateException when no app is registered under the handle's name.
                val app = AppInstance.getInstance(handle.appName)
                FirebaseFirestore(app.context, handle.databaseId, app.name).also { instances[it] = handle }
            }
        }
    }
}
