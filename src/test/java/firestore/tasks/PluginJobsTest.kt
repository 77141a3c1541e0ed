/*
 * Runs plugin jobs through DispatchTask against the handle for app app and database db, and
 * records each TaskSource outcome in results. The constructor registers the app and a removal that
 * sets removed. tearDown empties all three process-wide registries so that no state carries into
 * the next test.
 */
package firestore.tasks

import app.AppInstance
import appplugin.AppRegistry
import bridge.Cache
import bridge.TaskSource
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import logging.Logger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import plugin.FirestoreHandle
import plugin.FirestoreRegistry
import java.util.concurrent.ExecutionException

@RunWith(RobolectricTestRunner::class)
class PluginJobsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val handle = FirestoreHandle("app", "db")
    private val results = ArrayList<Any?>()
    /**
     * Records ok on success and the error's class on failure, so outcomes can be compared as a
     * list.
     */
    private val source = object : TaskSource<Void?> {
        override fun success(result: Void?) {
            results += "ok"
        }

        override fun error(error: Throwable) {
            results += error.javaClass
        }
    }
    private var removed = false

    init {
        AppInstance("app", context)
        Cache.registrations["listener"] = Runnable { removed = true }
    }

    @After
    fun tearDown() {
        AppRegistry.instances.clear()
        FirestoreRegistry.instances.clear()
        Cache.registrations.clear()
    }

    private fun run(tag: Int, target: Any = handle, argument: Any = source) = DispatchTask(tag, target, argument).run()

    /**
     * getFirestore returns the instance already mapped to an equal handle, and builds one only if
     * there is none.
     */
    private fun client() = FirestoreRegistry.getFirestore(handle).clientProvider.client!!

    @Test
    fun disposeRunsEachRemoval() {
        // Tag 17 is the job that FirestoreRegistry.cleanUp runs; it must run the removal and empty
        // the registrations.
        run(17, Cache(), TaskCompletionSource<Void?>())
        assertTrue(removed)
        assertTrue(Cache.registrations.isEmpty())
    }

    @Test
    fun releaseRemovesTheApp() {
        run(18, "app", TaskCompletionSource<Void?>())
        assertFalse("app" in AppRegistry.instances)
        val unknown = TaskCompletionSource<Void?>()
        // A second release of the same name must end its source in error.
        run(18, "app", unknown)
        assertThrows(ExecutionException::class.java) { Tasks.await(unknown.task) }
    }

    @Test
    fun clearPersistenceDeletesTheDatabase() {
        FirestoreRegistry.getFirestore(handle).clientProvider.ensureConfigured()
        run(19)
        assertFalse(context.getDatabasePath("firestore.app.db").exists())
        // Exactly one outcome, ok, must have been recorded.
        assertEquals(listOf("ok"), results)
    }

    @Test
    fun networkIsDisabledThenEnabled() {
        run(20)
        assertFalse(client().syncEngine.remoteStore.networkEnabled)
        run(23)
        assertTrue(client().syncEngine.remoteStore.networkEnabled)
        // After re-enabling, the tracker must read 1, unknown, which is the value
        // RemoteStore.enableNetwork sets.
        assertEquals(1, client().syncEngine.remoteStore.onlineStateTracker.state)
    }

    @Test
    fun debugLoggingIsSwitched() {
        // true must lower Logger.level to 1, debug; false must raise it back to 2.
        run(21, true)
        assertEquals(1, Logger.level)
        run(21, false)
        assertEquals(2, Logger.level)
    }

    @Test
    fun terminateAllForgetsEveryInstance() {
        val firestore = FirestoreRegistry.getFirestore(handle)
        val done = TaskCompletionSource<Void?>()
        // Tag 22 on a registry must forget every instance, run the cache removals and terminate
        // the client, so that ensureRunning throws.
        run(22, FirestoreRegistry(), done)
        Tasks.await(done.task)
        assertTrue(FirestoreRegistry.instances.isEmpty())
        assertTrue(removed)
        assertThrows(IllegalStateException::class.java) { firestore.clientProvider.client!!.ensureRunning() }
    }

    @Test
    fun waitForPendingWritesSucceedsWithNothingPending() {
        // With nothing pending, the source must be told ok by the time run returns.
        run(24)
        assertEquals(listOf("ok"), results)
    }

    @Test
    fun terminateForgetsTheInstance() {
        val firestore = FirestoreRegistry.getFirestore(handle)
        run(25)
        assertTrue(FirestoreRegistry.instances.isEmpty())
        assertThrows(IllegalStateException::class.java) { firestore.clientProvider.client!!.ensureRunning() }
    }

    @Test
    fun callsForAnUnknownAppEndInError() {
        // No app is registered as none, so getting its instance throws IllegalStateException,
        // which must reach the source.
        run(20, FirestoreHandle("none", "db"))
        assertEquals(listOf(IllegalStateException::class.java), results)
    }
}
