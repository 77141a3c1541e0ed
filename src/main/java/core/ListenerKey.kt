package core

/** A snapshot listener, as the event manager removes it. */
interface ListenerKey
