package com.peldavik.network;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.net.InetAddresses;
import com.peldavik.foundation.ErrorResponseException;
import org.junit.jupiter.api.Test;

class AddressParserTest {

    @Test
    void matchesAddressesInsideTheNetworkOnly() throws Exception {
        AddressParser net = AddressParser.parse(" 10.1.0.0/16");
        assertTrue(net.contains(InetAddresses.forString("10.1.255.3")));
        assertFalse(net.contains(InetAddresses.forString("10.2.0.1")));
        assertFalse(net.contains(InetAddresses.forString("::a01:1")));
        assertTrue(AddressParser.parse("fd00::/8").contains(InetAddresses.forString("fd12::1")));
        assertTrue(AddressParser.parse("192.168.1.7").contains(InetAddresses.forString("192.168.1.7")));
        assertThrows(ErrorResponseException.class, () -> AddressParser.parse("10.0.0.0/33"));
        assertThrows(ErrorResponseException.class, () -> AddressParser.parseNetwork("example.org/8"));
    }
}
