package app.state

import app.develop.CaptureListener

/**
 * One instance per process, created on the first getInstance call.
 */
class CaptureConfig {

    /**
     * Must be assigned before it is first read, or lateinit throws.
     */
    lateinit var dataCallback: CaptureListener

    var run = false

    var label = ""

    var index: Int = 0

    var mode = 0

    var verbose = false

    companion object {

        @Volatile
        private var instance: CaptureConfig? = null

        @JvmStatic
        fun getInstance(): CaptureConfig {
            // If instance is already initialized, return it
            // Otherwise, enter a synchronized block to safely initialize
            return instance ?: synchronized(this) {
                instance ?: CaptureConfig().also { createdInstance ->
                    instance = createdInstance
                }
            }
        }
    }
}
