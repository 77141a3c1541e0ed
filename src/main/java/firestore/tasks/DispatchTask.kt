/*
 * Bundles many small deferred jobs into one Runnable, where an integer tag picks the job and the
 * untyped target and argument fields are cast to the types that job expects. run() is a single
 * switch, so whoever builds a task must pair each tag with objects of the matching runtime types;
 * otherwise a cast throws ClassCastException on whichever thread runs it. Many branches finish by
 * completing a TaskCompletionSource or TaskSource passed as the argument, with either a result or
 * the caught exception, so a caller waiting on that task sees the outcome. Several branches block
 * in Tasks.await, so those tasks have to run on a worker thread rather than the main thread.
 */
package firestore.tasks

import android.app.job.JobParameters
import android.os.Process
import android.os.StrictMode
import android.view.ViewGroup
import app.AppInstance
import assertions.Assertions
import auth.User
import bridge.Cache
import bridge.TaskSource
import bundledata.BundleRecord
import client.ClientTask
import client.FirestoreClient
import client.ListenerHandle
import client.WatchStream
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.firebase.firestore.FirebaseFirestore
import components.Provider
import components.ResultQueue
import concurrency.Priority
import concurrent.FutureState
import connectivity.ServiceHolder
import core.ErrorCode
import core.FirestoreException
import core.ListenerKey
import core.ListenerRegistry
import core.ViewSnapshot
import errors.ErrorReporter
import futures.PendingFuture
import inject.Supplier
import local.IndexConfig
import local.LocalStoreStartTask
import local.SqlitePersistence
import local.SqlitePersistenceHolder
import logging.Logger
import model.DocumentKey
import network.ConnectivityCallback
import network.EventDispatcher
import plugin.FirestoreHandle
import plugin.FirestoreRegistry
import remote.ConnectivityReceiver
import remote.StreamHeaders
import remote.StreamState
import transition.Transition
import transport.CloseFrame
import transport.HeaderEntry
import transport.HeadersFrame
import java.util.ArrayList
import java.util.Arrays
import java.util.Collections
import java.util.HashMap
import java.util.HashSet
import java.util.Locale
import java.util.concurrent.Callable

/**
 * tag is fixed at construction, so an instance runs the same branch every time it is run; target
 * and argument are kept as Any and only cast inside run().
 */
