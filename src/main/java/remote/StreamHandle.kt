package remote

import core.ErrorCode
import transport.CloseFrame

/** One stream to the backend; with no backend here, it only keeps its state. */
class StreamHandle {
    var state = StreamState.Initial
        private set

    fun start() {
        state = StreamState.Open
    }

    fun isStarted() = state == StreamState.Open

    fun close(finalState: StreamState, status: CloseFrame) {
        // The close status is not kept; only the final state is.
        state = finalState
    }

    fun stop() {
        // Stopping a stream that is not open does nothing, so stop can repeat.
        if (isStarted()) {
            close(StreamState.Initial, CloseFrame(ErrorCode.OK, null))
        }
    }
}
