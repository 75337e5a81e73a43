package natives;

import com.norlezo.android.BioMiniJni;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native image library "biominijni" behind BioMiniJni, which can't be had here:
 * only the natives the project calls, each computing its result from its inputs with plain image
 * arithmetic. Registered for every test run in robolectric.properties.
 */
@Implements(value = BioMiniJni.class, isInAndroidSdk = false)
public class ShadowBioMiniJni {

    private static final int TEMPLATE_GRID = 16;

    /** Frames whose mean absolute difference is under this count as alike. */
    private static final int ALIKE_DIFFERENCE = 8;

    /** Each row's background is the brightest value of that row of the image. */
    @Implementation
    protected static int BKCompensateSelf2D(byte[] image, byte[] bgImage, byte[] sclImage, int width, int height) {
        for (int y = 0; y < height; y++) {
            int brightest = 1;
            for (int x = 0; x < width; x++) {
                brightest = Math.max(brightest, image[y * width + x] & 0xff);
            }
            for (int x = 0; x < width; x++) {
                int i = y * width + x;
                bgImage[i] = (byte) brightest;
                sclImage[i] = (byte) ((image[i] & 0xff) * 255 / brightest);
            }
        }
        return 0;
    }

    /** 1 when the two frames are alike, else 0. */
    @Implementation
    protected static int CheckCorrelation(byte[] prevImage, byte[] curImage, int maxCorrTime) {
        long difference = 0;
        for (int i = 0; i < curImage.length; i++) {
            difference += Math.abs((prevImage[i] & 0xff) - (curImage[i] & 0xff));
        }
        return difference < (long) ALIKE_DIFFERENCE * curImage.length ? 1 : 0;
    }

    /**
     * White where the frames match the background, darker where they are darker than it: the
     * normal frame weighted by alpha, the analysis frame by beta.
     */
    @Implementation
    protected static int GetPreprocessedImage(byte[] bgImage, byte[] normalImage, byte[] analysisImage, byte[] outImage, float alpha, float beta, float gamma, int enhance, int flip, int bgThreshold, int blockSize) {
        for (int i = 0; i < outImage.length; i++) {
            int background = bgImage[i] & 0xff;
            float darkening = alpha * Math.max(0, background - (normalImage[i] & 0xff))
                    + beta * Math.max(0, background - (analysisImage[i] & 0xff));
            outImage[i] = (byte) Math.max(0, Math.round(255 - darkening));
        }
        return 0;
    }

    /** The template is the image's mean brightness in each cell of a 16 x 16 grid. */
    @Implementation
    protected static int ExtractTemplate(byte[] image, int width, int height, byte[] template, int[] templateSize) {
        if (template.length < TEMPLATE_GRID * TEMPLATE_GRID) {
            return -1;
        }
        for (int cell = 0; cell < TEMPLATE_GRID * TEMPLATE_GRID; cell++) {
            int x0 = cell % TEMPLATE_GRID * width / TEMPLATE_GRID;
            int y0 = cell / TEMPLATE_GRID * height / TEMPLATE_GRID;
            int x1 = (cell % TEMPLATE_GRID + 1) * width / TEMPLATE_GRID;
            int y1 = (cell / TEMPLATE_GRID + 1) * height / TEMPLATE_GRID;
            long sum = 0;
            for (int y = y0; y < y1; y++) {
                for (int x = x0; x < x1; x++) {
                    sum += image[y * width + x] & 0xff;
                }
            }
            template[cell] = (byte) (sum / Math.max(1, (x1 - x0) * (y1 - y0)));
        }
        templateSize[0] = TEMPLATE_GRID * TEMPLATE_GRID;
        return 0;
    }
}
