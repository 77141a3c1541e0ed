/*
 * Checks, under Robolectric with ShadowLog capturing output, how DispatchTask codes 26 and 27
 * handle header and close frames passed through a WatchStream wrapping a started StreamHandle.
 * Logger.level decides whether debug lines appear.
 */
package firestore.tasks

import android.util.Log
import client.WatchStream
import core.ErrorCode
import logging.Logger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import remote.StreamHandle
import remote.StreamState
import transport.CloseFrame
import transport.HeadersFrame

@RunWith(RobolectricTestRunner::class)
class StreamJobsTest {
    private val stream = StreamHandle().apply { start() }

    private fun logs() = ShadowLog.getLogsForTag("StreamHandle")

    @Test
    fun listedHeadersAreLoggedAtDebugLevel() {
        // "Date" is given twice, and the expected log keeps only the later value and leaves out
        // x-other.
        val headers = HeadersFrame(listOf("Date" to "old", "Date" to "today", "x-other" to "no").map {
            it.first.toByteArray() to it.second.toByteArray()
        })
        Logger.level = 1
        DispatchTask(26, WatchStream(stream), headers).run()
        val id = System.identityHashCode(stream)
        // The prefix is the stream's identity hash in lowercase hex.
        assertEquals(listOf(String.format("(%x) Stream received headers: {Date=today}", id)), logs().map { it.msg })
        ShadowLog.clear()
        // At level 2 the same frame logs nothing, so debug output needs level 1.
        Logger.level = 2
        DispatchTask(26, WatchStream(stream), headers).run()
        assertTrue(logs().isEmpty())
    }

    @Test
    fun closeLeavesTheStreamInError() {
        Logger.level = 1
        val failed = StreamHandle().apply { start() }
        DispatchTask(27, WatchStream(stream), CloseFrame(ErrorCode.OK, null)).run()
        DispatchTask(27, WatchStream(failed), CloseFrame(ErrorCode.CANCELLED, "gone")).run()
        // An OK close logs at DEBUG and a CANCELLED close logs at WARN, yet both streams end in
        // Error.
        assertEquals(listOf(Log.DEBUG, Log.WARN), logs().map { it.type })
        assertEquals(listOf(StreamState.Error, StreamState.Error), listOf(stream.state, failed.state))
        assertThrows(IllegalStateException::class.java) {
            // A handle that was never started makes the close throw.
            DispatchTask(27, WatchStream(StreamHandle()), CloseFrame(ErrorCode.OK, null)).run()
        }
    }
}
