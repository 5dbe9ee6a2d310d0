package com.huawei.baize.web.base.ipaddress;

/**
 * <p/>
 * Description: IPV4 constants value.
 * <p/>
 */
final class Ipv4AddrConstant {
    /**
     * These constants are shared by the address utilities in this package.
     */
    static final int IPV4_BYTE_LEN = 4;
    /**
     * This is the number of bits in an address. It sets the upper bound of the prefix length range
     * [0,32] and is used when computing host bit counts.
     */
    static final int IPV4_BIT_LEN = 32;
    /**
     * This is a regex for String.split. An unescaped "." would match every character and produce
     * only empty parts.
     */
    static final String IPV4_SEPARATOR = "\\.";
    // First unicast type address.
    static final int FIRST_UNICAST_ADDRESS_MIN = 1;
    // A type address private network segment.
    static final int FIRST_A_ADDRESS_PRIVATE = 10;
    // B type address private network segment, second byte minimum.
    static final int SECOND_B_ADDRESS_PRIVATE_MIN = 16;
    // B type address private network segment, second byte maximum.
    static final int SECOND_B_ADDRESS_PRIVATE_MAX = 31;
    // A type address first maximum.
    static final int FIRST_A_ADDRESS_MAX = 126;
    // Loopback address first byte.
    static final int FIRST_LOOP_ADDRESS = 127;
    // B class address minimum.
    static final int FIRST_B_ADDRESS_MIN = 128;
    // B type address private network segment, first byte.
    static final int FIRST_B_ADDRESS_PRIVATE = 172;
    // B class address maximum.
    static final int FIRST_B_ADDRESS_MAX = 191;
    // C class address minimum.
    static final int FIRST_C_ADDRESS_MIN = 192;
    // C class address maximum.
    static final int FIRST_C_ADDRESS_MAX = 223;
    // C type address private network segment, first byte.
    static final int FIRST_C_ADDRESS_PRIVATE = 192;
    // C type address private network segment, second byte.
    static final int SECOND_C_ADDRESS_PRIVATE = 168;
    // Unicast type address maximum.
    static final int FIRST_UNICAST_ADDRESS_MAX = 223;
    // D class address minimum.
    static final int FIRST_D_ADDRESS_MIN = 224;
    // D class address maximum.
    static final int FIRST_D_ADDRESS_MAX = 239;
    // E class address minimum.
    static final int FIRST_E_ADDRESS_MIN = 240;
    // E class address maximum.
    static final int FIRST_E_ADDRESS_MAX = 254;
    // Full 1 in bits.
    static final int FULL_BIT = 0xFFFFFFFF;
    // First group in IP fully masked.
    static final long FIRST_FULL_BIT = 0xFF000000L;
    // Second group in IP full of masks.
    static final long SECOND_FULL_BIT = 0x00FF0000L;
    // The third set of IP addresses is full of masks.
    static final long THIRD_FULL_BIT = 0X0000FF00L;
    // The fourth set of IP addresses is full of masks.
    static final long FOURTH_FULL_BIT = 0X000000FFL;
    // Special subnet mask length.
    static final int SPECIAL_MASK = 31;

    /**
     * The constructor is private because the class holds constants only and is never instantiated.
     */
    private Ipv4AddrConstant() {
    }
}
