package com.peldavik.network;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * The IPv4 default gateway of this host, from the kernel routing table (/proc/net/route).
 */
public final class LocalAddressResolver {

    private LocalAddressResolver() {
    }

    /** @return the default gateway, or null if there is none or the table cannot be read */
    public static InetAddress getDefaultGateway() {
        List<String> lines;
        try {
            lines = Files.readAllLines(Paths.get("/proc/net/route"));
        } catch (IOException e) {
            return null;
        }
        // Columns: Iface Destination Gateway Flags ...; addresses are little-endian hex.
        for (String line : lines.subList(Math.min(1, lines.size()), lines.size())) {
            String[] f = line.trim().split("\\s+");
            if (f.length > 2 && f[1].equals("00000000") && !f[2].equals("00000000")) {
                long gw = Long.parseLong(f[2], 16);
                byte[] address = {(byte) gw, (byte) (gw >> 8), (byte) (gw >> 16), (byte) (gw >> 24)};
                try {
                    return InetAddress.getByAddress(address);
                } catch (UnknownHostException e) {
                    return null;
                }
            }
        }
        return null;
    }
}
