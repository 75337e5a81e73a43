/*
 * Exercises BioMiniSlim3 over a FakeSensor attached through UsbHandlerAndroidSlim3, with
 * RecordingListener collecting what each capture delivers. A fresh sensor and device are built
 * before each test. placeFinger feeds an image whose left columns are dark, so a processed capture
 * can be checked pixel by pixel: darkened columns come out as 17 and the rest as 0xFF. The tests
 * cover init leaving factory mode, single and preview capture, refusal of a second capture,
 * cleanup after failure or abort, the 19794-4 record, vertical flip, buffer clearing, the LFD
 * score and the fake device.
 */
package com.norlezo.devices;

import static com.norlezo.devices.RecordingListener.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.hardware.usb.UsbDevice;

import biomini.device.protocol.Code;
import biomini.device.protocol.Command;
import biomini.device.protocol.CommandType;

import com.norlezo.IBioMiniDevice;
import com.norlezo.IBioMiniDevice.ErrorCode;
import com.norlezo.usb.UsbHandlerAndroidSlim3;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sensor.FakeSensor;

@RunWith(RobolectricTestRunner.class)
public class BioMiniSlim3Test {

    /**
     * One 8-bit value per pixel, which is the length of every image these tests build.
     */
    private static final int PIXELS = FakeSensor.WIDTH * FakeSensor.HEIGHT;
    /**
     * Packs the command type into the upper 16 bits and the command into the lower 16, the same
     * packing sensor.commands() is searched with, so a stop sent during capture can be found
     * there.
     */
    private static final int CCT_STOP = CommandType.CMT_CAPTURE.value() << 16 | Command.CCT_STOP.value();

    private FakeSensor sensor;
    private BioMiniSlim3 device;
    private final RecordingListener listener = new RecordingListener();

    @Before
    public void attachSensor() {
        sensor = new FakeSensor();
        device = deviceOn(sensor);
    }

    /**
     * transport is set directly rather than by initDevice, so each test decides for itself whether
     * to call initDevice.
     */
    private static BioMiniSlim3 deviceOn(FakeSensor sensor) {
        UsbDevice usbDevice = FakeSensor.attach(sensor);
        BioMiniSlim3 device = new BioMiniSlim3();
        device.transport = new UsbHandlerAndroidSlim3(FakeSensor.usbManager(), usbDevice);
        return device;
    }

    /** A finger that darkens the first darkColumns columns of every row. */
    private void placeFinger(int darkColumns) {
        byte[] image = new byte[PIXELS];
        Arrays.fill(image, (byte) FakeSensor.BACKGROUND);
        for (int row = 0; row < FakeSensor.HEIGHT; row++) {
            Arrays.fill(image, row * FakeSensor.WIDTH, row * FakeSensor.WIDTH + darkColumns, (byte) 50);
        }
        sensor.placeFinger(image, 2, true, 100);
    }

    private void capture(boolean async) throws Exception {
        IBioMiniDevice.CaptureOption option = new IBioMiniDevice.CaptureOption();
        option.captureTemplate = true;
        // Counting the images already delivered lets capture run more than once in a test and wait
        // only for the new image.
        int delivered = listener.images.size();
        assertTrue(device.captureSingle(option, listener, async));
        // Also waiting for isCapturing to turn false keeps the next step from overlapping a
        // capture that is still winding down.
        await(() -> listener.images.size() > delivered && !device.isCapturing());
    }

    @Test
    public void initDeviceSwitchesAFactorySensorToUserMode() {
        // initDevice returns 1 here. A new FakeSensor starts in factory mode, which this call must
        // clear.
        assertEquals(1, device.initDevice(0));
        assertFalse(sensor.factoryMode);
        assertEquals("BioMini Slim 3", device.deviceInfo.deviceName);
        assertEquals(IBioMiniDevice.ScannerType.BIOMINI_SLIM3, device.deviceInfo.scannerType);

        // A sensor already in user mode must not receive the stop-factory-mode command, which is
        // packed the same way as CCT_STOP.
        FakeSensor userModeSensor = new FakeSensor();
        userModeSensor.factoryMode = false;
        deviceOn(userModeSensor).initDevice(0);
        assertFalse(userModeSensor.commands().contains(CommandType.CMT_DEVICE_CTRL.value() << 16 | Code.CDT_STOP_FACTORY_MODE.value()));
    }

    @Test
    public void captureSingleDeliversTheFingerOfEachCapture() throws Exception {
        device.initDevice(0);
        // The sync pass darkens 100 columns and the async pass 300, so the second pass's checks
        // only hold if the image was replaced by the new capture.
        for (boolean async : new boolean[] {false, true}) {
            placeFinger(async ? 300 : 100);
            capture(async);

            byte[] raw = device.getCaptureImageAsRAW_8();
            // The last dark column reads 17 and the first light one 0xFF. Index PIXELS - WIDTH is
            // the first pixel of the last row, which is dark in both passes.
            assertEquals(17, raw[async ? 299 : 99] & 0xFF);
            assertEquals(0xFF, raw[async ? 300 : 100] & 0xFF);
            assertEquals(17, raw[PIXELS - FakeSensor.WIDTH] & 0xFF);
            assertEquals(FakeSensor.WIDTH, listener.images.get(listener.images.size() - 1).getWidth());
            // The template handed to the listener must equal what extractTemplate returns
            // afterwards for the same capture.
            assertArrayEquals(device.extractTemplate().data, listener.templates.get(listener.templates.size() - 1).data);
            assertTrue(sensor.commands().contains(CCT_STOP));
        }
    }

