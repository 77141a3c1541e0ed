/*
 * Keeps batches in a public list and a stream token that only setLastStreamToken can write.
 */
package local

import com.google.protobuf.ByteString
import mutation.MutationBatch

/** One user's unacknowledged mutation batches, oldest first. */
class MutationQueue {
    val batches = ArrayList<MutationBatch>()
    var streamToken: ByteString? = null
        private set

    /**
     * No batches gives -1; ids 1 and 3 give 3.
     */
    fun highestUnacknowledgedBatchId() = batches.maxOfOrNull { it.batchId } ?: -1

    fun allMutationBatches(): List<MutationBatch> = ArrayList(batches)

    fun setLastStreamToken(token: ByteString) {
        streamToken = token
    }
}
