/*
 * Runs client jobs through DispatchTask by tag against a FirestoreClient under Robolectric, and
 * checks their effects on its local store, sync engine and remote store. Each test builds its own
 * client over database firestore.client.db, with a listener that appends every notification to
 * told as documents, then error.
 */
package firestore.tasks

import auth.User
import bundledata.BundleRecord
import client.FirestoreClient
import client.ListenerHandle
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.firebase.firestore.FirebaseFirestore
import com.google.protobuf.ByteString
import core.ErrorCode
import core.FirestoreException
import local.BundleCache
import local.MutationQueue
import local.SqlitePersistenceHolder
import model.DocumentKey
import mutation.Mutation
import mutation.MutationBatch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.ExecutionException

@RunWith(RobolectricTestRunner::class)
class ClientJobsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val client = FirestoreClient(context, "db", "client")
    private val store = client.localStore
    private val told = ArrayList<Any?>()
    private val listener = ListenerHandle { value, error -> told.addAll(listOf(value?.documents, error)) }

    /**
     * Targets the client unless a test passes another target, such as the store.
     */
    private fun run(tag: Int, argument: Any, target: Any = client) = DispatchTask(tag, target, argument).run()

    @Test
    fun clearPersistenceDeletesTheDatabase() {
        val firestore = FirebaseFirestore(context, "db", "clear")
        Tasks.await(firestore.terminate())
        val file = context.getDatabasePath("firestore.clear.db")
        assertTrue(file.exists())
        Tasks.await(firestore.clearPersistence())
        assertFalse(file.exists())
    }

    @Test
    fun awaitPendingWritesWaitsUnderTheHighestBatch() {
        val done = TaskCompletionSource<Void?>()
        // With no batches, nothing may be filed, and the await below relies on done being
        // completed already.
        run(10, done)
        assertTrue(client.syncEngine.pendingWriteTasks.isEmpty())
        Tasks.await(done.task)
        // With batches 1 and 3, the wait must be filed under the highest id, 3.
        store.mutationQueue.batches += listOf(MutationBatch(1, listOf()), MutationBatch(3, listOf()))
        run(10, done)
        assertEquals(mapOf(3 to listOf(done)), client.syncEngine.pendingWriteTasks)
    }

    @Test
    fun userChangeCancelsWaitsAndRestartsStreams() {
        val a = DocumentKey("a")
        val b = DocumentKey("b")
        // The signed-out user's batch 1 writes a; alice's batch 2 writes b twice, with new as the
        // later value.
        store.mutationQueue.batches += MutationBatch(1, listOf(Mutation(a, "old")))
        val alice = MutationQueue()
        alice.batches += MutationBatch(2, listOf(Mutation(b, "old"), Mutation(b, "new")))
        store.mutationQueues[User("alice")] = alice
        val waiting = TaskCompletionSource<Void?>()
        run(10, waiting)
        run(14, listener)
        // Setting offline (2) here lets the test see the user change reset the state to unknown.
        client.syncEngine.remoteStore.onlineStateTracker.updateState(2)
        run(11, User("alice"))
        // The switch must fail the old user's wait as CANCELLED, which Tasks.await surfaces as an
        // ExecutionException's cause.
        val e = assertThrows(ExecutionException::class.java) { Tasks.await(waiting.task) }
        assertEquals(ErrorCode.CANCELLED, (e.cause as FirestoreException).code)
        assertSame(alice, store.mutationQueue)
        // The second pair covers keys written by either user, valued from alice's queue: a has no
        // write there, so it is null, and b takes new.
        assertEquals(listOf(null, null, mapOf(a to null, b to "new"), null), told)
        assertEquals(1, client.syncEngine.remoteStore.onlineStateTracker.state)
        assertTrue(client.syncEngine.remoteStore.watchStream.isStarted())
        // Alice's wait, under batch 2, must survive a change to the same user.
        run(10, waiting)
        run(11, User("alice"))
        assertEquals(1, client.syncEngine.pendingWriteTasks.size)
    }

    @Test
    fun indexesAreReplacedForEachUser() {
        run(12, arrayListOf("x"))
        // The second list replaces the first rather than adding to it.
        run(12, arrayListOf("y"))
        assertEquals(listOf("y"), store.indexes)
        // bob starts with an empty list, and the signed-out user's y is kept for the switch back.
        run(11, User("bob"))
        assertEquals(listOf<Any>(), store.indexes)
        run(11, User(null))
        assertEquals(listOf("y"), store.indexes)
    }

    @Test
    fun removedListenerIsToldNothingMore() {
        run(14, listener)
        run(13, listener)
        // This would add a pair if the removed listener were still told.
        client.syncEngine.applyChanges(mapOf(), null)
        assertEquals(listOf(null, null), told)
    }

    @Test
    fun bundleIsSavedToTheDatabaseOrMemory() {
        val record = BundleRecord("b1", 1, BundleRecord.Version(BundleRecord.Timestamp(5, 6)), 7, 8)
        run(15, record, store)
        store.persistence.readableDatabase.rawQuery("SELECT * FROM bundles", null).use {
            assertTrue(it.moveToFirst())
            // The columns come in table order: id, schema, seconds, nanos, documents, bytes, each
            // read back as text.
            assertEquals(listOf("b1", "1", "5", "6", "7", "8"), (0 until 6).map(it::getString))
        }
        val memory = HashMap<String, BundleRecord>()
        // Kind 2 keeps the same record object in the map under its id.
        run(15, record, SqlitePersistenceHolder(store.persistence, BundleCache(2, memory)))
        assertSame(record, memory["b1"])
    }

    @Test
    fun streamTokenIsKept() {
        val token = ByteString.copyFrom(byteArrayOf(1))
        run(16, token, store)
        assertSame(token, store.mutationQueue.streamToken)
    }
}
