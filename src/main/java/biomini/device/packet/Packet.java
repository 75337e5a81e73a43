package biomini.device.packet;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * One command or reply packet of the sensor protocol that BioMiniSlim3 speaks. Multi-byte fields are little-endian.
 *
 * <pre>
 * offset size field
 *  0     1    type      (a reply has the request's type with bit 7 set; parsed as a signed byte)
 *  1     1    sequence
 *  2     1    category  (CommandType)
 *  3     2    command   (Command or Code; for CMT_RECEIVE_DATA: bulk image code in bits 0-7,
 *                        frame type in bits 8-15)
 *  5     1    result    (0 = OK; parsed as a signed byte)
 *  6     ...  data: a plain reply's first data byte is at 6 (CDT_GET_DEV_MODE: 1 = user mode);
 *             a frame reply holds the frame header:
 *  6     4    frame.length   (bytes of pixels that follow on the bulk image path)
 * 10     2    frame.width
 * 12     2    frame.height
 * 14     2    frame.flags
 * 16     2    frame.info.header[0], header[1]
 * 18     1    frame.info.brightness
 * 19     1    frame.info.contrast
 * 20     1    frame.info.sharpness
 * 21     2    frame.info.score
 * 23     2    frame.info.exposure
 * 25     1    frame.info.gain
 * 26     1    frame.info.fingerCount
 * 27     1    frame.info.fingerPresent (1 = a finger is on the sensor)
 * </pre>
 * The rest of the packet, up to the size given to toBytes, is zero.
 */
public class Packet {

    public static final int HEADER_SIZE = 28;

    public int sequence;
    public int type;
    public int category;
    public int command;
    public int result;
    public Frame frame = new Frame();

    public class Frame {
        public int length;
        public int width;
        public int height;
        public int flags;
        public Info info = new Info();
    }

    public class Info {
        public int[] header = new int[2];
        public int brightness;
        public int contrast;
        public int sharpness;
        public int score;
        public int exposure;
        public int gain;
        public int fingerCount;
        public int fingerPresent;
    }

    public byte[] toBytes(int size) {
        ByteBuffer buffer = ByteBuffer.allocate(Math.max(size, HEADER_SIZE)).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put((byte) type).put((byte) sequence).put((byte) category).putShort((short) command).put((byte) result);
        buffer.putInt(frame.length).putShort((short) frame.width).putShort((short) frame.height).putShort((short) frame.flags);
        Info info = frame.info;
        buffer.put((byte) info.header[0]).put((byte) info.header[1]);
        buffer.put((byte) info.brightness).put((byte) info.contrast).put((byte) info.sharpness);
        buffer.putShort((short) info.score).putShort((short) info.exposure);
        buffer.put((byte) info.gain).put((byte) info.fingerCount).put((byte) info.fingerPresent);
        return Arrays.copyOf(buffer.array(), size);
    }

    /**
     * Fields past the end of a short packet read as 0.
     */
    public void parse(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.wrap(Arrays.copyOf(bytes, Math.max(bytes.length, HEADER_SIZE))).order(ByteOrder.LITTLE_ENDIAN);
        type = buffer.get();
        sequence = buffer.get() & 0xff;
        category = buffer.get() & 0xff;
        command = buffer.getShort() & 0xffff;
        result = buffer.get();
        frame.length = buffer.getInt();
        frame.width = buffer.getShort() & 0xffff;
        frame.height = buffer.getShort() & 0xffff;
        frame.flags = buffer.getShort() & 0xffff;
        Info info = frame.info;
        info.header[0] = buffer.get() & 0xff;
        info.header[1] = buffer.get() & 0xff;
        info.brightness = buffer.get() & 0xff;
        info.contrast = buffer.get() & 0xff;
        info.sharpness = buffer.get() & 0xff;
        info.score = buffer.getShort() & 0xffff;
        info.exposure = buffer.getShort() & 0xffff;
        info.gain = buffer.get() & 0xff;
        info.fingerCount = buffer.get() & 0xff;
        info.fingerPresent = buffer.get() & 0xff;
    }
}
