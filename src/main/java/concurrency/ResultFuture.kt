package concurrency

import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicReference

/** A future completed once through concurrent.FutureState; [value] holds what it was set to. */
class ResultFuture : CompletableFuture<Any?>() {
    /**
     * Null means unset, so a null result is stored as FutureState.NULL_VALUE.
     */
    val value = AtomicReference<Any?>()
}
