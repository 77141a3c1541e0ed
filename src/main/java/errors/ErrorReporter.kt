package errors

import bridge.TaskSource
import java.util.concurrent.ExecutionException

object ErrorReporter {
    /** Sends [e] to [result], unwrapped from the ExecutionException that Tasks.await throws. */
    fun report(result: TaskSource<*>, e: Exception) {
        // An ExecutionException with no cause is sent as it is.
        result.error((e as? ExecutionException)?.cause ?: e)
    }
}
