package sensor;

import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbRequest;

/**
 * Part of the USB sensor stand-in (see FakeSensor): a queued request waits at the attached
 * FakeSensor until requestWait completes it. Registered for every test run in
 * robolectric.properties.
 */
@Implements(UsbRequest.class)
public class ShadowSensorRequest extends ShadowUsbRequest {

    @RealObject
    private UsbRequest request;

    @Implementation
    @Override
    protected boolean queue(ByteBuffer buffer, int length) {
        FakeSensor.attached.queue(request, buffer);
        return true;
    }
}
