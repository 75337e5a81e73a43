/*
 * Drives a BioMini Slim 3 fingerprint scanner over a packet transport, where each command is a
 * 512-byte request packet whose reply is checked against its type, category and command. Starting
 * a capture puts the device in loop mode and reads one normal/analysis frame pair to seed a
 * background image. It then starts a reader thread that pushes frame pairs into a one-slot
 * ImageQueue, and a worker thread that pulls them, preprocesses each against the synthesized
 * background through native calls and reports results to the CaptureListener. Preview mode reports
 * every frame it processes until it is stopped or times out. Capture mode reports only the first
 * frame judged to hold a finger and keeps it in captureImageBuffer. Volatile flags shared by these
 * threads decide when each loop ends, and each reader sends the device stop command when it
 * leaves.
 */
package com.norlezo.devices;

import app.develop.CaptureListener;
import biomini.device.packet.Packet;
import biomini.device.protocol.Code;
import biomini.device.protocol.Command;
import biomini.device.protocol.CommandType;
import biomini.device.protocol.PacketType;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.util.Log;

import com.norlezo.IBioMiniDevice;
import com.norlezo.android.BioMiniJni;
import com.norlezo.util.Logger;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;

/**
 * BioMini Slim 3 장치 클래스
 */
public class BioMiniSlim3 extends BioMiniBase {

    public final String modelName = "BioMini Slim 3";

    public final String ACTION_USB_PERMISSION = "com.norlezo.USB_PERMISSION";

    /**
     * Modes passed to prepareCapture: 0 starts the preview threads and 1 the single-capture
     * threads.
     */
    public final int  BM_MODE_PREVIEW = 0;
    public final int  BM_MODE_CAPTURE = 1;

    /**
     * Passed as the third argument to every CheckCorrelation call in both processing threads.
     */
    private static final int MAX_SCO_CORR_TIME_FULL = 60;

    /**
     * Set by startCapturing and captureSingle, and read by the processing threads through
     * notifyCapture; null means results are not reported.
     */
    public CaptureListener captureListener = null;
    /**
     * True from the start call until a reader thread ends or preparation fails, so startCapturing
     * and captureSingle refuse to start a second capture meanwhile.
     */
    public volatile boolean capturing = false;

    public final int IMAGE_WIDTH  = 400;
    public final int IMAGE_HEIGHT = 500;
    /**
     * 400 * 500 = 200000 bytes, one 8-bit pixel per byte; every frame buffer, and the background,
     * uses this size.
     */
    public final int FRAME_BUFFER_SIZE = IMAGE_WIDTH * IMAGE_HEIGHT;
    public final int BACKGROUND_BUFFER_SIZE = IMAGE_WIDTH * IMAGE_HEIGHT;

    public long lastCaptureTime = 0;

    /**
     * Written by prepareCapture and then rewritten by SynthBGGet for each processed frame, so the
     * worker threads always preprocess against the latest background.
     */
    public byte[] backgroundImage = new byte[BACKGROUND_BUFFER_SIZE];

    /**
     * Loop flags shared between threads: each is set before its thread starts and cleared by
     * stopCaptureLoops, by the reader thread itself, or by the worker once it reports a finger.
     */
    public volatile boolean captureLoopRunning = false;
    public volatile boolean imageProcessRunning = false;
    public volatile boolean previewCaptureRunning = false;
    public volatile boolean previewProcessRunning = false;

    public ImageQueue imageQueue = null;

    /**
     * 200000 + 4096 = 204096 bytes, but only the first 200000 hold the last preprocessed image;
     * getCaptureImageAsRAW_8 hands out the whole array.
     */
    public byte[] captureImageBuffer = new byte[BACKGROUND_BUFFER_SIZE + 4096];
    /**
     * Only clearCaptureImageBuffer touches this buffer, filling it with 0xFF.
     */
    public final byte[] rawImageBuffer = new byte[BACKGROUND_BUFFER_SIZE];



    public BioMiniSlim3() {

        imageQueue = new ImageQueue();

        // 가장 최근 프레임 하나만 유지한다.
        imageQueue.setCapacity(1);
    }

    /**
     * Reads the device mode and, only when it reports CDT_START_FACTORY_MODE, sends the
     * stop-factory-mode request; error codes from getDeviceMode never match, so a failed read
     * changes nothing.
     */
    private void leaveFactoryMode()
    {
        if(transport!=null) {
            // Device Mode 를 변경한다.
            int curMode = getDeviceMode();

            if(curMode == Code.CDT_START_FACTORY_MODE.value())
            {
                setDeviceMode(1);
            }
        }
    }

