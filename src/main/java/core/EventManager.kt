/*
 * Keeps the snapshot listeners that SyncEngine.applyChanges notifies, in a hash set.
 */
package core

import client.ListenerHandle

class EventManager {
    val listeners = HashSet<ListenerHandle>()
}
