package bridge

class Cache {
    /** Runs the action that removes each registration. */
    fun dispose() {
        // The map lives in the companion, so every Cache disposes the same registrations.
        for (remove in registrations.values) {
            remove.run()
        }
    }

    companion object {
        /** Each registration under its name, with the action that removes it. */
        val registrations = HashMap<String, Runnable>()
    }
}
