/*
 * Checks MacCheckUtils on colon, hyphen and unseparated formats in mixed case, on the unicast,
 * multicast and broadcast classes, and on malformed and null input.
 */
package com.huawei.baize.web.base.mac;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MacCheckUtilsTest {
    @Test
    void checksMacKinds() {
        assertTrue(MacCheckUtils.checkMac("00:1A:2b:3c:4d:5e"));
        assertTrue(MacCheckUtils.checkMac("001A2B3C4D5E"));
        assertTrue(MacCheckUtils.checkUnicastMac("00-1A-2B-3C-4D-5E"));
        // First octet 00 has its lowest bit clear, so the address is unicast; 01 sets that bit,
        // which makes it multicast.
        assertFalse(MacCheckUtils.checkMulticastMac("00-1A-2B-3C-4D-5E"));
        assertTrue(MacCheckUtils.checkMulticastMac("01:00:5e:00:00:fb"));
        assertTrue(MacCheckUtils.checkBroadcastMac("FF:FF:FF:FF:FF:FF"));
        // Only the all-FF address counts as broadcast.
        assertFalse(MacCheckUtils.checkBroadcastMac("FF:FF:FF:FF:FF:FE"));
    }

    @Test
    void malformedMacIsRejected() {
        // Mixing colon and hyphen separators is rejected.
        assertFalse(MacCheckUtils.checkMac("00:1A-2B:3C:4D:5E"));
        assertFalse(MacCheckUtils.checkMac("00:1A:2B:3C:4D:5G"));
        // null gives false instead of an exception.
        assertFalse(MacCheckUtils.checkUnicastMac(null));
    }
}
