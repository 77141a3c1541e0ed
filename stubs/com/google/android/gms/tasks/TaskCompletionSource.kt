// Stand-in for Google Play services' TaskCompletionSource, which cannot be had here: completes its task.
package com.google.android.gms.tasks

class TaskCompletionSource<T> {
    val task = Task<T>()

    /**
     * A second result is ignored here, unlike Play services, which throws.
     */
    fun setResult(result: T) {
        task.future.complete(result)
    }

    fun setException(e: Exception) {
        task.future.completeExceptionally(e)
    }
}
