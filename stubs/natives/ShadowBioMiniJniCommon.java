package natives;

import com.norlezo.devices.BioMiniJniCommon;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the native image library "biominicommon" behind BioMiniJniCommon, which can't be
 * had here: only the natives the project calls, each computing its result from its inputs with
 * plain image arithmetic. Registered for every test run in robolectric.properties.
 */
@Implements(value = BioMiniJniCommon.class, isInAndroidSdk = false)
public class ShadowBioMiniJniCommon {

    private static final int GENERAL_HEADER_SIZE = 32;
    private static final int FINGER_HEADER_SIZE = 14;

    /** The background kept from the frames given: each row's brightest value so far. */
    private static int[] rowBackground;
    private static int backgroundWidth;

    @Resetter
    public static void reset() {
        rowBackground = null;
        backgroundWidth = 0;
    }

    @Implementation
    protected static int SynthBGUpdate(byte[] imageBuffer, int imageWidth, int imageHeight) {
        if (rowBackground == null || rowBackground.length != imageHeight || backgroundWidth != imageWidth) {
            rowBackground = new int[imageHeight];
            backgroundWidth = imageWidth;
        }
        for (int y = 0; y < imageHeight; y++) {
            for (int x = 0; x < imageWidth; x++) {
                rowBackground[y] = Math.max(rowBackground[y], imageBuffer[y * imageWidth + x] & 0xff);
            }
        }
        return 0;
    }

    @Implementation
    protected static int SynthBGGet(byte[] bgBuffer, int[] bgWidth, int[] bgHeight) {
        if (rowBackground == null) {
            return -1;
        }
        for (int y = 0; y < rowBackground.length; y++) {
            java.util.Arrays.fill(bgBuffer, y * backgroundWidth, (y + 1) * backgroundWidth, (byte) rowBackground[y]);
        }
        bgWidth[0] = backgroundWidth;
        bgHeight[0] = rowBackground.length;
        return 0;
    }

    /**
     * Writes an ISO/IEC 19794-4 finger image record: the general header, one finger image header
     * and the uncompressed 8-bit pixels; safBufferSize[0] gets its length.
     */
    @Implementation
    protected static int GetCaptureImageBufferTo197944ImageBuffer(byte[] rawBuf, int width, int height, byte[] safBuffer, int[] safBufferSize) {
        int pixels = width * height;
        int length = GENERAL_HEADER_SIZE + FINGER_HEADER_SIZE + pixels;
        if (safBuffer.length < length) {
            return -1;
        }
        java.nio.ByteBuffer record = java.nio.ByteBuffer.wrap(safBuffer);
        record.put(new byte[] {'F', 'I', 'R', 0, '0', '1', '0', 0});
        record.putShort((short) 0).putInt(length);          // record length, 6 bytes
        record.putShort((short) 0);                          // capture device ID
        record.putShort((short) 31);                         // image acquisition level
        record.put((byte) 1);                                // number of fingers
        record.put((byte) 1);                                // scale units: pixels per inch
        record.putShort((short) 500).putShort((short) 500);  // scan resolution
        record.putShort((short) 500).putShort((short) 500);  // image resolution
        record.put((byte) 8);                                // pixel depth
        record.put((byte) 0);                                // uncompressed
        record.putShort((short) 0);                          // reserved
        record.putInt(FINGER_HEADER_SIZE + pixels);          // finger data block length
        record.put((byte) 0);                                // finger position: unknown
        record.put((byte) 1).put((byte) 1);                  // count of views, view number
        record.put((byte) 254);                              // quality: not computed
        record.put((byte) 0);                                // impression: live-scan plain
        record.putShort((short) width).putShort((short) height);
        record.put((byte) 0);                                // reserved
        record.put(rawBuf, 0, pixels);
        safBufferSize[0] = length;
        return 0;
    }

    @Implementation
    protected static int LFDInit(int maxSampleSize) {
        return 0;
    }

    @Implementation
    protected static int LFDClose() {
        return 0;
    }

    /**
     * The liveness score, 0 to 100, grows with the image's contrast (its standard deviation).
     */
    @Implementation
    protected static int LFDGetResult(byte[] rawBuf, int width, int height, int bpp, float[] score) {
        int pixels = width * height;
        double sum = 0;
        double squares = 0;
        for (int i = 0; i < pixels; i++) {
            int value = rawBuf[i] & 0xff;
            sum += value;
            squares += value * value;
        }
        double mean = sum / pixels;
        double deviation = Math.sqrt(Math.max(0, squares / pixels - mean * mean));
        score[0] = (float) Math.min(100, deviation * 100 / 128);
        return 0;
    }
}
