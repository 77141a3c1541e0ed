/*
 * Lists the status codes that FirestoreException and stream close frames carry.
 */
package core

enum class ErrorCode {
    OK,
    CANCELLED,
    UNKNOWN
}
