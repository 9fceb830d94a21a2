/*
 * Stand-in for the tun device under Robolectric: a shadow of VpnService.Builder that keeps what
 * VPNService.establish gives it and, on establish(), hands out the read end of a local pipe instead
 * of a tun interface. The values of the last establish() call stay readable through last().
 */
package com.renvanor.stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    private static volatile ShadowVpnServiceBuilder last;

    @RealObject
    private VpnService.Builder realBuilder;

    private final List<String> addresses = new ArrayList<>();
    private final List<String> routes = new ArrayList<>();
    private final List<String> dnsServers = new ArrayList<>();
    private int mtu;
    private String session;
    private ParcelFileDescriptor descriptor;

    /** The builder of the last establish() call, or null when there was none. */
    public static ShadowVpnServiceBuilder last() {
        return last;
    }

    @Resetter
    public static void reset() {
        last = null;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        addresses.add(address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(address);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        this.mtu = mtu;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder setSession(String session) {
        this.session = session;
        return realBuilder;
    }

    /** The read end of a local pipe, standing in for the tun device. */
    @Implementation
    protected ParcelFileDescriptor establish() {
        try {
            ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
            pipe[1].close();
            descriptor = pipe[0];
        } catch (IOException e) {
            throw new IllegalStateException("no descriptor for the tun stand-in", e);
        }
        last = this;
        return descriptor;
    }

    /** Addresses as "address/prefixLength", in the order added. */
    public List<String> getAddresses() {
        return Collections.unmodifiableList(addresses);
    }

    /** Routes as "address/prefixLength", in the order added. */
    public List<String> getRoutes() {
        return Collections.unmodifiableList(routes);
    }

    public List<String> getDnsServers() {
        return Collections.unmodifiableList(dnsServers);
    }

    /** 0 when setMtu was not called. */
    public int getMtu() {
        return mtu;
    }

    public String getSession() {
        return session;
    }

    /** The descriptor establish() returned. */
    public ParcelFileDescriptor getDescriptor() {
        return descriptor;
    }
}