    /**
     * Returns CDT_STOP_FACTORY_MODE when byte 6 of the raw reply is 1 and CDT_START_FACTORY_MODE
     * for any other value, or -1 for no reply, -2 for a reply that does not match the request, and
     * -3 for a nonzero result.
     */
    private int getDeviceMode() {

        int ret;

        Packet reqPacket = new Packet();
        Packet resPacket = new Packet();

        reqPacket.sequence = 0;

        reqPacket.type = PacketType.PAC_CMD.value();
        reqPacket.category = CommandType.CMT_DEVICE_CTRL.value();
        reqPacket.command = Command.CDT_GET_DEV_MODE.value();

        byte[] reqBytes = reqPacket.toBytes(512);
        transport.write(reqBytes, 512, 1000);
        byte[] resBytes = null;

        // Waits 100 ms so the reply is ready before the single read; there is no retry.
        SystemClock.sleep(100);

        if ((resBytes = transport.read(512)) != null) {
            resPacket.parse(resBytes);

            // A reply matches only if its type, XORed with 0xffffff80, equals the request type and
            // its category and command are the same.
            if (reqPacket.type != (resPacket.type ^ 0xffffff80) || reqPacket.category != resPacket.category || reqPacket.command != resPacket.command) {
                ret = -2;
            } else if (resPacket.result != 0) {
                ret = -3;
            } else {

                if (resBytes[6] == 1) {
                    ret = Code.CDT_STOP_FACTORY_MODE.value();
                } else {
                    ret = Code.CDT_START_FACTORY_MODE.value();
                }
            }
        } else {
            ret = -1;
        }


        return ret;
    }

    /**
     * Only mode 1 sends a request, with a 5000 ms write timeout and a 1 s wait before reading; for
     * any other mode the method returns -1.
     */
    private int setDeviceMode(int mode) {

        int ret = -1;
        Packet reqPacket = new Packet();
        Packet resPacket = new Packet();

        reqPacket.sequence = 0;

        reqPacket.type = PacketType.PAC_CMD.value();
        reqPacket.category = CommandType.CMT_DEVICE_CTRL.value();
        if (mode == 0) {
            reqPacket.command = Code.CDT_START_FACTORY_MODE.value();
        }

        if (mode == 1) {
            reqPacket.command = Code.CDT_STOP_FACTORY_MODE.value();

            byte[] reqBytes = reqPacket.toBytes(512);
            transport.write(reqBytes, 512, 5000);
            byte[] resBytes = null;

            SystemClock.sleep(1000);

            if ((resBytes = transport.read(512)) != null) {
                resPacket.parse(resBytes);

                if (reqPacket.type != (resPacket.type ^ 0xffffff80) || reqPacket.category != resPacket.category || reqPacket.command != resPacket.command) {
                    ret = -2;
                } else {
                    // On a matching reply the device's own result code is returned unchanged.
                    ret = resPacket.result;
                }
            } else {
                ret = -1;
            }
        }

        return ret;
    }

    /**
     * 지문 이미지 캡처 기능을 구현하기 위해 장치를 강제로 Loop Capture 모드로 변경한다.
     *
     * @return 장치 응답 결과 값 / 응답 불일치 : -2 / 응답 없음 : -1
     */
    private int startLoopCapture()
    {
        int ret = -1;

        Packet reqPacket = new Packet();
        Packet resPacket = new Packet();

        reqPacket.sequence = 0;

        reqPacket.type = PacketType.PAC_CMD.value();
        reqPacket.category = CommandType.CMT_CAPTURE.value();
        reqPacket.command = Command.CCT_LOOP.value();

        byte[] reqBytes = reqPacket.toBytes(512);
        transport.write(reqBytes, 512, 1000);
        byte[] resBytes = null;

        // Unlike getDeviceMode there is no wait before reading, and an empty array counts as no
        // reply (-1), just as null does.
        if ((resBytes = transport.read(512)) != null && resBytes.length > 0) {
            resPacket.parse(resBytes);

            if (reqPacket.type != (resPacket.type ^ 0xffffff80) || reqPacket.category != resPacket.category || reqPacket.command != resPacket.command) {

                ret = -2;
            } else {
                ret = resPacket.result;
            }
        } else {
            ret = -1;
        }

        return ret;
    }

    /**
     * 지문 이미지 캡처 기능 구현 후 장치를 Idle 상태로 변경한다.
     *
     * @return 장치 응답 결과 값 / 응답 불일치 : -2 / 응답 없음 : -1
     */
    private int stopCaptureLoop()
    {
        int ret = -1;

        Packet reqPacket = new Packet();
        Packet resPacket = new Packet();

        reqPacket.sequence = 0;

        reqPacket.type = PacketType.PAC_CMD.value();
        reqPacket.category = CommandType.CMT_CAPTURE.value();
        reqPacket.command = Command.CCT_STOP.value();

        byte[] reqBytes = reqPacket.toBytes(512);
        transport.write(reqBytes, 512, 1000);
        byte[] resBytes = null;

        if ((resBytes = transport.read(512)) != null && resBytes.length > 0) {
            resPacket.parse(resBytes);

            if (reqPacket.type != (resPacket.type ^ 0xffffff80) || reqPacket.category != resPacket.category || reqPacket.command != resPacket.command) {
                ret = -2;
            } else {
                ret = resPacket.result;
            }
        } else {
            ret = -1;
        }

        return ret;
    }

