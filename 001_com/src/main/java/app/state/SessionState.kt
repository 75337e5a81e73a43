package app.state

/**
 * Holds a capture flag and a count, shared through the companion instance.
 */
class SessionState {

    var enabled: Boolean = false

    var count: Int = 0

    companion object {

        @Volatile
        private var instance: SessionState? = null

        // Clears the cached instance, so this always returns null.
        @JvmStatic
        fun reset(): SessionState? {
            instance = null
            return instance
        }
    }
}
