package network

import java.util.ArrayList

/** Hands each batch of events to its [listener]. */
class EventDispatcher(val listener: Listener) {
    fun interface Listener {
        /**
         * The whole batch arrives in one call, as one list.
         */
        fun onEvents(events: ArrayList<*>)
    }
}
