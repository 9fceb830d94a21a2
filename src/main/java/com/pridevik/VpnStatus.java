package com.pridevik;

import android.content.Intent;
import android.os.Build;

import com.renvanor.BuildConfig;

import java.util.ArrayDeque;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Process-wide hub for the VPN state and log. Services and screens register listeners; updates may
 * come from any thread and are delivered on the caller's thread.
 */
public class VpnStatus {

    /**
     * Oldest lines are dropped once the buffer holds this many.
     */
    private static final int MAX_LOG_ENTRIES = 1000;

    private static final ArrayDeque<LogItem> logbuffer = new ArrayDeque<>();
    private static final CopyOnWriteArrayList<LogListener> logListeners = new CopyOnWriteArrayList<>();
    private static final CopyOnWriteArrayList<StateListener> stateListeners = new CopyOnWriteArrayList<>();

    private static volatile String lastState = "DISCONNECTED";
    private static volatile String lastStateMessage = "";
    private static volatile VPNMode vpnMode = VPNMode.SSH;

    public static String getLastState() {
        return lastState;
    }

    /**
     * Any state other than DISCONNECTED counts as active, including CONNECTING and STOPPING.
     */
    public static boolean isVPNActive() {
        return !lastState.equals("DISCONNECTED");
    }

    public static VPNMode getVpnMode() {
        return vpnMode;
    }

    public static void setVpnMode(VPNMode mode) {
        vpnMode = mode;
    }

    /**
     * String resource shown for a state. Unknown states are steps of a connection in progress,
     * so they read as connecting.
     */
    public static int getLocalizedState(String state) {
        switch (state) {
            case "WAIT":
                return R.string.state_wait;
            case "AUTH":
                return R.string.state_auth;
            case "AUTH_FAILED":
                return R.string.auth_failed;
            case "CONNECTED":
                return R.string.state_connected;
            case "RECONNECTING":
                return R.string.state_reconnecting;
            case "STOPPING":
                return R.string.state_stopping;
            case "DISCONNECTED":
                return R.string.state_disconnected;
            case "CONNECTING":
            default:
                return R.string.state_connecting;
        }
    }

    private static ConnectionStatus getLevel(String state) {
        switch (state) {
            case "WAIT":
                return ConnectionStatus.LEVEL_NONETWORK;
            case "AUTH":
                return ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED;
            case "AUTH_FAILED":
                return ConnectionStatus.LEVEL_AUTH_FAILED;
            case "CONNECTED":
                return ConnectionStatus.LEVEL_CONNECTED;
            case "STOPPING":
            case "DISCONNECTED":
                return ConnectionStatus.LEVEL_NOTCONNECTED;
            case "CONNECTING":
            case "RECONNECTING":
            default:
                return ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET;
        }
    }

    /**
     * Records the state and tells every state listener.
     */
    public static void updateStateString(String state, String message) {
        lastState = state;
        lastStateMessage = message;

        for (StateListener listener : stateListeners)
            notifyState(listener, state, message);
    }

    private static void notifyState(StateListener listener, String state, String message) {
        listener.updateState(state, message, getLocalizedState(state), getLevel(state), null);
    }

    /**
     * Adding the same listener twice has no effect. The listener is told the current state at once.
     */
    public static void addStateListener(StateListener listener) {
        stateListeners.addIfAbsent(listener);
        notifyState(listener, lastState, lastStateMessage);
    }

    public static void removeStateListener(StateListener listener) {
        stateListeners.remove(listener);
    }

    public static void addLogListener(LogListener listener) {
        logListeners.addIfAbsent(listener);
    }

    /**
     * A snapshot of the buffered lines, oldest first.
     */
    public static LogItem[] getlogbuffer() {
        synchronized (logbuffer) {
            return logbuffer.toArray(new LogItem[0]);
        }
    }

    public static void clearLog() {
        synchronized (logbuffer) {
            logbuffer.clear();
        }

        for (LogListener listener : logListeners)
            listener.onClear();
    }

    private static void newLogItem(LogItem item) {
        synchronized (logbuffer) {
            logbuffer.addLast(item);
            if (logbuffer.size() > MAX_LOG_ENTRIES)
                logbuffer.removeFirst();
        }

        for (LogListener listener : logListeners)
            listener.newLog(item);
    }

    /**
     * Logs the app version and the device it runs on.
     */
    public static void logInformation() {
        logInfo(String.format("App version: %s (%d)", BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE));
        logInfo(String.format("Android %s (API %d), %s %s", Build.VERSION.RELEASE, Build.VERSION.SDK_INT,
                Build.MANUFACTURER, Build.MODEL));
    }

    public static void logInfo(String message) {
        newLogItem(new LogItem(LogLevel.INFO, message));
    }

    public static void logInfo(int resId, Object... args) {
        newLogItem(new LogItem(LogLevel.INFO, resId, args));
    }

    public static void logError(String message) {
        newLogItem(new LogItem(LogLevel.ERROR, message));
    }

    public static void logError(int resId, Object... args) {
        newLogItem(new LogItem(LogLevel.ERROR, resId, args));
    }

    public static void logDebug(String message) {
        newLogItem(new LogItem(LogLevel.DEBUG, message));
    }

    /**
     * Logs the exception's class and message as an error.
     */
    public static void logException(Throwable e) {
        logError(e.toString());
    }

    /**
     * Lower numbers are more severe. Views show the lines whose number is at most INFO's.
     */
    public enum LogLevel {
        ERROR(-2),
        WARNING(1),
        INFO(2),
        DEBUG(3);

        private final int value;

        LogLevel(int value) {
            this.value = value;
        }

        public int getInt() {
            return value;
        }
    }

    public interface StateListener {
        void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level, Intent intent);

        void setConnectedVPN(String uuid);
    }

    public interface LogListener {
        void newLog(LogItem item);

        void onClear();
    }
}
