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

        @JvmStatic
        fun reset(): SessionState {
            return instance ?: synchronized(this) {
                instance ?: SessionState().also {
                    instance = it
                }
            }
        }
    }
}
