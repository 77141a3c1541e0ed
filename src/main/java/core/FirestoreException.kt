/*
 * Adds an ErrorCode to an ordinary Exception's message.
 */
package core

class FirestoreException(message: String, val code: ErrorCode) : Exception(message)
