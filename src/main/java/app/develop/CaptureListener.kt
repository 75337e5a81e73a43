/*
 * Gives the app its own name for ICaptureResponder, adding no members.
 */
package app.develop

import com.norlezo.ICaptureResponder

interface CaptureListener : ICaptureResponder
