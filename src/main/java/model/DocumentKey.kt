/*
 * Identifies a document by path; KeySet.insert returns a new set and leaves the receiver
 * unchanged.
 */
package model

data class DocumentKey(val path: String) {
    /** An immutable set of keys. */
    class KeySet(private val keys: Set<DocumentKey>) : Set<DocumentKey> by keys {
        fun insert(key: DocumentKey) = KeySet(keys + key)
    }

    companion object {
        val EMPTY_KEY_SET = KeySet(emptySet())
    }
}
