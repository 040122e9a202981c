/*
 * Lists the three local proxy addresses with fixed int codes 0, 1 and 2, and turns a received code
 * back into a value by a linear search over values().
 */
package app.sdk;

/**
 * Which of the local proxy's addresses a caller asks for; code is the int carried over IPC
 * (IMahService.getAddress).
 */
public enum AddressType {
    ADDRESS_TYPE_HTTP(0),
    ADDRESS_TYPE_PROXY_HANDSHAKE(1),
    ADDRESS_TYPE_SOURCE(2);

    public final int code;

    AddressType(int code) {
        this.code = code;
    }

    /**
     * An unknown code is refused with an IllegalArgumentException.
     */
    public static AddressType fromCode(int code) {
        // For example, 1 gives ADDRESS_TYPE_PROXY_HANDSHAKE, and 3 throws.
        for (AddressType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        throw new IllegalArgumentException("unknown address type " + code);
    }
}
