package com.norlezo.devices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    private static byte[] gray(int size) {
        byte[] image = new byte[size];
        for (int i = 0; i < size; i++) {
            image[i] = (byte) (i * 7);
        }
        return image;
    }

    private static File onlyPicture(String suffix) {
        File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles((dir, name) -> name.endsWith(suffix));
        assertEquals(1, files.length);
        return files[0];
    }

    @Test
    public void toBitmapAndPngKeepTheImageSize() {
        Bitmap bitmap = util.toBitmap(gray(30 * 40), 30, 40);
        assertEquals(30, bitmap.getWidth());
        assertEquals(40, bitmap.getHeight());

        byte[] png = util.bitmapToPng(bitmap);
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));
        Bitmap decoded = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(30, decoded.getWidth());
        assertEquals(40, decoded.getHeight());
    }

    @Test
    public void savesRawBmpAndJpegInPictures() throws Exception {
        byte[] image = gray(30 * 40 + 10);
        util.saveRaw("capture", image, 30 * 40);
        util.saveBmp("capture", image, 30, 40);
        util.saveJpeg("capture", image, 30, 40);

        assertEquals("capture.raw", onlyPicture(".raw").getName());
        assertArrayEquals(Arrays.copyOf(image, 30 * 40), Files.readAllBytes(onlyPicture(".raw").toPath()));
        assertTrue(onlyPicture(".bmp").getName().matches("capture_\\d{4}-\\d{2}-\\d{2}_\\d{2}_\\d{2}_\\d{2}\\.bmp"));
        assertArrayEquals(Arrays.copyOf(image, 30 * 40), Files.readAllBytes(onlyPicture(".bmp").toPath()));
        byte[] jpeg = Files.readAllBytes(onlyPicture(".jpg").toPath());
        assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xD8}, Arrays.copyOf(jpeg, 2));
    }

    @Test
    public void applyMaskProcessesOnlyRowsInsideBothMargins() {
        byte[] image = new byte[16];
        Arrays.fill(image, (byte) 0x30);
        util.applyMask(image, 4, 4, 2, 2);

        byte[] expected = new byte[16];
        Arrays.fill(expected, (byte) 0x30);
        Arrays.fill(expected, 8, 12, (byte) 0xCF);
        expected[10] = (byte) 0xFF;
        assertArrayEquals(expected, image);
    }
}
