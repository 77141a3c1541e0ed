package firestore.tasks

/** A sink for values that hands them on to [inner]. */
interface Relay {
    /**
     * Nullable; a relay with no inner has nowhere further to hand values.
     */
    val inner: Relay?

    fun deliver(value: Any)
}
