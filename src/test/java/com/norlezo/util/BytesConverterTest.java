/*
 * Checks BytesConverter's short and int conversions in both byte orders, and reading from a start
 * index inside a larger array.
 */
package com.norlezo.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.ByteOrder;

import org.junit.Test;

public class BytesConverterTest {

    @Test
    public void shortsAndIntsRoundTripInBothOrders() {
        // Big-endian puts the high byte first and little-endian the low byte: 0x1234 gives 12 34
        // or 34 12.
        assertArrayEquals(new byte[] {0x12, 0x34}, BytesConverter.shortToBytes((short) 0x1234, ByteOrder.BIG_ENDIAN));
        assertArrayEquals(new byte[] {0x34, 0x12}, BytesConverter.shortToBytes((short) 0x1234, ByteOrder.LITTLE_ENDIAN));
        assertArrayEquals(new byte[] {0, 0, 0, 1}, BytesConverter.intToBytes(1, ByteOrder.BIG_ENDIAN));
        assertArrayEquals(new byte[] {1, 0, 0, 0}, BytesConverter.intToBytes(1, ByteOrder.LITTLE_ENDIAN));

        assertEquals(0x1234, BytesConverter.bytesToShort(new byte[] {0x12, 0x34}, ByteOrder.BIG_ENDIAN));
        // The same two bytes read little-endian swap to 0x3412.
        assertEquals(0x3412, BytesConverter.bytesToShort(new byte[] {0x12, 0x34}, ByteOrder.LITTLE_ENDIAN));
        assertEquals(0x01020304, BytesConverter.bytesToInt(new byte[] {1, 2, 3, 4}, ByteOrder.BIG_ENDIAN));
        assertEquals(0x04030201, BytesConverter.bytesToInt(new byte[] {1, 2, 3, 4}, ByteOrder.LITTLE_ENDIAN));
    }

    @Test
    public void readsFromAStartIndex() {
        // The 9s around the value make the test fail if a read starts at the wrong index or runs
        // past its width.
        byte[] bytes = {9, 1, 2, 3, 4, 9};
        assertEquals(0x0102, BytesConverter.bytesToShort(bytes, 1, ByteOrder.BIG_ENDIAN));
        assertEquals(0x0201, BytesConverter.bytesToShort(bytes, 1, ByteOrder.LITTLE_ENDIAN));
        assertEquals(0x01020304, BytesConverter.bytesToInt(bytes, 1, ByteOrder.BIG_ENDIAN));
        assertEquals(0x04030201, BytesConverter.bytesToInt(bytes, 1, ByteOrder.LITTLE_ENDIAN));
    }
}
