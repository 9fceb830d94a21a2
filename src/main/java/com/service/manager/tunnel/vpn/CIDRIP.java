package com.service.manager.tunnel.vpn;

/**
 * An IPv4 network in CIDR notation, e.g. new CIDRIP("10.0.0.0", 8).
 */
public class CIDRIP {
    final String mIp;
    final int len;

    /**
     * @throws IllegalArgumentException when ip is not a dotted IPv4 address or mask is outside 0..32
     */
    public CIDRIP(String ip, int mask) {
        if (mask < 0 || mask > 32) {
            throw new IllegalArgumentException("Invalid prefix length: " + mask);
        }
        toLong(ip);
        this.mIp = ip;
        this.len = mask;
    }

    /**
     * The address as an unsigned 32-bit number.
     */
    long getInt() {
        return toLong(mIp);
    }

    private static long toLong(String ip) {
        String[] parts = ip == null ? new String[0] : ip.split("\\.", -1);
        if (parts.length != 4) {
            throw new IllegalArgumentException("Invalid IPv4 address: " + ip);
        }
        long value = 0;
        for (String part : parts) {
            int octet;
            try {
                octet = Integer.parseInt(part);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Invalid IPv4 address: " + ip);
            }
            if (octet < 0 || octet > 255 || part.startsWith("+")) {
                throw new IllegalArgumentException("Invalid IPv4 address: " + ip);
            }
            value = (value << 8) | octet;
        }
        return value;
    }
}
