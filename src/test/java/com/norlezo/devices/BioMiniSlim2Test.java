/*
 * Drives BioMiniSlim2's debug bulk loop against a fake sensor reached through
 * UsbHandlerAndroidSlim3 and UsbBulkPipe. The test checks that a read lands in the numbered loop
 * buffer and that a wait with no data sends a packet with 239 in its command byte. It also checks
 * that with usbReady false the loop neither reads nor sends.
 */
package com.norlezo.devices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.develop.usb.UsbBulkPipe;

import com.norlezo.usb.UsbHandlerAndroidSlim3;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sensor.FakeSensor;

@RunWith(RobolectricTestRunner.class)
public class BioMiniSlim2Test {

    @Test
    public void loopReadsIntoItsPipesBufferAndCancelsOnTimeout() {
        FakeSensor sensor = new FakeSensor();
        UsbBulkPipe pipe = new UsbBulkPipe(new UsbHandlerAndroidSlim3(FakeSensor.usbManager(), FakeSensor.attach(sensor)));
        BioMiniSlim2 device = new BioMiniSlim2(pipe, 2, 4);
        BioMiniSlim2.UsbBulkLoopDebug loop = device.new UsbBulkLoopDebug();

        // Six header bytes come first, then four payload bytes. Only the payload 1..4 ends up in
        // buffer 1, and buffer 0 stays zeroed.
        sensor.queueData(new byte[] {0, 0, 0, 0x40, 0, 0, 1, 2, 3, 4});
        assertTrue(loop.waitForData(1, 1000));
        assertArrayEquals(new byte[] {1, 2, 3, 4}, BioMiniSlim2.getLoopBuffer(device, 1));
        assertArrayEquals(new byte[4], BioMiniSlim2.getLoopBuffer(device, 0));

        // Nothing is queued, so the 50 ms wait fails, and the last packet sent then carries 239 at
        // index 2.
        assertFalse(loop.waitForData(0, 50));
        byte[] cancel = sensor.received.get(sensor.received.size() - 1);
        assertEquals(239, cancel[2] & 0xff);

        // With usbReady cleared, the loop returns false without taking the queued data or sending
        // anything. The packet count stays unchanged and buffer 0 stays zero.
        device.usbReady = false;
        sensor.queueData(new byte[] {0, 0, 0, 0, 0, 0, 9, 9, 9, 9});
        int sent = sensor.received.size();
        assertFalse(loop.waitForData(0, 50));
        assertEquals(sent, sensor.received.size());
        assertArrayEquals(new byte[4], BioMiniSlim2.getLoopBuffer(device, 0));
    }
}