    @Test
    public void previewShowsTheFingerUntilAbortedAndRefusesASecondCapture() throws Exception {
        placeFinger(100);
        // A long timeout keeps the preview running until the abort instead of letting it end on
        // its own.
        device.timeoutMillis = 60000;
        assertEquals(ErrorCode.OK.value(), device.startCapturing(new IBioMiniDevice.CaptureOption(), listener));
        // Waiting for 300 frames shows the preview keeps streaming rather than stopping after one
        // image.
        await(() -> listener.images.size() >= 300);
        assertEquals(17, BioMiniSlim3.getCaptureBuffer(device)[99] & 0xFF);

        // While the preview runs, startCapturing returns the running code and captureSingle
        // returns false. Across both refusals, the listener records that code exactly once.
        assertEquals(ErrorCode.ERR_CAPTURE_RUNNING.value(), device.startCapturing(new IBioMiniDevice.CaptureOption(), listener));
        assertFalse(device.captureSingle(new IBioMiniDevice.CaptureOption(), listener, false));
        assertEquals(Arrays.asList(ErrorCode.ERR_CAPTURE_RUNNING.value()), listener.errors);

        device.abortCapturing();
        await(() -> !device.isCapturing());
        assertTrue(sensor.commands().contains(CCT_STOP));
    }

    @Test
    public void aFailedOrAbortedCaptureLeavesNothingRunning() throws Exception {
        // With no images arriving, both kinds of start fail and must leave isCapturing false;
        // otherwise the next start would meet ERR_CAPTURE_RUNNING.
        sensor.imagesArrive = false;
        assertEquals(ErrorCode.ERR_CAPTURE_FAILED.value(), device.startCapturing(new IBioMiniDevice.CaptureOption(), listener));
        assertFalse(device.isCapturing());
        assertFalse(device.captureSingle(new IBioMiniDevice.CaptureOption(), listener, false));
        assertFalse(device.isCapturing());

        sensor.imagesArrive = true;
        // An abort right after a started capture stops it: no image and no error reach the
        // listener, and no image processing is left running.
        assertTrue(device.captureSingle(new IBioMiniDevice.CaptureOption(), listener, false));
        device.abortCapturing();
        await(() -> !device.isCapturing());
        assertFalse(device.imageProcessRunning);
        assertTrue(listener.errors.isEmpty() && listener.images.isEmpty());
    }

    @Test
    public void capturedImageRecordFlipAndClear() throws Exception {
        // Before any capture, both accessors return null and the last error says nothing was
        // captured.
        assertNull(device.getCapturedBuffer(null));
        assertNull(device.getCaptureImageAs19794_4());
        assertEquals(ErrorCode.ERR_NOT_CAPTURED.value(), device.getLastError());

        placeFinger(100);
        assertTrue(device.captureSingle(new IBioMiniDevice.CaptureOption(), listener, true));
        long end = System.currentTimeMillis() + 30000;
        byte[] polled;
        // Polls the accessor instead of the listener, showing that the RAW image is readable as
        // soon as it is stored; the loop is bounded to 30 seconds.
        while ((polled = device.getCaptureImageAsRAW_8()) == null) {
            assertTrue(System.currentTimeMillis() < end);
        }
        assertEquals(17, polled[99] & 0xFF);
        await(() -> listener.images.size() == 1 && !device.isCapturing());
        byte[] raw = Arrays.copyOf(device.getCapturedBuffer(null), PIXELS);
        byte[] record = device.getCaptureImageAs19794_4();
        // The record is a 32-byte header plus a 14-byte view header ahead of the raw pixels. It
        // starts with "FIR" and a zero byte, and the pixels follow unchanged from offset 46.
        assertEquals(32 + 14 + PIXELS, record.length);
        assertArrayEquals(new byte[] {'F', 'I', 'R', 0}, Arrays.copyOf(record, 4));
        assertArrayEquals(raw, Arrays.copyOfRange(record, 46, record.length));

        device.flipCaptureImageVertically();
        byte[] flipped = device.getCaptureImageAsRAW_8();
        // Samples every 997th pixel. Pixel i sits at row i / WIDTH and column i % WIDTH, and must
        // equal the pixel in the same column of row HEIGHT - 1 - row.
        for (int i = 0; i < PIXELS; i += 997) {
            assertEquals(raw[(FakeSensor.HEIGHT - 1 - i / FakeSensor.WIDTH) * FakeSensor.WIDTH + i % FakeSensor.WIDTH], flipped[i]);
        }

        // Clearing returns true only when there was an image to clear, so a second clear returns
        // false.
        assertTrue(device.clearCaptureImageBuffer());
        assertNull(device.getCaptureImageAsRAW_8());
        assertFalse(device.clearCaptureImageBuffer());
    }

    @Test
    public void lfdScoreComesFromTheImage() {
        // The first half of the pixels stay 0 and the rest are 255. The score comes from these
        // bytes alone, with no device initialised.
        byte[] image = new byte[PIXELS];
        Arrays.fill(image, PIXELS / 2, PIXELS, (byte) 255);
        assertEquals(99, device.getLfdScoreFromImageFile(image));
    }

    @Test
    public void fakeDeviceHandsOverAnImageAndATemplate() {
        // BioMiniFake needs no sensor: a synchronous capture hands over one 300 x 400 image and a
        // NORLEZO template of 384 bytes.
        assertTrue(new BioMiniFake().captureSingle(new IBioMiniDevice.CaptureOption(), listener, false));
        assertEquals(300, listener.images.get(0).getWidth());
        assertEquals(400, listener.images.get(0).getHeight());
        assertEquals(IBioMiniDevice.TemplateType.NORLEZO, listener.templates.get(0).type);
        assertEquals(384, listener.templates.get(0).data.length);
    }
}
