/*
 * Collects what a device delivers to a CaptureListener and offers await, which tests poll until a
 * capture has finished. onCaptureEx stores each template and image and returns true,
 * onCaptureError stores the error code, and onCapture ignores finger-state callbacks.
 */
package com.norlezo.devices;

import android.graphics.Bitmap;

import app.develop.CaptureListener;

import com.norlezo.IBioMiniDevice;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * A caller's capture listener that records what the device hands it.
 */
class RecordingListener implements CaptureListener {
    /**
     * Copy-on-write lists, because the device calls back from its own threads while the test
     * thread reads sizes and elements.
     */
    final List<Bitmap> images = new CopyOnWriteArrayList<>();
    final List<IBioMiniDevice.TemplateData> templates = new CopyOnWriteArrayList<>();
    final List<Integer> errors = new CopyOnWriteArrayList<>();

    @Override
    public boolean onCaptureEx(Object context, IBioMiniDevice.CaptureOption option, Bitmap image, IBioMiniDevice.TemplateData template, IBioMiniDevice.FingerState state) {
        // The template is added before the image, so a test that waits on images.size() already
        // finds the matching template in place.
        templates.add(template);
        images.add(image);
        return true;
    }

    @Override
    public void onCapture(Object context, IBioMiniDevice.FingerState state) {
    }

    @Override
    public void onCaptureError(Object context, int errorCode, String message) {
        errors.add(errorCode);
    }

    /** Waits up to a minute for the condition; fails the test if it never holds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Uses a one-minute deadline rather than a fixed number of polls, so slow machines still
        // pass.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Sleeping 5 ms between checks gives the callback threads time to run.
            Thread.sleep(5);
        }
    }
}