    /**
     * Returns 1 once the first frame pair is read and the requested threads have started, or -1 if
     * that pair fails, in which case no thread is started.
     */
    private int prepareCapture(int captureMode)
    {
        int ret = 1;

        lastCaptureTime = System.currentTimeMillis();

        // Drops any frame left from a previous run, so the worker never processes a stale frame.
        imageQueue.clear();

        byte[] normalImageBuffer = new byte[FRAME_BUFFER_SIZE];
        Packet.Frame normalImageInfo = new Packet().new Frame();

        // The loop command's result is not checked; a failure shows up only as a failed frame read
        // on the next line.
        startLoopCapture();
        // The analysis frame is read into a scratch buffer and dropped, but its failure still
        // makes this return nonzero.
        int frameResult = captureFramePair(normalImageBuffer, normalImageInfo);

        // 배경이미지 업데이트
        Logger.d("[BM] SynthBG_Update( ) - pre");
        // Only a frame that was read updates the background.
        if (frameResult == 0) {
            BioMiniJniCommon.SynthBGUpdate(normalImageBuffer, normalImageInfo.width, normalImageInfo.height);
        }
        Logger.d("[BM] SynthBG_Update( )");

        if (frameResult != 0) {
            return -1;
        } else {
            // With exactly one finger reported, the background is rebuilt by BKCompensateSelf2D
            // from a copy of the frame; otherwise the frame itself becomes the background.
            if (normalImageInfo.info.fingerCount == 1) {
                byte[] sclImageBuffer = new byte[BACKGROUND_BUFFER_SIZE];
                byte[] tempbgImageBuffer = Arrays.copyOf(normalImageBuffer, BACKGROUND_BUFFER_SIZE);
                BioMiniJni.BKCompensateSelf2D(tempbgImageBuffer, backgroundImage, sclImageBuffer, IMAGE_WIDTH, IMAGE_HEIGHT);
            } else {
                System.arraycopy(normalImageBuffer, 0, backgroundImage, 0, BACKGROUND_BUFFER_SIZE);
            }

            // Mode 0 starts the preview thread and mode 1 the capture thread. Any other value
            // starts nothing yet still returns 1. Each loop flag is set before its thread starts,
            // so a stop that comes first is kept.
            if (captureMode == BM_MODE_PREVIEW) {
                previewCaptureRunning = true;
                Thread thr = new Thread(new PreviewCaptureThread());
                thr.start();
            }

            if (BM_MODE_CAPTURE == captureMode) {
                captureLoopRunning = true;
                Thread thr = new Thread(new ImageCaptureThread());
                thr.start();
            }
        }

        return ret;
    }

    /**
     * Returns ERR_CAPTURE_FAILED and clears capturing when preparation fails; on OK the preview
     * threads clear capturing when they finish.
     */
    public IBioMiniDevice.ErrorCode startPreview() {
        capturing = true;
        captured = false;

        if (prepareCapture(BM_MODE_PREVIEW) != 1) {
            capturing = false;
            return ErrorCode.ERR_CAPTURE_FAILED;
        }

        return ErrorCode.OK;
    }

    /**
     * Only clears the two reader flags; each reader leaves at its next loop check, sends the stop
     * command and ends its worker, so frames already being read still complete.
     */
    public IBioMiniDevice.ErrorCode stopCaptureLoops()
    {
        captureLoopRunning = false;
        previewCaptureRunning = false;
        return ErrorCode.OK;
    }


    /**
     * Returns 0 only when both reads succeed; the first nonzero result stops it before the
     * analysis frame is requested.
     */
    public int captureFramePair(byte[] image, Packet.Frame info)
    {
        int ret = 0;
        if ((ret = receiveFrame(Code.MDR_FRAME_TYPE_N.value(), image, info)) != 0) {
            return ret;
        }

        Packet.Frame dummyInfo = new Packet().new Frame();
        byte[] dummyImage = new byte[FRAME_BUFFER_SIZE];
        ret = receiveFrame(Code.MDR_FRAME_TYPE_A.value(), dummyImage, dummyInfo);

        return ret;
    }

    /**
     * Returns 0 with image and frame filled, -1 when the reply or the bulk image read is missing,
     * -2 for a mismatched reply, or -3 for a nonzero device result.
     */
    public int receiveFrame(int frameType, byte[] image, Packet.Frame frame)
    {
        int ret = -1;

        Packet reqPacket = new Packet();
        Packet resPacket = new Packet();

        reqPacket.sequence = 0;

        reqPacket.type = PacketType.PAC_CMD.value();
        reqPacket.category = CommandType.CMT_RECEIVE_DATA.value();
        // The low byte holds the low byte of DBI_MDR_BULK_IMAGE and bits 8 to 15 the frame type; a
        // frame type of 3 gives 0x03 in the second byte, and bits above 15 are masked off.
        reqPacket.command = Code.DBI_MDR_BULK_IMAGE.value() & 0xFF | (frameType << 8) & 0xFF00;

        byte[] reqBytes = reqPacket.toBytes(512);
        transport.writeBulk(reqBytes, 512);
        byte[] resBytes = null;

        if ((resBytes = transport.read(512)) != null) {
            resPacket.parse(resBytes);

            if (reqPacket.type != (resPacket.type ^ 0xffffff80) || reqPacket.category != resPacket.category
                    || reqPacket.command != resPacket.command) {
                ret = -2;
            } else if (resPacket.result != 0) {
                ret = -3;
            } else {
                ret = 0;

                // Copies fields into the caller's Frame, because callers keep their own Frame
                // objects rather than the reply packet.
                Packet.Frame received = resPacket.frame;
                frame.length = received.length;
                frame.width = received.width;
                frame.height = received.height;
                frame.info.header[0] = received.info.header[0];
                frame.info.header[1] = received.info.header[1];
                frame.info.brightness = received.info.brightness;
                frame.info.contrast = received.info.contrast;
                frame.info.sharpness = received.info.sharpness;
                frame.info.score = received.info.score;
                frame.info.exposure = received.info.exposure;
                frame.info.gain = received.info.gain;
                frame.info.fingerCount = received.info.fingerCount;
                frame.info.fingerPresent = received.info.fingerPresent;

                frame.flags = received.flags;

                byte[] resImg = null;
                // Only resPacket.frame.length bytes are copied, so image must hold at least that
                // many. A bulk read that returns null fails the frame with -1.
                if ((resImg = transport.readBulk(received.length, 1000)) != null) {
                    System.arraycopy(resImg, 0, image, 0, resPacket.frame.length);
                } else {
                    ret = -1;
                }
            }
        } else {
            ret = -1;
        }

        return ret;
    }

