package app.develop.usb;

import android.os.SystemClock;

import com.norlezo.usb.CommandPacketHandler;
import com.norlezo.usb.UsbHandlerAndroidSlim3;

/**
 * A bulk pipe to the sensor: command packets out, data in, and a polling loop that waits for data.
 */
public class UsbBulkPipe {

    /**
     * Polled by loop() until data is available; told when the wait times out.
     */
    public interface UsbLoopCallback {
        boolean isDataAvailable();

        void onTimeout(long elapsed);

        boolean sendCancel();
    }

    private static final int COMMAND_HEADER_SIZE = 5;

    private final UsbHandlerAndroidSlim3 usbHandler;

    public UsbBulkPipe(UsbHandlerAndroidSlim3 usbHandler) {
        this.usbHandler = usbHandler;
    }

    /**
     * Reads one transfer of up to size bytes after a header of headerSize bytes into buffer;
     * false when nothing past the header came.
     */
    public boolean readBulk(byte[] buffer, int size, int headerSize) {
        byte[] packet = usbHandler.bulkInOnce(size + headerSize);
        if (packet == null || packet.length <= headerSize) {
            return false;
        }
        System.arraycopy(packet, headerSize, buffer, 0, Math.min(size, packet.length - headerSize));
        return true;
    }

    /**
     * Sends the command's packet header followed by length bytes of data.
     */
    public boolean sendCommand(int command, byte[] data, int length) {
        CommandPacketHandler packet = new CommandPacketHandler();
        packet.command = command;
        byte[] buffer = packet.toByteArray(COMMAND_HEADER_SIZE + length);
        System.arraycopy(data, 0, buffer, COMMAND_HEADER_SIZE, length);
        return usbHandler.bulkOut(buffer, buffer.length, 1000) == buffer.length;
    }

    /**
     * Polls the callback until it has data (true); when timeoutMillis pass first, tells it so and
     * has it send the cancel command (false).
     */
    public boolean loop(UsbLoopCallback callback, long timeoutMillis) {
        long start = SystemClock.uptimeMillis();
        while (!callback.isDataAvailable()) {
            long elapsed = SystemClock.uptimeMillis() - start;
            if (elapsed >= timeoutMillis) {
                callback.onTimeout(elapsed);
                callback.sendCancel();
                return false;
            }
            SystemClock.sleep(1);
        }
        return true;
    }
}
