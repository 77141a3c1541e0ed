package transport

import core.ErrorCode

/** How a stream ended. */
data class CloseFrame(val code: ErrorCode, val description: String?) {
    /**
     * Only OK counts; CANCELLED and UNKNOWN are not ok.
     */
    fun isOk() = code == ErrorCode.OK
}
