package com.config;

/**
 * Network settings of the SSH tunnel that are not part of a server config. VPNThreadManager reads
 * them when it hands the tunnel settings to VPNService.
 */
public class ConfigNetwork {

    /**
     * DNS queries travel through the tunnel.
     */
    private final boolean dns_forward = true;

    /**
     * UDP is not relayed unless enabled; the relay is then reached at udp_resolver on the
     * config's udp_port.
     */
    private final boolean udp_forward = false;

    /**
     * Address of the UDP gateway as seen from the SSH server, i.e. the server's own loopback.
     */
    private final String udp_resolver = "127.0.0.1";

    /**
     * Fallback resolvers, used when a config leaves out one of its DNS servers. Private on
     * purpose, so no query ever goes to a public address.
     */
    private final String[] dns_resolver = {"10.0.0.53"};

    public boolean isDns_forward() {
        return dns_forward;
    }

    public boolean isUdp_forward() {
        return udp_forward;
    }

    public String getUdp_resolver() {
        return udp_resolver;
    }

    public String[] getDns_resolver() {
        return dns_resolver.clone();
    }
}
