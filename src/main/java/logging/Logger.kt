/*
 * Writes to the Android log only the messages at or above level.
 */
package logging

import android.util.Log

object Logger {
    /** The lowest level logged: 1 debug, 2 warning. */
    var level = 2

    fun isDebugEnabled() = level <= 1

    fun log(level: Int, tag: String, format: String, vararg args: Any?) {
        // At level 2, a debug (1) message is dropped.
        if (level >= this.level) {
            Log.println(if (level == 1) Log.DEBUG else Log.WARN, tag, String.format(format, *args))
        }
    }
}
