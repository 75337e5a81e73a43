/*
 * Runs UsbHandlerAndroidSlim3 against a FakeSensor. bulkOut sends a prefix of a buffer, bulkIn
 * gathers queued packets up to a size or a given count, and bulkInOnce takes a single packet.
 * bulkInImage reassembles an image from the sensor's framed packets. The tests also check that
 * reads return null when the data stops short.
 */
package com.norlezo.usb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sensor.FakeSensor;

@RunWith(RobolectricTestRunner.class)
public class UsbHandlerAndroidSlim3Test {

    private final FakeSensor sensor = new FakeSensor();
    private UsbHandlerAndroidSlim3 handler;

    @Before
    public void open() {
        handler = new UsbHandlerAndroidSlim3(FakeSensor.usbManager(), FakeSensor.attach(sensor));
    }

    private static byte[] counting(int length) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            // i * 31 plus a term that grows every 251 bytes, so the pattern does not repeat at
            // short packet lengths and a dropped or repeated packet shows up in the comparison.
            bytes[i] = (byte) (i * 31 + i / 251);
        }
        return bytes;
    }

    @Test
    public void bulkTransfersMoveTheSensorsBytes() {
        // Only the first 3 bytes go out, and bulkOut returns the number sent.
        assertEquals(3, handler.bulkOut(new byte[] {7, 8, 9, 10}, 3, 100));
        assertArrayEquals(new byte[] {7, 8, 9}, sensor.received.get(0));

        sensor.queueData(new byte[] {1, 2});
        sensor.queueData(new byte[] {3});
        // Two queued packets are joined into one result, even though it is smaller than the 64
        // bytes requested.
        assertArrayEquals(new byte[] {1, 2, 3}, handler.bulkIn(64));

        sensor.queueData(new byte[] {1, 2, 3, 4});
        sensor.queueData(new byte[] {5, 6, 7, 8});
        // With a count of 6, the read ends once six bytes are in hand, cutting the second packet
        // short.
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6}, handler.bulkIn(64, 6));

        sensor.queueData(new byte[] {4, 5});
        // bulkInOnce returns one packet, or null when none is waiting.
        assertArrayEquals(new byte[] {4, 5}, handler.bulkInOnce(64));
        assertNull(handler.bulkInOnce(64));
    }

    @Test
    public void bulkInImageStripsThePacketHeadersUpToTheLastPacket() {
        byte[] image = counting(20000);
        sensor.sendImage(image);
        // A multi-packet image and an image that fits in one packet both come back without the
        // packet headers.
        assertArrayEquals(image, handler.bulkInImage(20000, 1000));

        sensor.sendImage(Arrays.copyOf(image, 100));
        assertArrayEquals(Arrays.copyOf(image, 100), handler.bulkInImage(100, 1000));
    }

    @Test
    public void readsFailWhenTheSensorStopsSending() throws Exception {
        sensor.queueData(new byte[] {1, 2, 3, 4});
        // Only four of the six bytes ever arrive, so bulkIn returns null rather than a partial
        // buffer. It runs on another thread under a one-minute limit, so a hang fails the test
        // instead of blocking it.
        assertNull(CompletableFuture.supplyAsync(() -> handler.bulkIn(64, 6)).get(1, TimeUnit.MINUTES));

        // With no image sent, bulkInImage returns null.
        assertNull(handler.bulkInImage(20000, 10));
    }
}
