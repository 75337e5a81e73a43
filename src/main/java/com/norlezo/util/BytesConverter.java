/*
 * Converts short and int values to and from raw bytes in a caller-chosen byte order, with each
 * call using a fresh ByteBuffer sized exactly to the type.
 */
package com.norlezo.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BytesConverter {

    public static byte[] shortToBytes(short value, ByteOrder byteOrder){
        ByteBuffer buff = ByteBuffer.allocate(Short.BYTES);
        buff.order(byteOrder);
        buff.putShort(value);
        return buff.array();
    }

    public static byte[] intToBytes(int value, ByteOrder byteOrder){
        ByteBuffer buff = ByteBuffer.allocate(Integer.BYTES);
        buff.order(byteOrder);
        // For example, 1 becomes {0,0,0,1} in BIG_ENDIAN and {1,0,0,0} in LITTLE_ENDIAN.
        buff.putInt(value);
        return buff.array();
    }

    public static short bytesToShort(byte[] value, ByteOrder byteOrder){
        ByteBuffer buff = ByteBuffer.allocate(Short.BYTES);
        buff.order(byteOrder);
        // The array must be exactly two bytes long: more overflows the buffer, and fewer make
        // getShort throw.
        buff.put(value);
        // Flip moves the position back to zero so that getShort reads the bytes just written.
        buff.flip();
        return buff.getShort();
    }

    public static short bytesToShort(byte[] value, int startIndex, ByteOrder byteOrder){
        byte[] ba = new byte[Short.BYTES];
        // Throws IndexOutOfBoundsException unless startIndex plus two fits within the array.
        System.arraycopy(value, startIndex, ba, 0, Short.BYTES);
        ByteBuffer buff = ByteBuffer.allocate(Short.BYTES);
        buff.order(byteOrder);
        buff.put(ba);
        buff.flip();
        return buff.getShort();
    }

    public static int bytesToInt(byte[] value, ByteOrder byteOrder){
        ByteBuffer buff = ByteBuffer.allocate(Integer.BYTES);
        buff.order(byteOrder);
        buff.put(value);
        buff.flip();
        return buff.getInt();
    }

    public static int bytesToInt(byte[] value, int startIndex, ByteOrder byteOrder){
        byte[] ba = new byte[Integer.BYTES];
        // Only four bytes from startIndex are copied, so longer arrays are allowed here.
        System.arraycopy(value, startIndex, ba, 0, Integer.BYTES);
        ByteBuffer buff = ByteBuffer.allocate(Integer.BYTES);
        buff.order(byteOrder);
        buff.put(ba);
        buff.flip();
        return buff.getInt();
    }
}