    /**
     * Fills deviceInfo, takes the device out of factory mode if needed, and returns 1 whatever the
     * mode exchange returned.
     */
    @Override
    public int initDevice(int deviceIndex) {

        deviceInfo.deviceName = modelName;
        deviceInfo.deviceSN = "N/A";
        deviceInfo.versionSDK = sdkVersion;
        deviceInfo.scannerType = IBioMiniDevice.ScannerType.BIOMINI_SLIM3;

        leaveFactoryMode();

        return 1;
    }

    /**
     * Reader for preview: starts the worker and then reads frame pairs until a read fails,
     * previewCaptureRunning is cleared or timeoutMillis has passed since the loop began.
     */
    class PreviewCaptureThread implements Runnable {
        public void run() {
            // The processing thread keeps its own flag, set before it starts.
            previewProcessRunning = true;
            Thread thr = new Thread(new PreviewProcessThread());
            thr.start();

            long tsTimeout;

            int frameIndex = 0;

            tsTimeout = System.currentTimeMillis();

            // The condition is tested after each pair, so at least one pair is requested even if
            // the flag was already cleared.
            do {
                byte[] normalImageBuffer = new byte[FRAME_BUFFER_SIZE];
                Packet.Frame normalImageInfo = new Packet().new Frame();
                byte[] analysisImageBuffer = new byte[FRAME_BUFFER_SIZE];
                Packet.Frame analysisImageInfo = new Packet().new Frame();

                int index = frameIndex++;
                // Fresh buffers and a fresh ImageInfo each pass, because the queued item is still
                // owned by the worker after enqueue returns.
                ImageInfo imageInfo = new ImageInfo();

                imageInfo.index = index;

                imageInfo.requestTime = System.currentTimeMillis();

                if (receiveFrame(Code.MDR_FRAME_TYPE_N.value(), normalImageBuffer, normalImageInfo) != 0) {
                    break;
                }
                imageInfo.normalFrameTime = System.currentTimeMillis();

                if (receiveFrame(Code.MDR_FRAME_TYPE_A.value(), analysisImageBuffer, analysisImageInfo) != 0) {
                    break;
                }
                imageInfo.analysisFrameTime = System.currentTimeMillis();

                int fingerCount = normalImageInfo.info.fingerCount;
                // In preview a frame counts as holding a finger when the normal frame reports any
                // finger.
                imageInfo.fingerOn = fingerCount > 0;

                imageInfo.normalImage = normalImageBuffer;
                imageInfo.normalFrameInfo = normalImageInfo;
                imageInfo.analysisImage = analysisImageBuffer;
                imageInfo.analysisFrameInfo = analysisImageInfo;

                synchronized (imageQueue) {
                    // With capacity 1, an item the worker has not taken yet is replaced, so a slow
                    // worker skips frames instead of falling behind.
                    imageQueue.enqueue(imageInfo);
                }

            } while (previewCaptureRunning && ((System.currentTimeMillis() - tsTimeout) < timeoutMillis));

            // Sends the stop command, then ends the worker; a frame already dequeued is still
            // finished and reported.
            stopCaptureOf(BioMiniSlim3.this);
            previewProcessRunning = false;

            capturing = false;
        }
    }

