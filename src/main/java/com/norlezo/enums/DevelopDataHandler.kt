/*
 * Holds the two develop settings in one lazily created, process-wide instance, and
 * DevelopDataStorage copies its stored values into it when constructed.
 */
package com.norlezo.enums

/**
 * Holder for the develop settings; fields start at false and 0.
 */
class DevelopDataHandler {
    var autoSaveCaptureImage: Boolean = false
    var lfdImageFileFormat: Int = 0

    companion object {
        @Volatile
        private var instance: DevelopDataHandler? = null

        @JvmStatic
        fun getInstance(): DevelopDataHandler {
            return instance ?: synchronized(this) {
                // Rechecked under the lock so that threads racing past the first check share one
                // instance.
                instance ?: DevelopDataHandler().also {
                    instance = it
                }
            }
        }
    }
}
