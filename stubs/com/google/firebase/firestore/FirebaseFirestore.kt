// Stand-in for Firebase's FirebaseFirestore, which cannot be had here: one instance, over this library's client.
package com.google.firebase.firestore

import android.content.Context
import client.FirestoreClient
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import firestore.tasks.DispatchTask

/** [b] the context, [c] the database id, [d] the persistence key. */
class FirebaseFirestore(val b: Context, val c: String, val d: String) {
    val k = ClientProvider()

    /** Clears the persisted data. */
    fun a(): Task<Void?> {
        val source = TaskCompletionSource<Void?>()
        DispatchTask(7, this, source).run()
        return source.task
    }

    /** Terminates the client. */
    fun j(): Task<Void?> {
        k.ensureConfigured()
        return k.client!!.terminate()
    }

    /** Waits for pending writes. */
    fun l(): Task<Void?> {
        k.ensureConfigured()
        val client = k.client!!
        client.ensureRunning()
        val source = TaskCompletionSource<Void?>()
        client.asyncQueue.enqueue(DispatchTask(10, client, source))
        return source.task
    }

    inner class ClientProvider {
        var client: FirestoreClient? = null

        fun ensureConfigured() {
            if (client == null) {
                client = FirestoreClient(b, c, d)
            }
        }
    }
}
