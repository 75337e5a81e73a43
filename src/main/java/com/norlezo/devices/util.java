/*
 * Turns 8-bit grayscale buffers (one byte per pixel, row by row) into Android bitmaps and writes
 * them as BMP, JPEG or raw files in the public Pictures directory. It also masks and inverts
 * images and encodes bitmaps as PNG. toBitmap backs saveJpeg, and timestamp makes the BMP and JPEG
 * names unique down to the second. Every save method catches and prints its exceptions rather than
 * passing them to the caller.
 */
package com.norlezo.devices;

import android.graphics.Bitmap;
import android.os.Environment;

import com.norlezo.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Date;

public class util {
	public static Bitmap toBitmap(byte[] data, int width,int height )
	{
		// Each gray byte is copied into the first three bytes of its pixel, with 255 in the
		// fourth. For example 0x80 becomes 80 80 80 FF. data must hold at least width*height
		// bytes.
		Bitmap bm = Bitmap.createBitmap(width,height, Bitmap.Config.ARGB_8888);

		byte[] argbdata = new byte[ width*height*4];

		for( int i=0 ; i< width*height;i++)
		{
			int pos = i*4;
			argbdata[pos] = data[i];
			argbdata[pos+1] = data[i];
			argbdata[pos+2] = data[i];
			argbdata[pos+3] = (byte)255;
		}
		bm.copyPixelsFromBuffer(ByteBuffer.wrap(argbdata));
		return bm;
	}

	public static void saveBmp(String filename, byte[] data,int width,int height) {
		FileOutputStream file = null;
		try
		{
			String saveName= filename +"_" + timestamp() + ".bmp";
			File outputFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),saveName);

			file = new FileOutputStream(outputFile);
			// An 8-bit BMP: file and info headers, a 256-entry gray palette, then the rows bottom-up,
			// each padded to 4 bytes.
			int stride = (width + 3) & ~3, offset = 14 + 40 + 256 * 4;
			// For width 301, stride is 304 and offset is 1078, so the buffer holds 1078 +
			// 304*height bytes.
			ByteBuffer bmp = ByteBuffer.allocate(offset + stride * height).order(ByteOrder.LITTLE_ENDIAN);
			bmp.put((byte) 'B').put((byte) 'M').putInt(bmp.capacity()).putInt(0).putInt(offset);
			bmp.putInt(40).putInt(width).putInt(height).putShort((short) 1).putShort((short) 8).putInt(0).putInt(stride * height).putInt(0).putInt(0).putInt(256).putInt(0);
			for (int i = 0; i < 256; i++)
				bmp.putInt(i * 0x010101);
			// A positive height in the header means the rows are stored bottom row first.
			for (int y = height - 1; y >= 0; y--)
				bmp.put(data, y * width, width).put(new byte[stride - width]);
			file.write(bmp.array());
		}

		catch(Exception e) {
			e.printStackTrace();
		}
		finally {
			try {
				if (file != null)
					file.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}


	public static void saveJpeg(String filename, byte[] data,int width,int height) {
		FileOutputStream file = null;
		Logger.d("filename : " + filename);
		try
		{
			String saveName=filename +"_" + timestamp()+ ".jpg";
			File outputFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),saveName);
			file = new FileOutputStream(outputFile);
			Bitmap bm = util.toBitmap(data,width,height);
			bm.compress(Bitmap.CompressFormat.JPEG, 100, file);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally {
			try {
				if (file != null)
					file.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}



	public static void saveRaw(String filename, byte[] data,int size) {
		FileOutputStream file = null;
		try
		{
			// No timestamp is added here, so saving under the same name replaces the earlier file.
			String saveName=filename +".raw";

			File outputFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),saveName);
			file = new FileOutputStream(outputFile);
			// If size exceeds data.length, the write throws; the exception is caught and printed.
			file.write(data, 0, size);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally {
		if (file != null)
			try {
				file.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Rows outside the height margins stay unchanged. Inside them, margin columns become white and
	 * the rest are inverted. For example, with nWidth 10 and width_margin 2, columns 0–1 and 8–9
	 * become 0xFF, and a 0x00 pixel in between becomes 0xFF.
	 */
	public static void applyMask(byte[] image,int nWidth, int nHeight,int width_margin,int height_margin)
	{
		final int WHITE_COLOR = 0xFF;
		int pos = 0;
		for( int h=0 ; h< nHeight; h++)
		{
			// Only rows inside both height margins are processed
			if( h< height_margin || h>= (nHeight - height_margin))
			{
				// Advancing a whole row keeps pos aligned with row h+1.
				pos = pos+nWidth;
				continue;
			}

			for(int w=0;w<nWidth;w++,pos++)
			{
				if( w< width_margin || w>=(nWidth- width_margin))
				{
					image[pos] = (byte)WHITE_COLOR;
					continue;
				}
				image[pos] = (byte) ~image[pos];
			}
		}
	}

	public static byte[] bitmapToPng(Bitmap bitmap)
	{
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		return stream.toByteArray();
	}

	public static  String timestamp()
	{
		Logger.d("START");
        // The pattern resolves only to the second, so two saves in the same second get the same
        // name and the later one overwrites the earlier.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss");
		String s = format.format(new Date());
		Logger.d("result : " + s);
		return s;
	}
}
