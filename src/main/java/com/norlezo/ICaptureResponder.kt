/*
 * Callbacks a device makes during a capture. Every parameter is nullable. Only onCaptureEx, which
 * carries the image, template and finger state, returns a Boolean.
 */
package com.norlezo

import android.graphics.Bitmap

/**
 * The callbacks a device calls while it captures.
 */
interface ICaptureResponder {
    fun onCaptureEx(
        context: Any?,
        option: IBioMiniDevice.CaptureOption?,
        image: Bitmap?,
        template: IBioMiniDevice.TemplateData?,
        state: IBioMiniDevice.FingerState?
    ): Boolean

    fun onCapture(context: Any?, state: IBioMiniDevice.FingerState?)

    fun onCaptureError(context: Any?, errorCode: Int, message: String?)
}
