/*
 * Keeps one buffer of loopBufferSize bytes per bulk pipe and waits for data on a chosen pipe.
 * waitForData polls UsbBulkPipe.readBulk into that pipe's buffer, dropping a 6-byte header, until
 * data comes or the timeout passes. On timeout it sends command 239 with one zero byte.
 */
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
        // With no pipe, usbReady is false, so polling never finds data and the cancel is never
        // sent; the wait just runs out.
        this.usbReady = usbPipe != null;
        this.loopBufferSize = loopBufferSize;
        this.loopBuffers = new byte[pipeCount][loopBufferSize];
    }

    public static byte[] getLoopBuffer(BioMiniSlim2 device, int pipeIndex) {
        return device.loopBuffers[pipeIndex];
    }

    /**
     * Waits for data on one pipe.
     */
    public class UsbBulkLoopDebug {
        public boolean waitForData(int pipeIndex, long timeoutMillis) {
            return usbPipe.loop(new UsbBulkPipe.UsbLoopCallback() {
                @Override
                public boolean isDataAvailable() {
                    // Each poll writes the pipe's buffer from index 0.
                    return usbReady && usbPipe.readBulk(loopBuffers[pipeIndex], loopBufferSize, 6);
                }

                @Override
                public void onTimeout(long elapsed) {
                }

                @Override
                public boolean sendCancel() {
                    if (usbReady) {
                        final byte[] array = new byte[1];
                        array[0] = 0;
                        if (usbPipe.sendCommand(239, array, 1)) {
                            return true;
                        }
                    }
                    return false;
                }
            }, timeoutMillis);
        }
    }
}
