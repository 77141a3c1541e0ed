// Stand-in for Google Play services' Task, which cannot be had here: work's outcome, held by a CompletableFuture.
package com.google.android.gms.tasks

import java.util.concurrent.CompletableFuture

class Task<T> internal constructor() {
    internal val future = CompletableFuture<T>()
}
