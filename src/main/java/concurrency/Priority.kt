/*
 * Pairs a thread priority with an optional StrictMode thread policy.
 */
package concurrency

import android.os.StrictMode

class Priority(val threadPriority: Int, val threadPolicy: StrictMode.ThreadPolicy?)
