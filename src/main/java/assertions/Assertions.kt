/*
 * Wraps check, so a false condition throws IllegalStateException with the given message.
 */
package assertions

object Assertions {
    fun verify(message: String, condition: Boolean) = check(condition) { message }
}