    /**
     * Worker for preview: spins on the queue, preprocesses each frame and reports every one to the
     * listener, flagged as high quality.
     */
    class PreviewProcessThread implements Runnable {
        public void run() {
            int frameCount = 0;

            byte[] lastNormalImage = new byte[FRAME_BUFFER_SIZE];

            while(previewProcessRunning && imageQueue != null) {
                // isEmpty and dequeue take the lock separately, so another thread may take the frame first.
                // The null check after dequeue covers that case.
                if(imageQueue.isEmpty()) {
                    continue;
                }

                ImageInfo item = null;
                synchronized (imageQueue) {
                    item = imageQueue.dequeue();
                }

                if(item == null) {
                    continue;
                }

                // Feeds each frame into the native background model, then copies the synthesized
                // background back into backgroundImage for the preprocessing below.
                BioMiniJniCommon.SynthBGUpdate(item.normalImage, IMAGE_WIDTH, IMAGE_HEIGHT);
                int[] synth_bg_width = new int[1];
                int[] synth_bg_height = new int[1];
                BioMiniJniCommon.SynthBGGet(backgroundImage, synth_bg_width, synth_bg_height);
                Logger.d("[BM] SynthBGGet(" + synth_bg_width[0]  + " x " +  synth_bg_height[0] + ")" );

                boolean fullImage = item.fingerOn;
                int scoValue;
                // The first frame has nothing before it, so it is compared with itself.
                if (0 == frameCount) {
                    scoValue = BioMiniJni.CheckCorrelation(item.normalImage, item.normalImage, MAX_SCO_CORR_TIME_FULL);
                } else {
                    scoValue = BioMiniJni.CheckCorrelation(lastNormalImage, item.normalImage, MAX_SCO_CORR_TIME_FULL);
                }

                // Keeps this frame for the next correlation check; the copy is needed because each
                // item's buffer is new on every pass.
                System.arraycopy(item.normalImage, 0, lastNormalImage, 0, BACKGROUND_BUFFER_SIZE);

                byte[] preprocessedImage = new byte[FRAME_BUFFER_SIZE];

                // A finger frame with a correlation result of 1 uses the analysis frame as the
                // third input; a finger frame otherwise uses the normal frame twice; frames
                // without a finger use zero weights and mode 0.
                if (fullImage && scoValue == 1) {
                    BioMiniJni.GetPreprocessedImage(backgroundImage,
                            item.normalImage, item.analysisImage, preprocessedImage,
                            1.0f, 0.4f, 0.03f,
                            1, 0, 200, 64);
                } else if (fullImage) {
                    BioMiniJni.GetPreprocessedImage(backgroundImage,
                            item.normalImage, item.normalImage, preprocessedImage,
                            1.0f, 0.4f, 0.03f,
                            1, 0, 200, 64);
                } else {
                    BioMiniJni.GetPreprocessedImage(backgroundImage,
                            item.normalImage, item.normalImage, preprocessedImage,
                            0.f, 0.f, 0.f,
                            0, 0, 200, 64);
                }
                item.processedTime = System.currentTimeMillis();
                notifyCapture(captureListener, preprocessedImage, IMAGE_WIDTH, IMAGE_HEIGHT, true);

                // Updated after notifying, and captured is not set in preview, so
                // getCaptureImageAsRAW_8 still returns null unless an earlier capture set it.
                System.arraycopy(preprocessedImage, 0, captureImageBuffer, 0, item.normalImage.length);

                frameCount++;
            }
        }
    }

    /**
     * Reader for single capture: reads frame pairs and marks the first frame that meets the finger
     * test, after which it stops reading.
     */
    class ImageCaptureThread implements Runnable {

        public int frameCount = 0;
        public int sufficientFrameCount = 0;
        /**
         * Indexed by the inherited level, which must lie between 0 and 7 for this lookup to stay
         * in bounds.
         */
        public int[] levelFrameCounts = {5, 4, 4, 3, 3, 3, 2, 2};
        public int[] levelThresholds = {200, 180, 160, 140, 120, 100, 80, 60};

        public void run() {

            imageProcessRunning = true;
            Thread thr = new Thread(new ImageProcessThread());
            thr.start();

            int frameRecvIndex = 0;

            // 여러 손가락이 감지된 연속 프레임 수
            int twoFingerCountCont = 0;
            boolean fingerQueued = false;

            while (captureLoopRunning) {

                byte[] normalImageBuffer = new byte[FRAME_BUFFER_SIZE];
                Packet.Frame normalImageInfo = new Packet().new Frame();
                byte[] analysisImageBuffer = new byte[FRAME_BUFFER_SIZE];
                Packet.Frame analysisImageInfo = new Packet().new Frame();

                int index = frameRecvIndex++;
                ImageInfo imageInfo = new ImageInfo();

                imageInfo.index = index;

                imageInfo.requestTime = System.currentTimeMillis();

                if (receiveFrame(Code.MDR_FRAME_TYPE_N.value(), normalImageBuffer, normalImageInfo) != 0) {
                    break;
                }
                imageInfo.normalFrameTime = System.currentTimeMillis();

                if (receiveFrame(Code.MDR_FRAME_TYPE_A.value(), analysisImageBuffer, analysisImageInfo) != 0) {
                    break;
                }
                imageInfo.analysisFrameTime = System.currentTimeMillis();

                int fingerCount = normalImageInfo.info.fingerCount;

                // The count goes up on each frame reporting more than one finger, and is reset
                // only while it is 2 or less; once it passes 2, single-finger frames no longer
                // clear it.
                if(fingerCount > 1)
                {
                    twoFingerCountCont++;
                }
                else if(twoFingerCountCont <= 2)
                {
                    twoFingerCountCont = 0;
                }

                imageInfo.normalImage = normalImageBuffer;
                imageInfo.normalFrameInfo = normalImageInfo;
                imageInfo.analysisImage = analysisImageBuffer;
                imageInfo.analysisFrameInfo = analysisImageInfo;

                int fingerPresent = imageInfo.analysisFrameInfo.info.fingerPresent == 1 ? 1:0;

                // At level 0 the threshold is 5 + 2 = 7, so at least 8 counted frames are needed,
                // and the analysis score must be below 990 with a finger present.
                if (twoFingerCountCont > (levelFrameCounts[level]+ 2)
                        && analysisImageInfo.info.score < 990
                        && fingerPresent != 0) {
                    imageInfo.fingerOn = true;
                    fingerQueued = true;

                    // Clearing the flag ends this loop after the marked frame is queued, so it is
                    // the last frame handed to the worker.
                    captureLoopRunning = false;
                } else {
                    imageInfo.fingerOn = false;
                }

                // The marked frame may overwrite an unread earlier frame, but nothing can
                // overwrite it, because this is the last enqueue.
                synchronized (imageQueue) {
                    imageQueue.enqueue(imageInfo);
                }

            }

            stopCaptureOf(BioMiniSlim3.this);
            // Without a finger frame (aborted, or a frame read failed) the processing thread has
            // nothing to wait for, so it is stopped here.
            if (!fingerQueued) {
                imageProcessRunning = false;
            }

            capturing = false;
        }
    }

