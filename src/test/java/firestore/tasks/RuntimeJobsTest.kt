/*
 * Checks, under Robolectric, jobs that DispatchTask runs by tag on small runtime targets. Most
 * tests build a target that records into got and compare what arrives there. One test instead
 * starts the transport job scheduler service directly and expects its job to finish without a
 * reschedule.
 */
package firestore.tasks

import android.app.job.JobParameters
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Process
import android.view.View
import android.widget.FrameLayout
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import components.Provider
import components.ResultQueue
import concurrency.Priority
import concurrency.ResultFuture
import connectivity.ServiceHolder
import core.ListenerRegistry
import core.ViewSnapshot
import futures.PendingFuture
import inject.Supplier
import network.ConnectivityCallback
import network.EventDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import remote.ConnectivityReceiver
import transition.Transition
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException

@RunWith(RobolectricTestRunner::class)
class RuntimeJobsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val got = ArrayList<Any?>()

    private fun run(tag: Int, target: Any, argument: Any) = DispatchTask(tag, target, argument).run()

    private inner class Recorder(override val inner: Relay?) : Relay {
        override fun deliver(value: Any) {
            got += value
        }
    }

    @Test
    fun startedJobFinishesWithoutReschedule() {
        val service = Robolectric.buildService(JobInfoSchedulerService::class.java).create().get()
        service.onStartJob(JobParameters(null, null, 1, null, null, null, 0, false, false, false, null, null, null))
        assertTrue(shadowOf(service).isJobFinished)
        assertFalse(shadowOf(service).isRescheduleNeeded)
    }

    @Test
    fun relayHandsOnToItsInner() {
        // Both layers record into got, so the single v shows that the value reached only one of
        // them.
        run(0, Recorder(Recorder(null)), "v")
        assertEquals(listOf("v"), got)
    }

    @Test
    fun eventsReachTheListener() {
        // The listener adds the whole list, so got must hold that one list, not its element.
        run(1, EventDispatcher { got.add(it) }, arrayListOf(1))
        assertEquals(listOf(arrayListOf(1)), got)
    }

    @Test
    fun valueIsProvidedOnce() {
        val provider = Provider { got.add(it) }
        val value = Supplier { 1 }
        // The handler adds what it is given; the same supplier must reach it and replace UNSET as
        // delegate.
        run(2, provider, value)
        assertEquals(listOf(value), got)
        assertSame(value, provider.delegate)
        val e = assertThrows(IllegalStateException::class.java) { run(2, provider, value) }
        assertEquals("provide() can be called only once.", e.message)
    }

    @Test
    fun supplierWaitsUntilTheSetIsRead() {
        val queue = ResultQueue()
        // While values is still null, the supplier must wait in pending.
        run(3, queue, Supplier { 1 })
        assertEquals(1, queue.pending.size)
        queue.values = HashSet()
        // The set now exists, so 2 goes straight in; a result of only 2 shows that the pending
        // supplier is not drained.
        run(3, queue, Supplier { 2 })
        assertEquals(setOf(2), queue.values)
    }

    @Test
    fun taskRunsAtItsPriority() {
        // The runnable reads its own thread's priority, which must already be 10 when it runs.
        run(4, Priority(10, null), Runnable { got.add(Process.getThreadPriority(Process.myTid())) })
        assertEquals(listOf(10), got)
    }

    @Test
    fun futureGetsTheOutcome() {
        // Hands the callable and a PendingFuture over a fresh ResultFuture to tag 5, then returns
        // that future.
        fun complete(callable: Callable<Any?>) = ResultFuture().also { run(5, callable, PendingFuture(it)) }
        assertEquals(1, complete { 1 }.get())
        // A null result must read as null; FutureState.complete maps its NULL_VALUE marker to
        // null.
        assertNull(complete { null }.get())
        val error = IllegalStateException()
        // A thrown exception must be the very cause of the ExecutionException that get throws.
        assertSame(error, assertThrows(ExecutionException::class.java) { complete { throw error }.get() }.cause)
    }

    @Test
    fun snapshotReachesTheSink() {
        val snapshot = ViewSnapshot(mapOf(), true)
        // The registration's sink adds what it receives, so got must hold that same snapshot.
        run(8, ListenerRegistry(ListenerRegistry.Registration { got.add(it) }), snapshot)
        assertEquals(listOf(snapshot), got)
    }

    @Test
    fun transitionEndsBeforeItsNullPointerException() {
        val container = object : FrameLayout(context) {
            // Records the call, so the test can see that it happens before the
            // NullPointerException.
            override fun endViewTransition(view: View?) {
                got += "ended"
            }
        }
        assertThrows(NullPointerException::class.java) { run(9, container, Transition()) }
        assertEquals(listOf("ended"), got)
    }

    @Test
    fun connectivityWatchersAreUnregistered() {
        val holder = ServiceHolder(context)
        val callback = ConnectivityCallback {}
        holder.connectivityManager.registerDefaultNetworkCallback(callback)
        // Tag 28 must leave the manager's shadow with no network callbacks.
        run(28, holder, callback)
        assertTrue(shadowOf(holder.connectivityManager).networkCallbacks.isEmpty())
        val receiver = ConnectivityReceiver {}
        // Tag 29 must unregister the receiver, which is checked by identity among the context's
        // receivers.
        context.registerReceiver(receiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        run(29, holder, receiver)
        assertTrue(shadowOf(context).registeredReceivers.none { it.broadcastReceiver === receiver })
    }
}
