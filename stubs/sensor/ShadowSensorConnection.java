/*
 * Sends each bulk transfer and requestWait to the attached FakeSensor, ignoring timeouts.
 */
package sensor;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import java.util.concurrent.TimeoutException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/**
 * Part of the USB sensor stand-in (see FakeSensor): routes a connection's bulk transfers by the
 * endpoint's direction, and its requestWait, to the attached FakeSensor. Registered for every test
 * run in robolectric.properties.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowSensorConnection extends ShadowUsbDeviceConnection {

    @Resetter
    public static void reset() {
        FakeSensor.attached = null;
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
            return FakeSensor.attached.bulkIn(buffer, offset, length);
        }
        return FakeSensor.attached.bulkOut(buffer, offset, length);
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    @Override
    protected UsbRequest requestWait(long timeout) throws TimeoutException {
        UsbRequest request = FakeSensor.attached.completeRequest();
        // Throws at once when nothing is pending; Android's requestWait first waits out the
        // timeout.
        if (request == null) {
            throw new TimeoutException();
        }
        return request;
    }
}
