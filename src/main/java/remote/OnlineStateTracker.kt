/*
 * Holds the online state, which starts at 1 and changes only through updateState.
 */
package remote

class OnlineStateTracker {
    /** 1 unknown, 2 offline. */
    var state = 1
        private set

    fun updateState(state: Int) {
        this.state = state
    }
}
