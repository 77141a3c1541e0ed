/*
 * Lists the states a StreamHandle moves between, starting at Initial.
 */
package remote

enum class StreamState {
    Initial,
    Open,
    Error
}
