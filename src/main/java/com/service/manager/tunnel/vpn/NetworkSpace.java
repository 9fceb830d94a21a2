package com.service.manager.tunnel.vpn;

import java.math.BigInteger;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A set of included and excluded networks of one address family. The most specific network that
 * holds an address decides whether it is routed; on a tie the exclusion wins.
 */
public class NetworkSpace {
    private final List<IpAddress> mIpAddresses = new ArrayList<>();

    public void addIP(CIDRIP cidrIp, boolean include) {
        mIpAddresses.add(new IpAddress(cidrIp, include));
    }

    public void addIPv6(Inet6Address address, int mask, boolean include) {
        mIpAddresses.add(new IpAddress(address, mask, include));
    }

    public void clear() {
        mIpAddresses.clear();
    }

    /**
     * The networks added with the given flag, in the order they were added.
     */
    public Collection<IpAddress> getNetworks(boolean included) {
        List<IpAddress> networks = new ArrayList<>();
        for (IpAddress ip : mIpAddresses) {
            if (ip.included == included) {
                networks.add(ip);
            }
        }
        return networks;
    }

    /**
     * The fewest networks, in address order, that together cover the included space minus the
     * excluded space. E.g. 0.0.0.0/0 minus 10.0.0.0/8 gives 0.0.0.0/5, 8.0.0.0/7, 11.0.0.0/8,
     * 12.0.0.0/6, 16.0.0.0/4, 32.0.0.0/3, 64.0.0.0/2 and 128.0.0.0/1.
     */
    public Collection<IpAddress> getPositiveIPList() {
        List<IpAddress> positive = new ArrayList<>();
        for (boolean v4 : new boolean[]{true, false}) {
            List<IpAddress> family = new ArrayList<>();
            for (IpAddress ip : mIpAddresses) {
                if (ip.isV4 == v4) {
                    family.add(ip);
                }
            }
            if (!family.isEmpty()) {
                positive.addAll(resolve(new IpAddress(BigInteger.ZERO, 0, v4, true), false, family));
            }
        }
        return positive;
    }

    /**
     * Routed parts of block, given whether the most specific network above it is included and
     * the added networks that overlap it.
     */
    private static List<IpAddress> resolve(IpAddress block, boolean included, List<IpAddress> networks) {
        List<IpAddress> inside = new ArrayList<>();
        boolean exact = false;
        boolean exactIncluded = true;
        for (IpAddress ip : networks) {
            if (ip.networkMask == block.networkMask && block.containsNet(ip)) {
                exact = true;
                exactIncluded &= ip.included;
            } else if (block.containsNet(ip)) {
                inside.add(ip);
            }
        }
        if (exact) {
            included = exactIncluded;
        }
        if (inside.isEmpty()) {
            return included ? Collections.singletonList(block) : Collections.emptyList();
        }
        IpAddress[] halves = block.split();
        List<IpAddress> low = resolve(halves[0], included, inside);
        List<IpAddress> high = resolve(halves[1], included, inside);
        // Both halves routed whole: the block itself is routed
        if (low.size() == 1 && high.size() == 1 && low.get(0) == halves[0] && high.get(0) == halves[1]) {
            return Collections.singletonList(block);
        }
        List<IpAddress> result = new ArrayList<>(low);
        result.addAll(high);
        return result;
    }

    public static class IpAddress {
        public int networkMask;
        private final BigInteger netAddress;
        private final boolean included;
        private final boolean isV4;

        public IpAddress(CIDRIP ip, boolean include) {
            this(BigInteger.valueOf(ip.getInt()), ip.len, true, include);
        }

        IpAddress(Inet6Address address, int mask, boolean include) {
            this(new BigInteger(1, address.getAddress()), mask, false, include);
        }

        private IpAddress(BigInteger address, int mask, boolean v4, boolean include) {
            int bits = v4 ? 32 : 128;
            if (mask < 0 || mask > bits) {
                throw new IllegalArgumentException("Invalid prefix length: " + mask);
            }
            this.networkMask = mask;
            this.isV4 = v4;
            this.included = include;
            // Host bits are cleared, so 192.168.1.5/24 becomes 192.168.1.0/24
            this.netAddress = address.shiftRight(bits - mask).shiftLeft(bits - mask);
        }

        private int totalBits() {
            return isV4 ? 32 : 128;
        }

        /**
         * True when other is this network or one of its subnets.
         */
        public boolean containsNet(IpAddress other) {
            if (isV4 != other.isV4 || other.networkMask < networkMask) {
                return false;
            }
            int hostBits = totalBits() - networkMask;
            return other.netAddress.shiftRight(hostBits).equals(netAddress.shiftRight(hostBits));
        }

        private IpAddress[] split() {
            int mask = networkMask + 1;
            BigInteger upper = netAddress.setBit(totalBits() - mask);
            return new IpAddress[]{
                    new IpAddress(netAddress, mask, isV4, included),
                    new IpAddress(upper, mask, isV4, included)
            };
        }

        public String getIPv4Address() {
            long ip = netAddress.longValue();
            return ((ip >> 24) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >> 8) & 0xff) + "." + (ip & 0xff);
        }

        public String getIPv6Address() {
            byte[] raw = netAddress.toByteArray();
            byte[] bytes = new byte[16];
            // toByteArray may drop leading zero bytes or add a sign byte
            int n = Math.min(raw.length, 16);
            System.arraycopy(raw, raw.length - n, bytes, 16 - n, n);
            try {
                return InetAddress.getByAddress(bytes).getHostAddress();
            } catch (UnknownHostException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public String toString() {
            return (isV4 ? getIPv4Address() : getIPv6Address()) + "/" + networkMask;
        }
    }
}
