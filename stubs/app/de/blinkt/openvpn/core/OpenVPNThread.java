/*
 * Stand-in for the OpenVPN for Android engine's process thread (de.blinkt.openvpn.core
 * .OpenVPNThread): stop() ends the stand-in engine run by OpenVPNService.
 */
package de.blinkt.openvpn.core;

public class OpenVPNThread {
    private OpenVPNThread() {
    }

    /** Stops the running engine, which reports DISCONNECTED; does nothing when none runs. */
    public static void stop() {
        OpenVPNService.stopEngine();
    }
}
