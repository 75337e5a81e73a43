package com.norlezo.devices;

import app.develop.usb.UsbBulkPipe;

/**
 * Reads the sensor's bulk pipes into one loop buffer per pipe.
 */
public class BioMiniSlim2 {

    public boolean usbReady;
    public UsbBulkPipe usbPipe;
    public int loopBufferSize;
    private final byte[][] loopBuffers;

    public BioMiniSlim2(UsbBulkPipe usbPipe, int pipeCount, int loopBufferSize) {
        this.usbPipe = usbPipe;
        this.usbReady = usbPipe != null;
        this.loopBufferSize = loopBufferSize;
        this.loopBuffers = new byte[pipeCount][loopBufferSize];
    }

    public static byte[] getLoopBuffer(BioMiniSlim2 device, int pipeIndex) {
        return device.loopBuffers[pipeIndex];
    }

    /**
     * Waits for data on one pipe. Its callback is the named class BioMiniSlim2$UsbBulkLoopDebug$1,
     * so this class may hold no anonymous class of its own.
     */
    public class UsbBulkLoopDebug {
        public final BioMiniSlim2 device = BioMiniSlim2.this;

        public boolean waitForData(int pipeIndex, long timeoutMillis) {
            return usbPipe.loop(new BioMiniSlim2$UsbBulkLoopDebug$1(this, pipeIndex), timeoutMillis);
        }
    }
}
