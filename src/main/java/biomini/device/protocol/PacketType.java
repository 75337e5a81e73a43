package biomini.device.protocol;

/**
 * Packet types; a reply carries its request's type with bit 7 set.
 */
public enum PacketType {
    PAC_CMD(0x01);

    private final int value;

    PacketType(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
