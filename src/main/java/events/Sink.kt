/*
 * Receives view snapshots through one method, so a lambda can implement it.
 */
package events

import core.ViewSnapshot

fun interface Sink {
    fun onEvent(snapshot: ViewSnapshot)
}