    /**
     * Worker for single capture: preprocesses queued frames and finishes at the first one marked
     * fingerOn.
     */
    class ImageProcessThread implements Runnable {
        public void run() {
            // Counts processed frames only so the first one is compared with itself.
            int frameCount = 0;

            byte[] lastNormalImage = new byte[FRAME_BUFFER_SIZE ];

            while(imageProcessRunning && imageQueue != null) {
                if(imageQueue.isEmpty()) {
                    continue;
                }

                ImageInfo item = null;
                synchronized (imageQueue) {
                    item = imageQueue.dequeue();
                }

                if(item == null) {
                    continue;
                }

                boolean fingerFlag = item.fingerOn;

                Logger.d("[BM] FingerOn : " + fingerFlag);

                // Same background update and copy-back as the preview worker, done for every
                // frame, with or without a finger.
                BioMiniJniCommon.SynthBGUpdate(item.normalImage, IMAGE_WIDTH, IMAGE_HEIGHT);
                int[] synth_bg_width = new int[1];
                int[] synth_bg_height = new int[1];
                BioMiniJniCommon.SynthBGGet(backgroundImage, synth_bg_width, synth_bg_height);
                Logger.d("[BM] SynthBGGet(" + synth_bg_width[0] + " x " + synth_bg_height[0] + ")");

                int scoValue;
                if (0 == frameCount) {
                    scoValue = BioMiniJni.CheckCorrelation(item.normalImage, item.normalImage, MAX_SCO_CORR_TIME_FULL);
                } else {
                    scoValue = BioMiniJni.CheckCorrelation(lastNormalImage, item.normalImage, MAX_SCO_CORR_TIME_FULL);
                }

                System.arraycopy(item.normalImage, 0, lastNormalImage, 0, BACKGROUND_BUFFER_SIZE);

                byte[] preprocessedImage = new byte[FRAME_BUFFER_SIZE];

                // The same three input and weight choices as the preview worker, keyed on the
                // reader's fingerOn mark.
                if (fingerFlag && scoValue == 1) {
                    BioMiniJni.GetPreprocessedImage(backgroundImage,
                            item.normalImage, item.analysisImage, preprocessedImage,
                            1.0f, 0.4f, 0.03f,
                            1, 0, 200, 64);
                } else if (fingerFlag) {
                    BioMiniJni.GetPreprocessedImage(backgroundImage,
                            item.normalImage, item.normalImage, preprocessedImage,
                            1.0f, 0.4f, 0.03f,
                            1, 0, 200, 64);
                } else {
                    BioMiniJni.GetPreprocessedImage(backgroundImage,
                            item.normalImage, item.normalImage, preprocessedImage,
                            0.f, 0.f, 0.f,
                            0, 0, 200, 64);
                }



                item.processedTime = System.currentTimeMillis();

                // The first fingerOn frame is copied and marked captured, then reported (its template is
                // extracted from the copy), then this thread stops. Frames without a finger are preprocessed
                // but never reported.
                if (fingerFlag) {
                    System.arraycopy(preprocessedImage, 0, captureImageBuffer, 0, item.normalImage.length);
                    captured = true;

                    notifyCapture(captureListener, preprocessedImage, IMAGE_WIDTH, IMAGE_HEIGHT, true);

                    imageProcessRunning = false;

                    break;
                }

                frameCount++;
            }
        }
    }


    /**
     * A FIFO whose enqueue drops the oldest frames so no more than capacity remain; only isEmpty
     * locks the queue itself, so the threads wrap enqueue and dequeue in synchronized blocks on
     * the same object.
     */
    public class ImageQueue {
        public Queue<ImageInfo> frames;
        public int capacity = 10;

        public ImageQueue() {
            frames = new LinkedList<ImageInfo>();
        }

