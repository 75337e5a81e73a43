package biomini.device.protocol;

/**
 * Device mode commands, frame types and the bulk image code.
 */
public enum Code {
    CDT_START_FACTORY_MODE(0x11),
    CDT_STOP_FACTORY_MODE(0x12),
    MDR_FRAME_TYPE_N(0x01),
    MDR_FRAME_TYPE_A(0x02),
    DBI_MDR_BULK_IMAGE(0x30);

    private final int value;

    Code(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
