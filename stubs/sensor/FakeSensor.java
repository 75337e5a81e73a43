package sensor;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the USB fingerprint sensor that BioMiniSlim3 drives, a device: interface 0 with one bulk IN
 * and one bulk OUT endpoint, reached through the Android USB API by ShadowSensorConnection and
 * ShadowSensorRequest. It answers the packets laid out in biomini.device.packet.Packet's doc
 * comment (a reply of type | 0x80 with the request's category and command, a result, the device
 * mode at byte 6, the frame header for a frame request) and sends a frame's pixels through the
 * UsbRequest path in 8 KiB packets, each with a 6-byte header and 0x40 in byte 3 of the last.
 * Other OUT transfers are only recorded; data queued with queueData answers plain IN transfers.
 * The caller sets its mode and its finger; with no finger it sends a plain background frame.
 * With imagesArrive off it still answers a frame request but never sends the frame's pixels.
 */
public class FakeSensor {

    public static final int WIDTH = 400;
    public static final int HEIGHT = 500;
    public static final int BACKGROUND = 220;
    public static final int PACKET_SIZE = 8 * 1024;
    public static final int PACKET_HEADER = 6;

    private static final int PAC_CMD = 0x01;
    private static final int CMT_DEVICE_CTRL = 0x01, CMT_CAPTURE = 0x02, CMT_RECEIVE_DATA = 0x03;
    private static final int CDT_GET_DEV_MODE = 0x10, CCT_LOOP = 0x20, CCT_STOP = 0x21;
    private static final int CDT_START_FACTORY_MODE = 0x11, CDT_STOP_FACTORY_MODE = 0x12;

    /** The sensor on the bus, which the connection shadows talk to. */
    static FakeSensor attached;

    public boolean factoryMode = true;
    public boolean imagesArrive = true;
    private byte[] fingerImage = null;
    private int fingerCount = 0;
    private boolean fingerPresent = false;
    private int score = 0;

    /** Every OUT transfer, in order. */
    public final List<byte[]> received = new ArrayList<>();
    private final ArrayDeque<byte[]> inbox = new ArrayDeque<>();
    private byte[] image = null;
    private int imageOffset = 0;
    private UsbRequest queuedRequest = null;
    private ByteBuffer queuedBuffer = null;

    /** Puts a new sensor on the USB bus, with permission granted, and returns its device. */
    public static UsbDevice attach(FakeSensor sensor) {
        UsbInterface usbInterface = new UsbInterface(0, 0, "sensor", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        usbInterface.setEndpoints(new UsbEndpoint[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "sensor", 0x80, 50);
        configuration.setInterfaces(new UsbInterface[] {usbInterface});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678, 0, 0, 0,
                "Stand-in", "Fingerprint sensor", "1.0", new UsbConfiguration[] {configuration}, null,
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "SN0001";
                    }
                });
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, true);
        attached = sensor;
        return device;
    }

    public static UsbManager usbManager() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    /** Places a finger: its image, finger count, presence and score. */
    public synchronized void placeFinger(byte[] image, int count, boolean present, int score) {
        this.fingerImage = image;
        this.fingerCount = count;
        this.fingerPresent = present;
        this.score = score;
    }

    /** The packet requests received so far, each as category << 16 | command. */
    public synchronized List<Integer> commands() {
        List<Integer> commands = new ArrayList<>();
        for (byte[] packet : received) {
            if (packet.length >= 6 && packet[0] == PAC_CMD) {
                commands.add((packet[2] & 0xff) << 16 | ByteBuffer.wrap(packet, 3, 2).order(ByteOrder.LITTLE_ENDIAN).getShort() & 0xffff);
            }
        }
        return commands;
    }

    public synchronized void queueData(byte[] data) {
        inbox.add(data);
    }

    /** Sends these bytes through the image path (UsbRequest packets). */
    public synchronized void sendImage(byte[] bytes) {
        image = bytes;
        imageOffset = 0;
    }

    synchronized int bulkOut(byte[] buffer, int offset, int length) {
        byte[] packet = Arrays.copyOfRange(buffer, offset, offset + length);
        received.add(packet);
        if (length >= 6 && packet[0] == PAC_CMD) {
            answer(packet);
        }
        return length;
    }

    synchronized int bulkIn(byte[] buffer, int offset, int length) {
        byte[] data = inbox.poll();
        if (data == null) {
            return -1;
        }
        int count = Math.min(length, data.length);
        System.arraycopy(data, 0, buffer, offset, count);
        return count;
    }

    synchronized void queue(UsbRequest request, ByteBuffer buffer) {
        queuedRequest = request;
        queuedBuffer = buffer;
    }

    /** Fills the queued request with the next image packet; null when there is nothing to send. */
    synchronized UsbRequest completeRequest() {
        if (queuedRequest == null || image == null) {
            return null;
        }
        int count = Math.min(PACKET_SIZE - PACKET_HEADER, image.length - imageOffset);
        byte[] packet = new byte[PACKET_SIZE];
        boolean last = imageOffset + count >= image.length;
        packet[3] = (byte) (last ? 0x40 : 0);
        System.arraycopy(image, imageOffset, packet, PACKET_HEADER, count);
        imageOffset += count;
        if (last) {
            image = null;
        }
        queuedBuffer.put(packet, 0, Math.min(packet.length, queuedBuffer.remaining()));
        UsbRequest request = queuedRequest;
        queuedRequest = null;
        return request;
    }

    private void answer(byte[] request) {
        int category = request[2] & 0xff;
        int command = ByteBuffer.wrap(request, 3, 2).order(ByteOrder.LITTLE_ENDIAN).getShort() & 0xffff;
        ByteBuffer reply = ByteBuffer.allocate(512).order(ByteOrder.LITTLE_ENDIAN);
        reply.put((byte) (request[0] | 0x80)).put(request[1]).put((byte) category).putShort((short) command);
        int result = 0;
        if (category == CMT_DEVICE_CTRL && command == CDT_GET_DEV_MODE) {
            reply.put(6, (byte) (factoryMode ? 0 : 1));
        } else if (category == CMT_DEVICE_CTRL && (command == CDT_START_FACTORY_MODE || command == CDT_STOP_FACTORY_MODE)) {
            factoryMode = command == CDT_START_FACTORY_MODE;
        } else if (category == CMT_RECEIVE_DATA) {
            byte[] frame = fingerImage;
            if (frame == null) {
                frame = new byte[WIDTH * HEIGHT];
                Arrays.fill(frame, (byte) BACKGROUND);
            }
            reply.position(6);
            reply.putInt(frame.length).putShort((short) WIDTH).putShort((short) HEIGHT).putShort((short) 0);
            reply.put((byte) 0).put((byte) 0).put((byte) 128).put((byte) 128).put((byte) 128);
            reply.putShort((short) (fingerImage == null ? 0 : score)).putShort((short) 100).put((byte) 1);
            reply.put((byte) (fingerImage == null ? 0 : fingerCount)).put((byte) (fingerImage != null && fingerPresent ? 1 : 0));
            if (imagesArrive) {
                sendImage(frame);
            }
        } else if (category != CMT_CAPTURE || (command != CCT_LOOP && command != CCT_STOP)) {
            result = 1;
        }
        reply.put(5, (byte) result);
        inbox.add(reply.array());
    }
}
