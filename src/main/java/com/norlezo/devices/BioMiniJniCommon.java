/*
 * Declares static native image, background, live-finger and template-quality routines backed by
 * the "biominicommon" library. The library loads once, when the class is first initialised.
 * Single-element array parameters such as safBufferSize, bgWidth and score let native code hand
 * back extra values, since Java passes ints by value.
 */
package com.norlezo.devices;

public class BioMiniJniCommon {
    /**
     * If the library cannot be found, loadLibrary throws UnsatisfiedLinkError and class
     * initialisation fails, so every method here becomes unusable.
     */
    static
    {
        System.loadLibrary("biominicommon");
    }
    public static native int GetCaptureImageBufferTo197944ImageBuffer(byte[] rawBuf, int width, int height, byte[] safBuffer, int safBufferSize[]);
    public static native int SynthBGRegistration(byte[] image, int nWidth, int nHeight, int nBlockX, int nBlockY);
    public static native int SynthBGUpdate(byte[] imageBuffer, int imageWidth, int imageHeight);
    public static native int SynthBGGet(byte[] bgBuffer, int[] bgWidth, int[] bgHeight);
    public static native int LFDInit(int maxSampleSize);
    public static native int LFDClose();
    public static native int LFDGetResult(byte[] rawBuf, int width, int height, int bpp, float[] score);
    public static native int getTempleteQualityEx(byte[] tempData, int length, int sensorType);
    public static native int getResizeImage(byte[] srcbuf, int srcwidth, int srcheight, byte[] dstbuf, int dstwidth, int dstheight);
    public static native int DetectFingerprintArea_For_Background(byte[] srcImg, byte[] workImg, int nImageSizeX, int nImageSizeY, int mscale,int bgThreshold, int grayTHold);
    public static native int DetectFingerprintArea(byte[] srcImg, byte[]  workImg, int nImageSizeX, int nImageSizeY,int mscale,int bgThreshold, int grayTHold);
    public static native int GetAvg(int[] pData);
}
