package futures

import concurrency.ResultFuture
import concurrent.FutureState

/** The pending outcome of a callable, set in [future]. */
class PendingFuture(val future: ResultFuture) {
    fun fail(e: Throwable) {
        // Only the first outcome wins: the CAS fails once any value is set.
        if (FutureState.ATOMIC_HELPER.casValue(future, null, e)) {
            future.completeExceptionally(e)
        }
    }
}
