// Stand-in for Firebase's FirebaseFirestore, which cannot be had here: one instance, over this library's client.
package com.google.firebase.firestore

import android.content.Context
import client.FirestoreClient
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import firestore.tasks.DispatchTask

/**
 * This stub's constructor takes only a context and two strings, unlike Firebase's, which also
 * takes a DatabaseId and providers.
 */
class FirebaseFirestore(val context: Context, val databaseId: String, val persistenceKey: String) {
    val clientProvider = ClientProvider()

    fun clearPersistence(): Task<Void?> {
        val source = TaskCompletionSource<Void?>()
        DispatchTask(7, this, source).run()
        return source.task
    }

    fun terminate(): Task<Void?> {
        clientProvider.ensureConfigured()
        return clientProvider.client!!.terminate()
    }

    fun waitForPendingWrites(): Task<Void?> {
        clientProvider.ensureConfigured()
        val client = clientProvider.client!!
        client.ensureRunning()
        val source = TaskCompletionSource<Void?>()
        client.asyncQueue.enqueue(DispatchTask(10, client, source))
        return source.task
    }

    inner class ClientProvider {
        var client: FirestoreClient? = null

        fun ensureConfigured() {
            if (client == null) {
                client = FirestoreClient(context, databaseId, persistenceKey)
            }
        }
    }
}
