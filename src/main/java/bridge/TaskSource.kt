package bridge

/** Where the outcome of a call goes, handed in by the caller. */
interface TaskSource<T> {
    fun success(result: T)

    /**
     * ErrorReporter passes the cause of an ExecutionException here, not the wrapper.
     */
    fun error(error: Throwable)
}