        public void setCapacity(int capacity) {
            this.capacity = capacity;
        }

        public void enqueue(ImageInfo image) {
            // With capacity 1, an existing frame is removed before the new one is added, so the
            // queue holds only the latest frame.
            while(frames.size() >= capacity) {
                frames.poll();
            }
            frames.offer(image);
        }

        /**
         * Returns null when the queue is empty.
         */
        public ImageInfo dequeue() {
            return frames.poll();
        }

        public synchronized boolean isEmpty() { return frames.isEmpty(); }

        public void clear() { frames.clear(); }
    }

    /**
     * One frame pair with its millisecond timestamps from request to processing, and the reader's
     * fingerOn decision.
     */
    public class ImageInfo {
        public int index;
        public long requestTime;
        public long normalFrameTime;
        public long analysisFrameTime;
        public long processedTime;

        public byte[] normalImage;
        public Packet.Frame normalFrameInfo;
        public byte[] analysisImage;
        public Packet.Frame analysisFrameInfo;

        public boolean fingerOn = false;
    }


    /**
     * Matches the size of the valid image in captureImageBuffer, not the array's full length.
     */
    @Override
    public int getImageBufferSize() {
        return BACKGROUND_BUFFER_SIZE;
    }

    /**
     * Extended mode is not supported: the three mode setters record ERR_NOT_SUPPORTED and return
     * false.
     */
    @Override
    public boolean enableExtendedMode() {
        lastError = ErrorCode.ERR_NOT_SUPPORTED;
        return false;
    }

    @Override
    public boolean disableExtendedMode() {
        lastError = ErrorCode.ERR_NOT_SUPPORTED;
        return false;
    }

    @Override
    public boolean resetExtendedMode() {
        lastError = ErrorCode.ERR_NOT_SUPPORTED;
        return false;
    }

    @Override
    public boolean isExtendedModeEnabled() {
        return false;
    }

