package com.service.manager.tunnel.vpn;

/**
 * What VPNService needs to build the tun interface and start tun2socks/pdnsd for one connection.
 */
public class TunnelVpnSettings {
    /** Local SOCKS server of the SSH dynamic forwarder, e.g. "127.0.0.1:8888". */
    public final String mSocksServer;
    /** DNS goes through the tunnel (pdnsd over TCP) instead of straight to the resolvers. */
    public final boolean mDnsForward;
    public final String[] mDnsResolver;
    /** DNS queries are relayed (through pdnsd or the UDP gateway) rather than sent directly. */
    public final boolean mUdpDnsRelay;
    /** host:port of the UDP gateway, or null when UDP is not forwarded. */
    public final String mUdpResolver;
    /** Remote server addresses, kept out of the tunnel. */
    public final String[] mExcludeIps;
    public final boolean mIpv6Enabled;
    public final boolean mAppFilterEnabled;
    public final String[] mFilteredApps;
    public final boolean mFilterBypassMode;

    public TunnelVpnSettings(String socksServer, boolean dnsForward, String[] dnsResolver,
                             boolean udpDnsRelay, String udpResolver, String[] excludeIps,
                             boolean ipv6Enabled, boolean appFilterEnabled, String[] filteredApps,
                             boolean filterBypassMode) {
        this.mSocksServer = socksServer;
        this.mDnsForward = dnsForward;
        this.mDnsResolver = dnsResolver;
        this.mUdpDnsRelay = udpDnsRelay;
        this.mUdpResolver = udpResolver;
        this.mExcludeIps = excludeIps;
        this.mIpv6Enabled = ipv6Enabled;
        this.mAppFilterEnabled = appFilterEnabled;
        this.mFilteredApps = filteredApps;
        this.mFilterBypassMode = filterBypassMode;
    }
}
