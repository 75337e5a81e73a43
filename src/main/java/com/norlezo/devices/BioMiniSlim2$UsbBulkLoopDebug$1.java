package com.norlezo.devices;

import app.develop.usb.UsbBulkPipe;

/**
 * Bound to a single pipe index, so every read goes into that pipe's own loop buffer.
 */
public class BioMiniSlim2$UsbBulkLoopDebug$1 implements UsbBulkPipe.UsbLoopCallback {
    public final int val$pipeIndex;
    public final BioMiniSlim2.UsbBulkLoopDebug val$loopDebug;

    public BioMiniSlim2$UsbBulkLoopDebug$1(final BioMiniSlim2.UsbBulkLoopDebug caller, final int val$pipeIndex) {
        this.val$loopDebug = caller;
        this.val$pipeIndex = val$pipeIndex;
    }

    @Override
    public boolean isDataAvailable() {
        BioMiniSlim2 device = this.val$loopDebug.device;
        // Short-circuits: no bulk read is tried unless usbReady is set.
        return device.usbReady && device.usbPipe.readBulk(BioMiniSlim2.getLoopBuffer(device, this.val$pipeIndex), this.val$loopDebug.device.loopBufferSize, 6);
    }

    @Override
    public void onTimeout(long n) {
    }

    @Override
    public boolean sendCancel() {
        BioMiniSlim2 device = this.val$loopDebug.device;
        if (device.usbReady) {
            final byte[] array = new byte[1];
            array[0] = 0;
            // Returns false both when USB is not ready and when the send fails.
            if (device.usbPipe.sendCommand(239, array, 1)) {
                return true;
            }
        }
        return false;
    }
}
