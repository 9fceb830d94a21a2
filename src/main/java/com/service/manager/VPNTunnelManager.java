/*
 * Builds command lines for the two executables from the constructor's settings. It starts each one
 * as a child process, and a daemon thread turns the process's merged output into debug log lines.
 * All three public methods synchronize on the instance, so a start call and stop never interleave.
 * Each start method does nothing while its process field is set, and stop ends both processes
 * before closing the tun descriptor. A failed launch is only logged, so the start methods never
 * throw.
 */
package com.service.manager;

import android.content.Context;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.pridevik.VpnStatus;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs the tun2socks and pdnsd executables shipped in the app's native library folder for one tun
 * interface. tun2socks hands the tun traffic to the local SOCKS server; pdnsd, started only with
 * DNS forwarding, answers DNS on the VPN address and asks the resolvers over TCP.
 */
public class VPNTunnelManager {
    /**
     * File names inside the app's native library folder; executable() turns them into absolute
     * paths.
     */
    private static final String TUN2SOCKS = "libtun2socks.so";
    private static final String PDNSD = "libpdnsd.so";
    /**
     * The same port goes into pdnsd.conf as server_port and into tun2socks's --dnsgw, so the two
     * always agree.
     */
    private static final int PDNSD_PORT = 8091;
    private static final int MTU = 1500;

    private final Context context;
    private final ParcelFileDescriptor tunFd;
    private final String vpnAddress;
    private final String socksServer;
    private final String router;
    private final String udpResolver;
    private final String[] dnsResolvers;
    private final String routerIpv6;
    private final boolean dnsForward;
    private final boolean udpDnsRelay;

    /**
     * Null until the matching start call succeeds; destroy() returns null, so stop resets them.
     */
    private Process tun2socksProcess;
    private Process pdnsdProcess;

    /**
     * @param routerIpv6 tun2socks's IPv6 address on the tun interface, or null for IPv4 only
     */
    public VPNTunnelManager(Context context, ParcelFileDescriptor tunFd, String vpnAddress, String socksServer,
                            String router, String udpResolver, String[] dnsResolvers, String routerIpv6,
                            boolean dnsForward, boolean udpDnsRelay) {
        this.context = context;
        this.tunFd = tunFd;
        this.vpnAddress = vpnAddress;
        this.socksServer = socksServer;
        this.router = router;
        this.udpResolver = udpResolver;
        this.dnsResolvers = dnsResolvers;
        this.routerIpv6 = routerIpv6;
        this.dnsForward = dnsForward;
        this.udpDnsRelay = udpDnsRelay;
    }

    /**
     * Only with DNS forwarding: pdnsd listens on vpnAddress:8091, the DNS gateway of tun2socks.
     */
    public synchronized void startPdnsd() {
        // Repeated calls start at most one pdnsd, and none when forwarding is off.
        if (!dnsForward || pdnsdProcess != null) {
            return;
        }
        try {
            // The config is rewritten before every launch, so it carries this instance's address
            // and resolvers.
            File conf = writePdnsdConf();
            pdnsdProcess = start("pdnsd", Arrays.asList(executable(PDNSD), "-c", conf.getAbsolutePath()));
        } catch (IOException e) {
            // A failed write or launch leaves pdnsdProcess null, so a later call tries again.
            VpnStatus.logException(e);
        }
    }

    public synchronized void startTun2Socks() {
        if (tun2socksProcess != null) {
            return;
        }
        // The tun descriptor is passed by its number, and tun2socks takes router as its own
        // address in a /24 on the tun interface.
        List<String> cmd = new ArrayList<>(Arrays.asList(executable(TUN2SOCKS),
                "--netif-ipaddr", router,
                "--netif-netmask", "255.255.255.0",
                "--socks-server-addr", socksServer,
                "--tunmtu", String.valueOf(MTU),
                "--tunfd", String.valueOf(tunFd.getFd()),
                "--loglevel", "warning"));
        if (routerIpv6 != null) {
            cmd.addAll(Arrays.asList("--netif-ip6addr", routerIpv6));
        }
        if (dnsForward) {
            cmd.addAll(Arrays.asList("--dnsgw", vpnAddress + ":" + PDNSD_PORT));
        }
        // udpDnsRelay only counts when a UDP gateway is set; without udpResolver, neither UDP flag
        // is added.
        if (udpResolver != null) {
            cmd.addAll(Arrays.asList("--udpgw-remote-server-addr", udpResolver));
            // DNS over UDP then goes through the UDP gateway too
            if (udpDnsRelay) {
                cmd.add("--udpgw-transparent-dns");
            }
        }
        try {
            tun2socksProcess = start("tun2socks", cmd);
        } catch (IOException e) {
            VpnStatus.logException(e);
        }
    }

    /**
     * Ends both executables and closes the tun descriptor, which takes the interface down.
     */
    public synchronized void stop() {
        // The processes end before the descriptor closes, and destroy() accepts a null field, so
        // stop also works when nothing was started.
        tun2socksProcess = destroy(tun2socksProcess);
        pdnsdProcess = destroy(pdnsdProcess);
        try {
            // A failed close is ignored, so stop never throws.
            tunFd.close();
        } catch (IOException ignored) {
        }
    }

    private String executable(String name) {
        return context.getApplicationInfo().nativeLibraryDir + "/" + name;
    }

    /**
     * Upstream queries go over TCP so they can pass through the SOCKS tunnel.
     */
    private File writePdnsdConf() throws IOException {
        // Overwritten on each call; cache_dir points to the same files folder.
        File conf = new File(context.getFilesDir(), "pdnsd.conf");
        String text = "global {\n"
                + "    perm_cache = off;\n"
                + "    cache_dir = \"" + context.getFilesDir().getAbsolutePath() + "\";\n"
                + "    server_ip = " + vpnAddress + ";\n"
                + "    server_port = " + PDNSD_PORT + ";\n"
                + "    query_method = tcp_only;\n"
                + "    min_ttl = 15m;\n"
                + "    max_ttl = 1w;\n"
                + "    timeout = 10;\n"
                + "    daemon = off;\n"
                + "}\n";
        if (dnsResolvers != null && dnsResolvers.length > 0) {
            text += "server {\n"
                    + "    label = \"upstream\";\n"
                    + "    ip = " + TextUtils.join(", ", dnsResolvers) + ";\n"
                    + "    timeout = 5;\n"
                    + "    uptest = none;\n"
                    + "}\n";
        }
        try (OutputStream out = new FileOutputStream(conf)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return conf;
    }

    private static Process start(String name, List<String> cmd) throws IOException {
        // stderr is merged into stdout so one thread drains all output; a pipe nobody reads can
        // stall the child once its buffer fills.
        Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        Thread reader = new Thread(() -> logOutput(name, process.getInputStream()), name + "-output");
        reader.setDaemon(true);
        reader.start();
        return process;
    }

    private static void logOutput(String name, InputStream in) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            // readLine returns null once the child exits and its pipe closes, which ends the
            // thread; each line gets the process name as a prefix, e.g. "pdnsd: ...".
            while ((line = reader.readLine()) != null) {
                VpnStatus.logDebug(name + ": " + line);
            }
        } catch (IOException ignored) {
            // The stream closes when the process is destroyed
        }
    }

    private static Process destroy(Process process) {
        if (process != null) {
            process.destroy();
            // waitFor with a timeout exists from API 26; on older versions destroy returns at once
            // without waiting.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    process.waitFor(1, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored and stop goes on to the next step.
                    Thread.currentThread().interrupt();
                }
            }
        }
        return null;
    }
}
