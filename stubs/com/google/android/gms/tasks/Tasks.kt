// Stand-in for Google Play services' Tasks, which cannot be had here.
package com.google.android.gms.tasks

/**
 * No main-thread check, unlike Play services.
 */
object Tasks {
    /** Blocks until [task] is done; a failure is thrown as an ExecutionException whose cause it is. */
    fun <T> await(task: Task<T>): T = task.future.get()
}
