/*
 * Loads biominijnitest and declares its native that fills a dummy template.
 */
package com.norlezo.android;

public class BioMiniJniTest {
    static
    {
        System.loadLibrary("biominijnitest");
    }
    public static native int CreateDummyTemplate(byte[] template, int[] templateSize, int maxSize);
}
