/*
 * Command codes within a category; value() is the number written into a packet's command field.
 */
package biomini.device.protocol;

/**
 * Commands within a category.
 */
public enum Command {
    CDT_GET_DEV_MODE(0x10),
    CCT_LOOP(0x20),
    CCT_STOP(0x21);

    private final int value;

    Command(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
