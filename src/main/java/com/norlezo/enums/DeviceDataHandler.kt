/*
 * Holds capture state for the whole process, such as the responder callback, the secure-mode
 * settings and an LFD score, in one lazily created shared instance.
 */
package com.norlezo.enums

import com.norlezo.ICaptureResponder

class DeviceDataHandler {
    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var dataCallback: ICaptureResponder
    var secureMode: Boolean = false
    var secureModeKey:String = ""
    var secureDataMode:Int = 0
    var isSendEncryptTemplate = false
    var lfdScore: Int = 0

    companion object {
        @Volatile
        private var instance: DeviceDataHandler? = null

        @JvmStatic
        fun getInstance(): DeviceDataHandler {
            return instance ?: synchronized(this) {
                instance ?: DeviceDataHandler().also {
                    instance = it
                }
            }
        }
    }
}
