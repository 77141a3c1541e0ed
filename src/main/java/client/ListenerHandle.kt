package client

import core.FirestoreException
import core.ListenerKey
import core.ViewSnapshot

/** A snapshot listener: told (null, null) when added, then each new snapshot. */
fun interface ListenerHandle : ListenerKey {
    /**
     * Both arguments are null on the first call, which only marks registration.
     */
    fun onChanged(value: ViewSnapshot?, error: FirestoreException?)
}
