/*
 * Declares the device API together with the value types that move through a capture. A
 * CaptureOption goes in, and a CaptureListener gets back an image, a TemplateData and a
 * FingerState. Int results map to ErrorCode, whose OK is 0.
 */
package com.norlezo;

import app.develop.CaptureListener;

/**
 * The device API of a BioMini fingerprint scanner.
 */
public interface IBioMiniDevice {

    class ExtractParam {
        public boolean captureTemplate = false;
    }

    /**
     * By default a capture yields an image but no template.
     */
    class CaptureOption {
        public boolean captureImage = true;
        public boolean captureTemplate = false;
        public ExtractParam extractParam = new ExtractParam();
    }

    class ImageOptions {
    }

    enum TemplateType {
        NORLEZO
    }

    /**
     * Holds the template bytes, their type and a quality value.
     */
    class TemplateData {
        public byte[] data;
        public TemplateType type;
        public int quality;

        public TemplateData(byte[] data, TemplateType type, int quality) {
            this.data = data;
            this.type = type;
            this.quality = quality;
        }
    }

    class FingerState {
        public boolean isFingerExist;

        public FingerState(boolean isFingerExist) {
            this.isFingerExist = isFingerExist;
        }
    }

    /**
     * OK is 0 and each failure is a distinct negative value, so a negative int result can be
     * looked up here.
     */
    enum ErrorCode {
        OK(0),
        ERR_NOT_SUPPORTED(-1),
        ERR_CAPTURE_RUNNING(-2),
        ERR_NOT_CAPTURED(-3),
        ERR_NOT_INITIALIZED(-4),
        ERR_CAPTURE_FAILED(-5);

        private final int value;

        ErrorCode(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }

        /**
         * Returns null for a value that no code has.
         */
        public static ErrorCode fromInt(int value) {
            // Linear search over all the constants, comparing the stored value.
            for (ErrorCode code : values()) {
                if (code.value == value) {
                    return code;
                }
            }
            // Callers must handle null for any value that has no constant.
            return null;
        }
    }

    enum ScannerType {
        BIOMINI_SLIM3
    }

    class DeviceInfo {
        public String deviceName;
        public String deviceSN;
        public String versionSDK;
        public ScannerType scannerType;
    }

    boolean isSupported();

    boolean isReady();

    boolean isAvailable();

    boolean isCapturing();

    boolean needsCalibration();

    /**
     * The result is an int of status bits chosen by nFlags, not an ErrorCode.
     */
    int getSensorStatus(int nFlags);

    int getLastError();

    void reset();

    void release();

    int initDevice(int deviceIndex);

    int captureAuto(CaptureOption option, CaptureListener listener);

    /**
     * Returns a boolean, unlike captureAuto and startCapturing, which return ints.
     */
    boolean captureSingle(CaptureOption option, CaptureListener listener, boolean asyncMode);

    int startCapturing(CaptureOption option, CaptureListener listener);

    int abortCapturing();

    byte[] getCapturedBuffer(ImageOptions option);

    boolean clearCaptureImageBuffer();

    int getImageWidth();

    int getImageHeight();

    int getImageBufferSize();

    byte[] getCaptureImageAsRAW_8();

    byte[] getCaptureImageAs19794_4();

    void flipCaptureImageVertically();

    /**
     * Takes a whole image as bytes and returns the liveness score as an int.
     */
    int getLfdScoreFromImageFile(byte[] image);

    boolean enableExtendedMode();

    boolean disableExtendedMode();

    boolean resetExtendedMode();

    boolean isExtendedModeEnabled();
}
