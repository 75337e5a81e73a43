/*
 * Loads the native library biominijni and declares its image routines: background compensation,
 * comparing two frames, preprocessing and template extraction, which BioMiniBase.extractTemplate
 * calls.
 */
package com.norlezo.android;

public class BioMiniJni {
    static
    {
        // Runs once, on first use of the class; if the library fails to load, class initialization
        // fails.
        System.loadLibrary("biominijni");
    }
    /**
     * One-element int[] parameters hand back extra values, as in BioMiniJniCommon.
     */
    public static native int BKCompensateSelf2D(byte[] image, byte[] bgImage, byte[] sclImage, int width, int height);
    public static native int CheckCorrelation(byte[] prevImage, byte[] curImage, int maxCorrTime);
    public static native int GetPreprocessedImage(byte[] bgImage, byte[] normalImage, byte[] analysisImage, byte[] outImage, float alpha, float beta, float gamma, int enhance, int flip, int bgThreshold, int blockSize);
    public static native int ExtractTemplate(byte[] image, int width, int height, byte[] template, int[] templateSize);
}
