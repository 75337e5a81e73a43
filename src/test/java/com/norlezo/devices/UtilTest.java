/*
 * Checks util's image helpers on a small synthetic gray image: conversion to a Bitmap and a PNG,
 * saving RAW, BMP and JPEG files into the public Pictures folder, and masking. The BMP check reads
 * the file back little-endian. It verifies the header fields, the last palette entry, row padding
 * to a multiple of four and bottom-up row order.
 */
package com.norlezo.devices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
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
            // Values step by 7 and wrap past 255, so neighbouring pixels differ and a row stored
            // in the wrong place shows up.
            image[i] = (byte) (i * 7);
        }
        return image;
    }

    private static File onlyPicture(String suffix) {
        // Each save must produce exactly one file with that suffix, so a duplicate or a missing
        // write fails here.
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
        // The buffer is 10 bytes longer than 30 x 40, and saveRaw's length argument limits the
        // file to the first 1200 bytes.
        byte[] image = gray(30 * 40 + 10);
        util.saveRaw("capture", image, 30 * 40);
        util.saveBmp("capture", image, 30, 40);
        util.saveJpeg("capture", image, 30, 40);

        assertEquals("capture.raw", onlyPicture(".raw").getName());
        assertArrayEquals(Arrays.copyOf(image, 30 * 40), Files.readAllBytes(onlyPicture(".raw").toPath()));
        // The BMP name carries a date-and-time stamp after the base name, unlike the RAW file's
        // name.
        assertTrue(onlyPicture(".bmp").getName().matches("capture_\\d{4}-\\d{2}-\\d{2}_\\d{2}_\\d{2}_\\d{2}\\.bmp"));
        ByteBuffer bmp = ByteBuffer.wrap(Files.readAllBytes(onlyPicture(".bmp").toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // Pixels start after the 14-byte file header, the 40-byte info header and a 256-entry
        // palette of 4 bytes each.
        int offset = 14 + 40 + 1024;
        assertEquals('B' | 'M' << 8, bmp.getShort(0));
        // Each 30-pixel row is padded to 32 bytes, so the file is 1078 + 32 x 40 = 2358 bytes.
        assertEquals(offset + 32 * 40, bmp.capacity());
        assertEquals(offset, bmp.getInt(10));
        assertEquals(30, bmp.getInt(18));
        assertEquals(40, bmp.getInt(22));
        assertEquals(8, bmp.getShort(28));
        // The last palette entry, index 255, reads 0x00FFFFFF: white with a zero reserved byte.
        assertEquals(0x00FFFFFF, bmp.getInt(offset - 4));
        // Rows are stored bottom-up: the first stored row is image row 39 and the second is row
        // 38, each followed by two zero padding bytes.
        byte[] rows = Arrays.copyOfRange(bmp.array(), offset, offset + 32 * 2);
        byte[] expected = new byte[32 * 2];
        System.arraycopy(image, 30 * 39, expected, 0, 30);
        System.arraycopy(image, 30 * 38, expected, 32, 30);
        assertArrayEquals(expected, rows);
        byte[] jpeg = Files.readAllBytes(onlyPicture(".jpg").toPath());
        // Only the JPEG start marker is checked.
        assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xD8}, Arrays.copyOf(jpeg, 2));
    }

    @Test
    public void applyMaskWhitensTheWidthMarginsAndInvertsTheRestOfTheRowsInsideTheHeightMargins() {
        byte[] image = new byte[20];
        Arrays.fill(image, (byte) 0x30);
        // On this 5 x 4 image with margins of 1, rows 0 and 3 fall outside the height margins and
        // keep 0x30. Rows 1 and 2 become white at columns 0 and 4, and 0x30 inverts to 0xCF in
        // between.
        util.applyMask(image, 5, 4, 1, 1);

        byte[] inside = {(byte) 0xFF, (byte) 0xCF, (byte) 0xCF, (byte) 0xCF, (byte) 0xFF};
        byte[] expected = new byte[20];
        Arrays.fill(expected, (byte) 0x30);
        System.arraycopy(inside, 0, expected, 5, 5);
        System.arraycopy(inside, 0, expected, 10, 5);
        assertArrayEquals(expected, image);
    }
}
