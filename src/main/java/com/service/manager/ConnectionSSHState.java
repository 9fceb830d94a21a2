/*
 * Holds one process-wide connection state in a static field, starting at STOPPING, which the VPN
 * thread and the reconnect thread both read and set.
 */
package com.service.manager;

public class ConnectionSSHState {
    private static State state = State.STOPPING;


    public static State getState() {
        return state;
    }

    public static void setState(State state) {
        ConnectionSSHState.state = state;
    }

    public enum State {
        STARTING,
        STOPPING,
        RUNNING,
        CONNECTED,
        RECONNECTING
    }

}