class DispatchTask(
    val tag: Int,
    val target: Any,
    val argument: Any
) : Runnable {
    /**
     * Tags 0 to 28 each have a branch; any other value falls into the final else, which casts
     * target to ServiceHolder like tag 28 does.
     */
    override fun run() {
        when (tag) {
            // The argument goes to the target's inner object, not to the target itself, so the
            // target must wrap a second Relay.
            0 -> ((target as Relay).inner as Relay).deliver(argument)
            // The argument must be an ArrayList; its elements are handed to the listener without
            // any check of their type.
            1 -> (target as EventDispatcher).listener.onEvents(argument as ArrayList<*>)
            2 -> provideOnce(
                target as Provider,
                argument as Supplier
            )
            3 -> enqueueProvider(
                target as ResultQueue,
                argument as Supplier
            )
            4 -> runWithPriority(
                target as Priority,
                argument as Runnable
            )
            5 -> completeFuture(
                target as Callable<*>,
                argument as PendingFuture
            )
            // Passing false to jobFinished tells the scheduler the job does not need to be
            // rescheduled.
            6 -> (target as JobInfoSchedulerService).jobFinished(argument as JobParameters, false)

            7 -> clearPersistence(
                target as FirebaseFirestore,
                argument as TaskCompletionSource<Void?>
            )

            // The snapshot goes straight to the registration's sink on the current thread, with no
            // copy and no filtering.
            8 -> (target as ListenerRegistry).registration.sink.onEvent(argument as ViewSnapshot)
            9 -> endTransition(
                target as ViewGroup,
                argument as Transition
            )

            10 -> awaitPendingWrites(
                target as FirestoreClient,
                argument as TaskCompletionSource<Void?>
            )

            // The argument stays untyped here and is cast to User inside handleCredentialChange,
            // after the sync engine check.
            11 -> handleCredentialChange(target as FirestoreClient, argument)
            12 -> configureIndexes(
                target as FirestoreClient,
                argument as ArrayList<*>
            )

            13 -> removeListener(
                target as FirestoreClient,
                argument as ListenerKey
            )

            14 -> addListener(
                target as FirestoreClient,
                argument as ListenerHandle
            )

            15 -> saveBundle(
                target as SqlitePersistenceHolder,
                argument as BundleRecord
            )

            16 -> setStreamToken(
                target as SqlitePersistenceHolder,
                argument as com.google.protobuf.ByteString
            )

            17 -> disposeCache(
                target as Cache,
                argument as TaskCompletionSource<Void?>
            )

            18 -> releaseApp(
                target as String,
                argument as TaskCompletionSource<Void?>
            )

            19 -> {
                val handle = target as FirestoreHandle
                val result = argument as TaskSource<Void?>
                try {
                    // The thread blocks until clearing finishes; an interrupt or a failed task
                    // thrown by Tasks.await is caught below and reported through ErrorReporter
                    // instead of escaping run().
                    Tasks.await(FirestoreRegistry.getFirestore(handle).clearPersistence())
                    result.success(null)
                } catch (e: java.lang.Exception) {
                    ErrorReporter.report(result, e)
                }
            }

            20 -> {
                val handle = target as FirestoreHandle
                val result = argument as TaskSource<Void?>
                try {
                    val clientProvider = FirestoreRegistry.getFirestore(handle).clientProvider
                    // Holding the provider's lock makes configure, start and enqueue one step for
                    // any other code that locks the same provider. The await runs after the lock
                    // is released, so waiting does not hold up those threads.
                    val task = synchronized(clientProvider) {
                        clientProvider.ensureConfigured()
                        val client = clientProvider.client as FirestoreClient
                        client.ensureRunning()
                        // This branch differs from tag 23 only in the second ClientTask argument;
                        // the rest of the sequence is identical.
                        val clientTask = ClientTask(client, 2)
                        client.asyncQueue.enqueue(clientTask)
                    }
                    // task is the value the synchronized block returns, which is whatever enqueue
                    // returned.
                    Tasks.await(task)
                    result.success(null)
                } catch (e: java.lang.Exception) {
                    ErrorReporter.report(result, e)
                }
            }

            21 -> setLoggingEnabled(
                target as Boolean,
                argument as TaskSource<Void?>
            )

            22 -> terminateAllClients()
            23 -> {
                val handle = target as FirestoreHandle
                val result = argument as TaskSource<Void?>
                try {
                    val clientProvider = FirestoreRegistry.getFirestore(handle).clientProvider
                    val task = synchronized(clientProvider) {
                        clientProvider.ensureConfigured()
                        val client = clientProvider.client as FirestoreClient
                        client.ensureRunning()
                        val clientTask = ClientTask(client, 1)
                        client.asyncQueue.enqueue(clientTask)
                    }
                    Tasks.await(task)
                    result.success(null)
                } catch (e: java.lang.Exception) {
                    ErrorReporter.report(result, e)
                }
            }

            24 -> {
                val handle = target as FirestoreHandle
                val result = argument as TaskSource<Void?>
                try {
                    // Same blocking pattern as tag 19: success is reported only after every
                    // pending write the instance tracks has been resolved.
                    Tasks.await(FirestoreRegistry.getFirestore(handle).waitForPendingWrites())
                    result.success(null)
                } catch (e: java.lang.Exception) {
                    ErrorReporter.report(result, e)
                }
            }

            25 -> terminateClient()
            26 -> logHeaders(
                target as WatchStream,
                argument
            )

            27 -> handleClose(
                target as WatchStream,
                argument as CloseFrame
            )

            // Tag 28 and the else branch stop connectivity monitoring in two different ways: one
            // removes a network callback from ConnectivityManager, the other removes a broadcast
            // receiver from the context.
            28 -> (target as ServiceHolder).connectivityManager.unregisterNetworkCallback(argument as ConnectivityCallback)

            else -> (target as ServiceHolder).context.unregisterReceiver(argument as ConnectivityReceiver)
        }
    }

    /**
     * Unlike the companion helpers, this reads target and argument directly. It terminates every
     * registered instance in turn, then cleans up the registry.
     */
    private fun terminateAllClients() {
        val registry = target as FirestoreRegistry
        val result = argument as TaskCompletionSource<Void?>
        try {
            val instances = FirestoreRegistry.instances
            synchronized(instances) {
                // iterate over a copy, entries are removed inside the loop
                for (entry in ArrayList(instances.entries)) {
                    val firestore = entry.key
                    // terminate() is awaited while the instances lock is held, so other threads
                    // that lock the map wait until every instance has stopped. If one terminate
                    // fails, the remaining instances are skipped and the exception goes to
                    // setException.
                    Tasks.await(firestore.terminate())
                    // Taking the same monitor again from the same thread does not block, because
                    // Java monitors are reentrant.
                    synchronized(FirestoreRegistry.instances) {
                        if (FirestoreRegistry.instances[firestore] != null) {
                            FirestoreRegistry.instances.remove(firestore)
                        }
                    }
                }
            }
            // cleanUp runs only after every instance has terminated without an exception.
            registry.cleanUp()
            result.setResult(null)
        } catch (e: java.lang.Exception) {
            result.setException(e)
        }
    }

    /** Terminates a FirebaseFirestore instance.  */
    private fun terminateClient() {
        // Unlike terminateAllClients, the await happens before the lock is taken, so the map is
        // locked only for the removal.
        val handle = target as FirestoreHandle
        val result = argument as TaskSource<Void?>
        try {
            val firestore = FirestoreRegistry.getFirestore(handle)
            Tasks.await(firestore.terminate())
            synchronized(FirestoreRegistry.instances) {
                if (FirestoreRegistry.instances[firestore] != null) {
                    FirestoreRegistry.instances.remove(firestore)
                }
            }
            result.success(null)
        } catch (e: java.lang.Exception) {
            ErrorReporter.report(result, e)
        }
    }

    /**
     * The helpers take everything as parameters and never read the task's fields.
     */
    companion object {
        private fun provideOnce(
            provider: Provider,
            value: Supplier
        ) {
            // Once a value has been provided, delegate no longer equals UNSET, so a second call
            // throws IllegalStateException before it touches handler.
            check(provider.delegate === Provider.UNSET) { "provide() can be called only once." }
            // The handler is taken out and the delegate installed under the provider's lock. The
            // callback runs after the lock is released, so onProvided does not run while the
            // provider is locked.
            val handler = synchronized(provider) {
                provider.handler.also {
                    provider.handler = null
                    provider.delegate = value
                }
            }
            handler.onProvided(value)
        }

        private fun enqueueProvider(
            queue: ResultQueue,
            value: Supplier
        ) {
            // While values is null, the supplier is stored unevaluated in pending. After values
            // exists, get() is called at once and runs while the queue's lock is held.
            synchronized(queue) {
                if (queue.values == null) {
                    queue.pending.add(value)
                } else {
                    queue.values.add(value.get())
                }
            }
        }

        private fun runWithPriority(
            priority: Priority,
            runnable: Runnable
        ) {
            // This changes the priority of the current thread, and the change stays in effect
            // after the runnable returns.
            Process.setThreadPriority(priority.threadPriority)
            val policy = priority.threadPolicy
            if (policy != null) {
                // A null policy leaves the thread's current StrictMode policy as it is.
                StrictMode.setThreadPolicy(policy)
            }
            runnable.run()
        }

        private fun completeFuture(
            callable: Callable<*>,
            pending: PendingFuture
        ) {
            try {
                // An exception thrown by call() skips the store and goes to pending.fail instead.
                var value = callable.call()
                val future = pending.future
                // a null result is stored as the sentinel value
                value = value ?: FutureState.NULL_VALUE
                // The compare-and-set works only while no value is stored yet. If something else
                // completed the future first, this result is dropped and complete() is not called
                // again.
                if (FutureState.ATOMIC_HELPER.casValue(future, null, value)) {
                    FutureState.complete(future)
                }
            } catch (e: java.lang.Exception) {
                pending.fail(e)
            }
        }

        private fun clearPersistence(
            firestore: FirebaseFirestore,
            result: TaskCompletionSource<Void?>
        ) {
            try {
                // Only FirestoreException is passed to the task; any other exception propagates
                // out of run().
                SqlitePersistence.clearPersistence(firestore.context, firestore.databaseId, firestore.persistenceKey)
                result.setResult(null)
            } catch (e: FirestoreException) {
                result.setException(e)
            }
        }

        private fun endTransition(
            container: ViewGroup,
            transition: Transition
        ) {
            container.endViewTransition(null)
            throw NullPointerException()
        }

        private fun awaitPendingWrites(
            client: FirestoreClient,
            result: TaskCompletionSource<Void?>
        ) {
            val syncEngine = client.syncEngine
            // The warning is only logged; the task is still registered below and completes once
            // the batch is acknowledged.
            if (!syncEngine.remoteStore.networkEnabled) {
                Logger.log(
                    1,
                    "H",
                    "The network is disabled. The task returned by 'awaitPendingWrites()' will not complete until the network is enabled."
                )
            }
            // For example, if batch 7 is the highest unacknowledged batch, the result is parked
            // under key 7 and completes only when batch 7 is resolved.
            val batchId = syncEngine.localStore.mutationQueue.highestUnacknowledgedBatchId()
            // -1 means there is nothing left to wait for
            if (batchId == -1) {
                result.setResult(null)
            } else {
                // All waiters on the same batch share one list, which is created by the first
                // waiter. A second call for batch 7 appends to the existing list.
                val pendingWriteTasks = syncEngine.pendingWriteTasks
                if (!pendingWriteTasks.containsKey(batchId)) {
                    pendingWriteTasks.put(batchId, ArrayList<TaskCompletionSource<Void?>>())
                }
                (pendingWriteTasks.get(batchId) as MutableList<TaskCompletionSource<Void?>>).add(result)
            }
        }

        private fun handleCredentialChange(
            client: FirestoreClient,
            argument: Any
        ) {
            // The check runs before any cast or use, so the failure message names the missing sync
            // engine instead of producing a null dereference later.
            Assertions.verify("SyncEngine not yet initialized", client.syncEngine != null)
            val user = argument as User
            Logger.log(1, "FirestoreClient", "Credential changed. Current user: %s", user.uid)
            val syncEngine = client.syncEngine
            // When the user is the same, the local reset below is skipped, but the streams are
            // still restarted if the network is on.
            val unchanged = syncEngine.currentUser.equals(user)
            syncEngine.currentUser = user
            if (!unchanged) {
                val pendingWriteTasks = syncEngine.pendingWriteTasks
                val iterator = pendingWriteTasks.entries.iterator()
                while (iterator.hasNext()) {
                    // Every waiting task for every batch fails with CANCELLED, because the writes
                    // they were tracking belonged to the previous user.
                    for (source in iterator.next().value) {
                        source.setException(
                            FirestoreException(
                                "'waitForPendingWrites' task is cancelled due to User change.",
                                ErrorCode.CANCELLED
                            )
                        )
                    }
                }
                pendingWriteTasks.clear()
                val localStore = syncEngine.localStore
                // The old user's batches are captured before handleUserChange switches the queue,
                // so their keys are still available afterwards.
                val oldBatches = localStore.mutationQueue.allMutationBatches()
                localStore.handleUserChange(user)
                val persistence = localStore.persistence
                // Each start task runs in its own transaction, and the index manager starts before
                // the mutation queue.
                persistence.runTransaction("Start IndexManager", LocalStoreStartTask(localStore, 0))
                persistence.runTransaction("Start MutationQueue", LocalStoreStartTask(localStore, 1))
                val newBatches = localStore.mutationQueue.allMutationBatches()
                // collect the keys touched by the batches of both the old and the new user
                var changedKeys = DocumentKey.EMPTY_KEY_SET
                for (batches in Arrays.asList(oldBatches, newBatches)) {
                    for (batch in batches) {
                        for (mutation in batch.mutations) {
                            // insert returns a new set rather than changing the old one, which is
                            // why the result is reassigned. A key touched by both users ends up in
                            // the set once.
                            changedKeys = changedKeys.insert(mutation.key)
                        }
                    }
                }
                // The local documents for every affected key are recomputed and pushed through the
                // sync engine, so views drop the old user's pending writes and show the new
                // user's.
                syncEngine.applyChanges(localStore.localDocuments.documentsFor(changedKeys), null)
            }
            val remoteStore = syncEngine.remoteStore
            // Streams restart for every credential change, even when the user is unchanged.
            if (remoteStore.networkEnabled) {
                Logger.log(1, "RemoteStore", "Restarting streams for new credential.")
                // The flag is cleared first, then the network is disabled, the online state is
                // updated, and both streams are stopped. enableNetwork then reopens them with the
                // new credential.
                remoteStore.networkEnabled = false
                remoteStore.disableNetworkInternal()
                remoteStore.onlineStateTracker.updateState(1)
                remoteStore.writeStream.stop()
                remoteStore.watchStream.stop()
                remoteStore.enableNetwork()
            }
        }

        private fun configureIndexes(
            client: FirestoreClient,
            configs: ArrayList<*>
        ) {
            val localStore = client.localStore
            // The configs are applied through IndexConfig inside one named transaction, so they
            // are applied together against the local store.
            val task = IndexConfig(localStore, configs, 1)
            localStore.persistence.runTransaction("Configure indexes", task)
        }

        /**
         * This removes the key from the event manager's listener set; a key that is not present
         * leaves the set unchanged.
         */
        private fun removeListener(
            client: FirestoreClient,
            key: ListenerKey
        ) {
            (client.eventManager.listeners as HashSet<Any?>).remove(key)
        }

        /**
         * The handle is added first and then notified at once with two nulls, so it gets a call
         * before any real change arrives.
         */
        private fun addListener(
            client: FirestoreClient,
            handle: ListenerHandle
        ) {
            val listeners = client.eventManager.listeners
            listeners.add(handle)
            handle.onChanged(null, null)
        }

        private fun saveBundle(
            localStore: SqlitePersistenceHolder,
            bundle: BundleRecord
        ) {
            val bundleCache = localStore.bundleCache
            // Both paths key bundles by id: the map put replaces an earlier entry, and INSERT OR
            // REPLACE replaces the row with the same bundle_id.
            when (bundleCache.kind) {
                2 -> {
                    // kept in memory
                    val map = bundleCache.backing as HashMap<Any?, Any?>
                    map.put(bundle.bundleId, bundle)
                }

                else -> {
                    // The create time is stored as two columns, seconds and nanos, taken from the
                    // bundle's timestamp.
                    val createTime = bundle.createTime.timestamp
                    (bundleCache.backing as SqlitePersistence).execute(
                        "INSERT OR REPLACE INTO bundles (bundle_id, schema_version, "
                                + "create_time_seconds, create_time_nanos, total_documents, total_bytes) "
                                + "VALUES (?, ?, ?, ?, ?, ?)",
                        bundle.bundleId,
                        bundle.schemaVersion,
                        createTime.seconds,
                        createTime.nanos,
                        bundle.totalDocuments,
                        bundle.totalBytes
                    )
                }
            }
        }

        private fun setStreamToken(
            localStore: SqlitePersistenceHolder,
            token: com.google.protobuf.ByteString
        ) {
            // The token is passed as is to the mutation queue, which handles how it is stored.
            localStore.mutationQueue.setLastStreamToken(token)
        }

        private fun disposeCache(
            cache: Cache,
            result: TaskCompletionSource<Void?>
        ) {
            try {
                // The registrations are cleared only if dispose() returns normally; otherwise both
                // steps are skipped and the exception completes the task.
                cache.dispose()
                Cache.registrations.clear()
                result.setResult(null)
            } catch (e: java.lang.Exception) {
                result.setException(e)
            }
        }

        private fun releaseApp(
            name: String,
            result: TaskCompletionSource<Void?>
        ) {
            try {
                // A failure to look up the app goes to the outer catch and fails the task. A
                // release that throws IllegalStateException still ends in success.
                val app = AppInstance.getInstance(name)
                try {
                    app.release()
                } catch (e: IllegalStateException) {
                    // a failed release is ignored
                }
                result.setResult(null)
            } catch (e: java.lang.Exception) {
                result.setException(e)
            }
        }

        private fun setLoggingEnabled(
            enabled: Boolean,
            result: TaskSource<Void?>
        ) {
            try {
                // Enabled maps to level 1 and disabled maps to level 2; nothing else is changed.
                if (enabled) {
                    Logger.level = 1
                } else {
                    Logger.level = 2
                }
                result.success(null)
            } catch (e: java.lang.Exception) {
                ErrorReporter.report(result, e)
            }
        }

        private fun logHeaders(
            observer: WatchStream,
            argument: Any
        ) {
            // When debug logging is off, headers are neither decoded nor looked up.
            if (Logger.isDebugEnabled()) {
                val metadata: MutableMap<String, String> = HashMap()
                val headers = argument as HeadersFrame
                val names: Set<String>
                if (headers.size == 0) {
                    names = Collections.emptySet()
                } else {
                    val collected = HashSet<String>(headers.size)
                    for (i in 0 until headers.size) {
                        // ISO-8859-1 maps each byte to exactly one char, so any header name bytes
                        // decode without error.
                        collected.add(String(headers.nameBytes(i), Charsets.ISO_8859_1))
                    }
                    names = Collections.unmodifiableSet(collected)
                }
                for (name in names) {
                    // Names are lowercased with an English locale, so a name like "Content-Type"
                    // matches the whitelist on every device locale.
                    if (StreamHeaders.WHITELISTED.contains(name.lowercase(Locale.ENGLISH))) {
                        val marshaller = HeadersFrame.ASCII_MARSHALLER
                        metadata[name] = headers.get(HeaderEntry(name, marshaller)) as String
                    }
                }
                // If no header is on the whitelist, nothing is logged.
                if (!metadata.isEmpty()) {
                    val stream = observer.stream
                    // The identity hash is printed in hex, so all log lines from one stream
                    // instance share the same id.
                    Logger.log(
                        1,
                        stream.javaClass.simpleName,
                        "(%x) Stream received headers: %s",
                        System.identityHashCode(stream),
                        metadata
                    )
                }
            }
        }

        private fun handleClose(
            observer: WatchStream,
            status: CloseFrame
        ) {
            // A normal close is logged at level 1 and any other status at level 2, together with
            // the status.
            val ok = status.isOk()
            val stream = observer.stream
            if (ok) {
                Logger.log(
                    1,
                    stream.javaClass.simpleName,
                    "(%x) Stream closed.",
                    System.identityHashCode(stream)
                )
            } else {
                Logger.log(
                    2,
                    stream.javaClass.simpleName,
                    "(%x) Stream closed with status: %s.",
                    System.identityHashCode(stream),
                    status
                )
            }
            // The close is logged before this check, so the status is recorded even when the check
            // fails.
            Assertions.verify("Can't handle server close on non-started stream!", stream.isStarted())
            // The stream is closed in the Error state even when the status is OK.
            stream.close(StreamState.Error, status)
        }
    }
}
