/*
 * Checks CommandPacketHandler's byte layout. toByteArray writes report id, command type and
 * command as single bytes, then the subcommand big-endian, and zero-fills up to the requested
 * length. readByteArray parses a 36-byte response whose fields mix byte orders.
 */
package com.norlezo.usb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CommandPacketHandlerTest {

    @Test
    public void toByteArrayWritesTheHeaderWithABigEndianSubcommand() {
        CommandPacketHandler packet = new CommandPacketHandler();
        packet.reportID = 1;
        packet.commandType = 2;
        packet.command = 239;
        packet.subcommand = 0x1234;
        // Length 7 gives the five header bytes followed by two zero bytes.
        assertArrayEquals(new byte[] {1, 2, (byte) 239, 0x12, 0x34, 0, 0}, packet.toByteArray(7));
    }

    @Test
    public void readByteArrayReadsEachFieldInItsByteOrder() {
        // Filling with bytes 1..36 makes each field's value show which offsets it came from and in
        // what order. Setting byte 0 to 0x81 checks that reportID is read signed.
        byte[] buffer = new byte[36];
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = (byte) (i + 1);
        }
        buffer[0] = (byte) 0x81;
        CommandPacketHandler packet = new CommandPacketHandler();
        packet.readByteArray(buffer);

        // 0x81 as a signed byte is -127.
        assertEquals(-127, packet.reportID);
        assertEquals(2, packet.commandType);
        assertEquals(3, packet.command);
        // The subcommand and the frame sizes are big-endian: bytes 4 and 5 give 0x0405.
        assertEquals(0x0405, packet.subcommand);
        assertEquals(6, packet.error);
        assertEquals(0x0708090a, packet.frameInfo.dataSize);
        assertEquals(0x0b0c0d0e, packet.frameInfo.width);
        assertEquals(0x0f101112, packet.frameInfo.height);
        CommandPacketHandler.FrameDevInfo info = packet.frameInfo.frameDevInfo;
        assertArrayEquals(new byte[] {0x13, 0x14}, info.marker);
        // seqNo, frameType and exposure are little-endian. timeStamp takes its low half from the
        // first two bytes and its high half from the next two, each pair big-endian: 17 18 19 1a
        // gives 0x191a1718.
        assertEquals(0x1615, info.seqNo);
        assertEquals(0x191a1718, info.timeStamp);
        assertEquals(0x1c1b, info.frameType);
        assertEquals(0x1e1d, info.exposure);
        assertEquals(0x1f, info.gain);
        assertEquals(0x20, info.touchOn);
        assertEquals(0x21, info.fingerOn);
        assertEquals(0x22, info.lastcapture);
        // frameInfoLen is big-endian again: 0x23 0x24 gives 0x2324.
        assertEquals(0x2324, packet.frameInfo.frameInfoLen);
    }

    @Test
    public void read4BytesAsLongIsUnsigned() {
        // 0xFF000001 read into a long stays positive, 4278190081, rather than becoming a negative
        // int.
        assertEquals(4278190081L, CommandPacketHandler.read4BytesAsLong(new byte[] {(byte) 0xFF, 0, 0, 1}, 0));
    }

    @Test
    public void readByteArrayIgnoresAShortBuffer() {
        CommandPacketHandler packet = new CommandPacketHandler();
        packet.command = 5;
        // A 35-byte buffer, one byte short of a response, and null are both ignored, leaving the
        // fields as they were.
        packet.readByteArray(new byte[35]);
        packet.readByteArray(null);
        assertEquals(5, packet.command);
    }
}