    /**
     * Returns false without a listener. A bitmap is built only when captureImage is set, and a
     * template is extracted when either template flag is set; a null captureOption skips both.
     * onCapture is called only when onCaptureEx returns false.
     */
    @Override
    public boolean notifyCapture(CaptureListener captureListener, byte[] captureImage, int width, int height, boolean is_high_quality_fp) {

        if (captureListener != null) {
            IBioMiniDevice.FingerState fingerState = new IBioMiniDevice.FingerState(is_high_quality_fp);

            IBioMiniDevice.TemplateData templateData = null;
            Bitmap bmp = null;

            if (captureOption != null && captureOption.captureImage) {
                bmp = util.toBitmap(captureImage, width, height);
            }

            if (captureOption != null && (captureOption.extractParam.captureTemplate || captureOption.captureTemplate)) {
                // Runs after the caller has copied the image into captureImageBuffer in capture
                // mode, so extraction can work from that buffer.
                templateData = extractTemplate();
            }

            if (!captureListener.onCaptureEx(this, captureOption, bmp, templateData, fingerState)) {
                captureListener.onCapture(this, fingerState);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * The option and listener arguments are not read here; the thread uses the captureOption and
     * captureListener fields, so those must be set first.
     */
    public IBioMiniDevice.ErrorCode startImageCapture(IBioMiniDevice.CaptureOption option, CaptureListener listener) {
        capturing = true;
        captured = false;

        if (prepareCapture(BM_MODE_CAPTURE) != 1) {
            capturing = false;
            return ErrorCode.ERR_CAPTURE_FAILED;
        }

        return ErrorCode.OK;
    }

    /**
     * Auto capture is not supported; the error code is recorded and returned.
     */
    @Override
    public int captureAuto(IBioMiniDevice.CaptureOption option, CaptureListener listener) {
        lastError = ErrorCode.ERR_NOT_SUPPORTED;
        return lastError.value();
    }

    /**
     * Returns ERR_CAPTURE_RUNNING as an int while any capture is active; otherwise it stores the
     * option and listener and starts a preview.
     */
    @Override
    public int startCapturing(CaptureOption captureOption, CaptureListener listener) {
        int captureChk = -1;

        if (capturing) {
            captureChk = ErrorCode.ERR_CAPTURE_RUNNING.value();
        } else {
            this.captureOption = captureOption;
            this.captureListener = listener;

            // ERR_CAPTURE_FAILED when the first frame pair can't be read, else OK.
            captureChk = startPreview().value();
        }

        return captureChk;
    }

    /**
     * Always returns OK's value, because the stop only clears flags.
     */
    @Override
    public int abortCapturing() {
        return stopCaptureLoops().value();
    }

    /**
     * In async mode it returns true once the thread starts, whatever startImageCapture then
     * returns; in sync mode it returns true only when the capture threads were started, before any
     * finger is found.
     */
    @Override
    public boolean captureSingle(IBioMiniDevice.CaptureOption option, CaptureListener listener, boolean asyncMode) {
        boolean ret=false;

        if (capturing) {
            // The listener is passed as the first argument of its own error callback.
            listener.onCaptureError(listener, ErrorCode.ERR_CAPTURE_RUNNING.value(), "Capture is running.");
            ret = false;
        } else {
            this.captureOption = option;
            this.captureListener = listener;

            if (asyncMode) {
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        BioMiniSlim3.this.startImageCapture(option, listener);
                    }
                };
                Thread t = new Thread(r);
                t.start();
                ret = true;
            } else {
                ret = startImageCapture(option, listener) == ErrorCode.OK;
            }
        }
        return ret;
    }

    /**
     * Reflects the volatile flag, so other threads see it once a reader thread ends.
     */
    @Override
    public boolean isCapturing() {

        return capturing;
    }

    /**
     * The image options are not read; the result is the same as getCaptureImageAsRAW_8.
     */
    @Override
    public byte[] getCapturedBuffer(IBioMiniDevice.ImageOptions option) {
        return getCaptureImageAsRAW_8();
    }

    /**
     * Returns the live buffer rather than a copy, so a later capture or flip changes what the
     * caller holds.
     */
    @Override
    public byte[] getCaptureImageAsRAW_8() {

        if (!captured) {
            lastError = ErrorCode.ERR_NOT_CAPTURED;
            return null;
        }

        return captureImageBuffer;
    }

    /**
     * Returns false and does nothing unless a capture is marked; afterwards the image getters
     * return null with ERR_NOT_CAPTURED.
     */
    @Override
    public boolean clearCaptureImageBuffer() {

        if (captured) {
            Arrays.fill(rawImageBuffer, 0, BACKGROUND_BUFFER_SIZE, (byte) 0xFF);
            captured = false;
            Logger.d("set isCaptured false(UFA_ClearCaptureImageBuffer)");
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int getImageWidth() {
        return IMAGE_WIDTH;
    }

    @Override
    public int getImageHeight() {
        return IMAGE_HEIGHT;
    }

    /**
     * Needs a marked capture; lastError is then set from the native encoder's result, whether it
     * succeeds or fails.
     */
    @Override
    public byte[] getCaptureImageAs19794_4() {

        if (!captured) {
            lastError = ErrorCode.ERR_NOT_CAPTURED;
            return null;
        }

        byte[] ret = null;

        if(getImageWidth() <= 0 || getImageHeight() <= 0)
        {
            lastError = ErrorCode.ERR_NOT_INITIALIZED;
            return ret;
        }

        // 400 * 500 + 1024 = 201024 bytes are reserved for the encoded record. recordSize[0]
        // returns its actual length.
        int recordBufferSize = getImageWidth() * getImageHeight() + 1024;
        byte[] record = new byte[recordBufferSize];
        int[] recordSize = new int[4];

        int result = BioMiniJniCommon.GetCaptureImageBufferTo197944ImageBuffer(captureImageBuffer, getImageWidth(), getImageHeight(), record, recordSize);
        lastError = ErrorCode.fromInt(result);

        if (result == ErrorCode.OK.value())
        {
            // Trims the output to the length the encoder reports in recordSize[0].
            ret = new byte[recordSize[0]];
            System.arraycopy(record, 0, ret, 0, recordSize[0]);
        }
        else {
            Log.e(modelName, "19794_4 encoding failed");
            ret = null;
        }

        return ret;
    }

    /**
     * Works in place on the first 200000 bytes of captureImageBuffer through a temporary copy,
     * without checking captured.
     */
    @Override
    public void flipCaptureImageVertically() {
        int height = getImageHeight();
        int imageSize = getImageWidth() * height;
        byte[] temp = new byte[imageSize];

        // Row y moves to row 499 - y; each row keeps its order, so pixel (x, y) moves to (x, 499 - y).
        for (int i = 0; i < imageSize ; i++)
        {
            // For i = 0 the source is row 499, index 499 * 400 = 199600, so the top row of the
            // result is the old bottom row.
            temp[i] = captureImageBuffer[(height - 1 - i / getImageWidth()) * getImageWidth() + i % getImageWidth()];
        }

        System.arraycopy(temp, 0, captureImageBuffer, 0, imageSize);
    }

    /**
     * Opens the native liveness module, scores the image as 400 x 500, closes the module, and
     * returns the float score cut toward zero.
     */
    @Override
    public int getLfdScoreFromImageFile(byte[] image) {
        float[] score = new float[1];
        BioMiniJniCommon.LFDInit(1);
        BioMiniJniCommon.LFDGetResult(image, IMAGE_WIDTH, IMAGE_HEIGHT, 8, score);
        BioMiniJniCommon.LFDClose();
        return (int) score[0];
    }

    /**
     * Wakes one thread waiting on this object's monitor; the synchronized modifier supplies the
     * lock that notify requires.
     */
    @Override
    public synchronized void notifyWaitingThread() {
        notify();
    }

    /**
     * Sends the device stop-capture command for the given device; the reader threads call it when
     * their loops end.
     */
    public static int stopCaptureOf(BioMiniSlim3 ctx) {
        return ctx.stopCaptureLoop();
    }

    /**
     * Returns the device's buffer itself, so the caller sees later writes to it.
     */
    public static byte[] getCaptureBuffer(BioMiniSlim3 ctx) {
        return ctx.captureImageBuffer;
    }

}
