package local

import com.google.protobuf.l_2
import mutation.MutationBatch

/** One user's unacknowledged mutation batches, oldest first. */
class MutationQueue {
    val batches = ArrayList<MutationBatch>()
    var streamToken: l_2? = null
        private set

    fun highestUnacknowledgedBatchId() = batches.maxOfOrNull { it.batchId } ?: -1

    fun allMutationBatches(): List<MutationBatch> = ArrayList(batches)

    fun setLastStreamToken(token: l_2) {
        streamToken = token
    }
}
