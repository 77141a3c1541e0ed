/*
 * Holds one registration wrapping the Sink that receives snapshot events.
 */
package core

import events.Sink

class ListenerRegistry(val registration: Registration) {
    class Registration(val sink: Sink)
}
