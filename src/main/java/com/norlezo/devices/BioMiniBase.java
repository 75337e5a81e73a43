package com.norlezo.devices;

import app.develop.CaptureListener;

import com.norlezo.IBioMiniDevice;
import com.norlezo.android.BioMiniJni;
import com.norlezo.usb.UsbHandlerAndroidSlim3;

import java.util.Arrays;

/**
 * What every BioMini device shares: its state, template extraction, and the answers a device
 * gives from that state where it has nothing of its own to say.
 */
public abstract class BioMiniBase implements IBioMiniDevice {

    private static final int TEMPLATE_BUFFER_SIZE = 1024;

    /** The USB link to the sensor, set by the caller before initDevice. */
    public UsbHandlerAndroidSlim3 transport = null;
    public volatile boolean captured = false;
    public DeviceInfo deviceInfo = new DeviceInfo();
    public String sdkVersion = "1.0.0";
    /** How long a preview runs at most. */
    public long timeoutMillis = 10000;
    /** Capture sensitivity, 0 to 7. */
    public int level = 0;
    public ErrorCode lastError = ErrorCode.OK;
    public CaptureOption captureOption = null;
    public CaptureOption currentCaptureOption = null;

    /**
     * Builds a template from the captured 8-bit image; null when nothing is captured or the
     * extraction fails.
     */
    public TemplateData extractTemplate() {
        byte[] image = getCaptureImageAsRAW_8();
        if (image == null) {
            return null;
        }
        byte[] template = new byte[TEMPLATE_BUFFER_SIZE];
        int[] templateSize = new int[1];
        if (BioMiniJni.ExtractTemplate(image, getImageWidth(), getImageHeight(), template, templateSize) != ErrorCode.OK.value()) {
            return null;
        }
        return new TemplateData(Arrays.copyOf(template, templateSize[0]), TemplateType.NORLEZO, 0);
    }

    @Override
    public boolean isSupported() {
        return deviceInfo.scannerType != null;
    }

    @Override
    public boolean isReady() {
        return isAvailable() && !isCapturing();
    }

    @Override
    public boolean isAvailable() {
        return transport != null;
    }

    @Override
    public boolean needsCalibration() {
        return false;
    }

    /**
     * Bit 0: available, bit 1: capturing, bit 2: an image is captured; masked by nFlags.
     */
    @Override
    public int getSensorStatus(int nFlags) {
        int status = (isAvailable() ? 1 : 0) | (isCapturing() ? 2 : 0) | (captured ? 4 : 0);
        return status & nFlags;
    }

    @Override
    public int getLastError() {
        return lastError.value();
    }

    @Override
    public void reset() {
        abortCapturing();
        captured = false;
        lastError = ErrorCode.OK;
    }

    @Override
    public void release() {
        abortCapturing();
        transport = null;
    }

    @Override
    public int initDevice(int deviceIndex) {
        deviceInfo.versionSDK = sdkVersion;
        lastError = ErrorCode.OK;
        return 1;
    }

    @Override
    public int getImageBufferSize() {
        return getImageWidth() * getImageHeight();
    }

    private boolean extendedModeNotSupported() {
        lastError = ErrorCode.ERR_NOT_SUPPORTED;
        return false;
    }

    @Override
    public boolean enableExtendedMode() {
        return extendedModeNotSupported();
    }

    @Override
    public boolean disableExtendedMode() {
        return extendedModeNotSupported();
    }

    @Override
    public boolean resetExtendedMode() {
        return extendedModeNotSupported();
    }

    @Override
    public boolean isExtendedModeEnabled() {
        return false;
    }

    /**
     * Hands the image, with a template when the option asks for one, to the listener.
     */
    public boolean notifyCapture(CaptureListener captureListener, byte[] captureImage, int width, int height, boolean is_high_quality_fp) {
        if (captureListener == null) {
            return false;
        }
        currentCaptureOption = captureOption;
        boolean wantsTemplate = captureOption != null && captureOption.captureTemplate;
        return captureListener.onCaptureEx(this, captureOption, util.toBitmap(captureImage, width, height),
                wantsTemplate ? extractTemplate() : null, new FingerState(is_high_quality_fp));
    }

    /**
     * Swaps the captured image's rows top to bottom.
     */
    @Override
    public void flipCaptureImageVertically() {
        byte[] image = getCaptureImageAsRAW_8();
        int width = getImageWidth();
        if (image == null || image.length < width * getImageHeight()) {
            return;
        }
        byte[] row = new byte[width];
        for (int top = 0, bottom = getImageHeight() - 1; top < bottom; top++, bottom--) {
            System.arraycopy(image, top * width, row, 0, width);
            System.arraycopy(image, bottom * width, image, top * width, width);
            System.arraycopy(row, 0, image, bottom * width, width);
        }
    }

    public synchronized void notifyWaitingThread() {
        notifyAll();
    }
}
