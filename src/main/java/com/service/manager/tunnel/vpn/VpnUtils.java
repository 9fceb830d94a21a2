/*
 * Picks a private /24 address block for the tun interface that does not clash with any IPv4
 * network already on the machine's interfaces, and reads the IPv4 DNS servers of the active
 * network. selectPrivateAddress reads the interface networks once and then tests each candidate
 * subnet against all of them from both sides. getNetworkDnsServer goes from ConnectivityManager to
 * the active network and then to its LinkProperties. Nothing is kept between calls, so each call
 * reads the interfaces or the network again.
 */
package com.service.manager.tunnel.vpn;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public class VpnUtils {
    /**
     * Private /24 subnets for the tun interface, tried in order. 10.0.0.0/8 is left out because
     * VPNService keeps it out of the routes.
     */
    private static final String[] CANDIDATE_SUBNETS = {"172.19.23", "172.27.91", "192.168.213", "192.168.147"};

    public static class PrivateAddress {
        public final String mIpAddress;
        public final int mPrefixLength;
        public final String mSubnet;
        public final String mRouter;

        PrivateAddress(String subnetPrefix) {
            this.mSubnet = subnetPrefix + ".0";
            this.mPrefixLength = 24;
            this.mIpAddress = subnetPrefix + ".1";
            this.mRouter = subnetPrefix + ".2";
        }
    }

    /**
     * The first candidate subnet that overlaps none of the machine's interface networks, or the
     * first candidate when all are taken.
     */
    public static PrivateAddress selectPrivateAddress() {
        // The interface list is built once and reused for every candidate.
        List<NetworkSpace.IpAddress> used = getInterfaceNetworks();
        for (String candidate : CANDIDATE_SUBNETS) {
            PrivateAddress address = new PrivateAddress(candidate);
            NetworkSpace.IpAddress net = new NetworkSpace.IpAddress(new CIDRIP(address.mSubnet, address.mPrefixLength), true);
            boolean free = true;
            for (NetworkSpace.IpAddress other : used) {
                // The clash is checked from both sides, so the candidate is rejected whether it
                // lies inside a wider interface network or holds a narrower one.
                if (net.containsNet(other) || other.containsNet(net)) {
                    free = false;
                    break;
                }
            }
            if (free) {
                return address;
            }
        }
        // When every candidate clashes, the first one is used anyway, so the tun interface still
        // gets an address even though it overlaps.
        return new PrivateAddress(CANDIDATE_SUBNETS[0]);
    }

    /**
     * Each IPv4 interface address becomes a network with its own prefix length; IPv6 addresses are
     * skipped.
     */
    private static List<NetworkSpace.IpAddress> getInterfaceNetworks() {
        List<NetworkSpace.IpAddress> networks = new ArrayList<>();
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // With no interfaces the list stays empty, and selectPrivateAddress then takes the
            // first candidate.
            if (interfaces == null) {
                return networks;
            }
            for (NetworkInterface nif : Collections.list(interfaces)) {
                for (InterfaceAddress address : nif.getInterfaceAddresses()) {
                    // Prefix lengths above 32 are not valid for IPv4, so such entries are left
                    // out.
                    if (address.getAddress() instanceof Inet4Address && address.getNetworkPrefixLength() <= 32) {
                        networks.add(new NetworkSpace.IpAddress(new CIDRIP(address.getAddress().getHostAddress(),
                                address.getNetworkPrefixLength()), true));
                    }
                }
            }
        } catch (SocketException ignored) {
        }
        // After a SocketException, the networks collected before the failure are still returned.
        return networks;
    }

    /**
     * IPv4 DNS servers of the active network (the tunnel is IPv4 only); empty when there are none.
     */
    public static List<String> getNetworkDnsServer(Context context) {
        List<String> servers = new ArrayList<>();
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no ConnectivityManager, or no active network or link properties further down, the
        // result is an empty list rather than null.
        if (manager == null) {
            return servers;
        }
        Network network = getActiveNetwork(manager);
        LinkProperties properties = network != null ? manager.getLinkProperties(network) : null;
        if (properties == null) {
            return servers;
        }
        for (InetAddress dns : properties.getDnsServers()) {
            if (dns instanceof Inet4Address) {
                servers.add(dns.getHostAddress());
            }
        }
        return servers;
    }

    /**
     * getActiveNetwork exists from API 23; before that the first connected network is used.
     */
    private static Network getActiveNetwork(ConnectivityManager manager) {
        // From API 23 the platform's active network is used as it is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return manager.getActiveNetwork();
        }
        // Before API 23 the first connected network in getAllNetworks order wins. When none is
        // connected the result is null, and getNetworkDnsServer then returns an empty list.
        for (Network network : manager.getAllNetworks()) {
            NetworkInfo info = manager.getNetworkInfo(network);
            if (info != null && info.isConnected()) {
                return network;
            }
        }
        return null;
    }
}
