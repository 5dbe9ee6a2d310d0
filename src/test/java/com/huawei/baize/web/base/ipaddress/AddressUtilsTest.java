/*
 * Checks the address utilities on fixed IPv4, IPv6, mask and CIDR values. One test covers
 * validation, conversion, prefix and scope operations, IPv6 compression and CIDR overlap; the
 * other covers invalid input.
 */
package com.huawei.baize.web.base.ipaddress;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class AddressUtilsTest {
    @Test
    void checksConvertsAndOperatesOnAddresses() throws Exception {
        // check
        assertTrue(AddressCheckUtils.checkIpv4("192.168.001.010"));
        assertTrue(AddressCheckUtils.checkIpv4CPrivate("192.168.1.77"));
        assertTrue(AddressCheckUtils.checkSubMask("255.255.240.0"));
        assertFalse(AddressCheckUtils.checkSubMask("255.0.255.0"));
        assertTrue(AddressCheckUtils.checkIpv6("fe80::1"));
        // IPv4-mapped IPv6 with a dotted tail is accepted.
        assertTrue(AddressCheckUtils.checkIpv6("::ffff:10.0.0.1"));
        // A /16 compares the first two octets: 10.1 matches, 10.2 does not.
        assertTrue(AddressCheckUtils.isIpInSubnet("10.1.2.3", "10.1.0.0/16"));
        assertFalse(AddressCheckUtils.isIpInSubnet("10.2.0.1", "10.1.0.0/16"));
        // convert
        assertEquals(3232235853L, AddressConvertUtils.ipv4ToLong("192.168.1.77"));
        // 192·2^24 + 168·2^16 + 1·2^8 + 77 = 3232235853, the value ipv4ToLong returned above;
        // longToIpv4 reverses it.
        assertEquals("192.168.1.77", AddressConvertUtils.longToIpv4(3232235853L));
        // 8 + 8 + 4 one-bits (240 = 11110000) gives 20.
        assertEquals(20, AddressConvertUtils.ipv4SubMaskToLen("255.255.240.0"));
        // 64 bits fill four groups with ffff; the remaining groups are written as 0000, not
        // compressed.
        assertEquals("ffff:ffff:ffff:ffff:0000:0000:0000:0000", AddressConvertUtils.ipv6MaskLenToSubMask(64));
        // operate
        assertEquals("192.168.1.0/24", AddressOperateUtils.getPrefixFromIpv4("192.168.1.77/24"));
        // Host bits beyond /32 are cleared and the result is written in compressed form.
        assertEquals("2001:db8::/32", AddressOperateUtils.getPrefixFromIpv6("2001:db8:1::1/32"));
        assertEquals("::ffff:c0a8:100/120", AddressOperateUtils.getPrefixFromIpv6("::ffff:192.168.1.77/120"));
        // The third octets 00000001 and 00000010 share 6 leading bits, so 16 + 6 = 22.
        assertEquals(22, AddressOperateUtils.getMaskLenFromIpv4("192.168.1.0", "192.168.2.0"));
        // scope
        assertArrayEquals(new String[] {"192.168.1.0", "192.168.1.255"},
            AddressScopeUtils.getIpv4Scope("192.168.1.77/24"));
        assertEquals(4, AddressScopeUtils.getIpv4List("10.0.0.5", 30).size());
        // compress
        assertEquals("2001:db8::1", AddressCompressUtils.compressIpv6("2001:0db8:0000:0000:0000:0000:0000:0001"));
        // completeIpv6 reverses the compression, expanding :: and padding every group to four
        // digits.
        assertEquals("2001:0db8:0000:0000:0000:0000:0000:0001", AddressCompressUtils.completeIpv6("2001:db8::1"));
        // CIDR
        assertTrue(CidrCheckUtils.isCidrOverlap("10.0.0.0/8", "10.1.0.0/16"));
        assertFalse(CidrCheckUtils.isCidrOverlap("10.0.0.0/8", "11.0.0.0/16"));
        // .100 is a host address in the /24 and is accepted; .0 is the network address and is
        // refused.
        assertTrue(CidrCheckUtils.checkGatewayCidr("192.168.10.100/24"));
        assertFalse(CidrCheckUtils.checkGatewayCidr("192.168.10.0/24"));
    }

    @Test
    void invalidAddressIsRefused() {
        // 256 does not fit in an octet.
        assertFalse(AddressCheckUtils.checkIpv4("256.1.1.1"));
        // :: may appear only once.
        assertFalse(AddressCheckUtils.checkIpv6("2001:db8::1::2"));
        assertFalse(CidrCheckUtils.checkCidr("10.0.0.0/33"));
        // A malformed address passed to a conversion throws, where the check methods above return
        // false.
        assertThrows(IllegalArgumentException.class, () -> AddressConvertUtils.ipv4ToLong("1.2.3"));
    }
}
