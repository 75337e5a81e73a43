package app.state

/**
 * Holds the save-capture flag and the file format, shared through the companion instance.
 */
class SessionState {

    var saveCapture: Boolean = false

    var fileFormat: Int = 0

    companion object {

        @Volatile
        private var instance: SessionState? = null

        @JvmStatic
        fun getInstance(): SessionState {
            return instance ?: synchronized(this) {
                instance ?: SessionState().also {
                    instance = it
                }
            }
        }
    }
}
