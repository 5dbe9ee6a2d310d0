/*
 * Checks the address helper's parsing, formatting and numeric conversions. Strings parse into IPv4
 * or IPv6 address objects and format back in shortest form. Malformed IPv4, IPv6 and mixed forms
 * are refused, and big-integer and int values convert to addresses.
 */
package com.huawei.baize.avauger.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;

import org.junit.jupiter.api.Test;

class InetAddressesTest {
    @Test
    void parsesAndFormatsIpv4Ipv6AndMapped() {
        InetAddress v4 = InetAddresses.forString("192.168.1.10");
        assertInstanceOf(Inet4Address.class, v4);
        assertEquals("192.168.1.10", InetAddresses.toAddrString(v4));

        InetAddress v6 = InetAddresses.forString("2001:0db8:0:0:0:0:0:0001");
        assertInstanceOf(Inet6Address.class, v6);
        // Leading zeros in each group are dropped and the run of zero groups collapses to '::', so
        // 2001:0db8:0:0:0:0:0:0001 prints as 2001:db8::1.
        assertEquals("2001:db8::1", InetAddresses.toAddrString(v6));

        assertTrue(InetAddresses.isMappedIPv4Address("::ffff:10.1.2.3"));
        // A mapped address formats as its plain dotted IPv4 form, not as IPv6.
        assertEquals("10.1.2.3", InetAddresses.toAddrString(InetAddresses.forString("::ffff:10.1.2.3")));
        assertTrue(InetAddresses.isInetAddress("::ffff:10.1.2.3"));

        assertFalse(InetAddresses.isInetAddress("not-an-ip"));
        assertThrows(IllegalArgumentException.class, () -> InetAddresses.forString("not-an-ip"));
    }

    @Test
    void refusesMalformedMixedIpv6() {
        for (String bad : new String[] {"1:2:1.2.3.4", "1:2:3:4:5:6:7:1.2.3.4", "::1:2:3:4:5:6:7:1.2.3.4",
            "::12345:1.2.3.4"}) {
            assertFalse(InetAddresses.isInetAddress(bad), bad);
        }
    }

    @Test
    void refusesMalformedIpv4() {
        // In turn: an octet above 255, three parts, five parts, a leading zero, a sign, an empty
        // part, and a bad octet inside a mapped IPv6 address.
        for (String bad : new String[] {"256.1.1.1", "1.2.3", "1.2.3.4.5", "01.2.3.4", "+1.2.3.4", "1..2.3", "::ffff:1.2.3.256"}) {
            assertFalse(InetAddresses.isInetAddress(bad), bad);
        }
    }

    @Test
    void convertsNumbersAndCompatAddresses() {
        // 0xC0A8010A splits into bytes C0, A8, 01, 0A, which are 192, 168, 1, 10. A small value
        // like 5 is padded with leading zero octets.
        assertEquals("192.168.1.10", InetAddresses.fromIPv4BigInteger(BigInteger.valueOf(0xC0A8010AL)).getHostAddress());
        assertEquals("0.0.0.5", InetAddresses.fromIPv4BigInteger(BigInteger.valueOf(5)).getHostAddress());
        // 2^32 needs 33 bits, one more than an IPv4 address holds.
        assertThrows(IllegalArgumentException.class, () -> InetAddresses.fromIPv4BigInteger(BigInteger.ONE.shiftLeft(32)));
        Inet6Address high = InetAddresses.fromIPv6BigInteger(new BigInteger("fe800000000000000000000000000001", 16));
        assertEquals("fe80::1", InetAddresses.toAddrString(high));
        // 0x0A000001 read most significant byte first is 10, 0, 0, 1.
        assertEquals("10.0.0.1", InetAddresses.fromInteger(0x0A000001).getHostAddress());

        Inet6Address compat = (Inet6Address) InetAddresses.forString("::1.2.3.4");
        assertTrue(InetAddresses.isCompatIPv4Address(compat));
        assertEquals("1.2.3.4", InetAddresses.getCompatIPv4Address(compat).getHostAddress());
        assertFalse(InetAddresses.isCompatIPv4Address((Inet6Address) InetAddresses.forString("::1")));
    }
}
