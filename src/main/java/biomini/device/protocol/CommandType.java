/*
 * Category codes for a packet's category byte; value() gives the number sent.
 */
package biomini.device.protocol;

/**
 * Command categories.
 */
public enum CommandType {
    CMT_DEVICE_CTRL(0x01),
    CMT_CAPTURE(0x02),
    CMT_RECEIVE_DATA(0x03);

    private final int value;

    CommandType(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
