package concurrent

import concurrency.ResultFuture

/** Sets a ResultFuture's value and completes it. */
object FutureState {
    /** Stands for a null result. */
    val NULL_VALUE = Any()
    val ATOMIC_HELPER = AtomicHelper

    fun complete(future: ResultFuture) {
        // Unwraps NULL_VALUE to null, since a null in [value] means nothing was set yet.
        future.complete(future.value.get().takeUnless { it === NULL_VALUE })
    }

    object AtomicHelper {
        fun casValue(future: ResultFuture, expect: Any?, update: Any?) = future.value.compareAndSet(expect, update)
    }
}
