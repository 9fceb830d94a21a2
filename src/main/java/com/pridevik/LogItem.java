package com.pridevik;

import android.content.Context;

/**
 * One line of the VPN log: either plain text or a string resource with its format arguments,
 * resolved only when shown.
 */
public class LogItem {

    private final VpnStatus.LogLevel level;
    private final long logtime = System.currentTimeMillis();
    private final String message;
    private final int resId;
    private final Object[] args;

    LogItem(VpnStatus.LogLevel level, String message) {
        this.level = level;
        this.message = message;
        this.resId = 0;
        this.args = null;
    }

    LogItem(VpnStatus.LogLevel level, int resId, Object... args) {
        this.level = level;
        this.message = null;
        this.resId = resId;
        this.args = args;
    }

    public VpnStatus.LogLevel getLogLevel() {
        return level;
    }

    /**
     * Creation time in milliseconds since the epoch.
     */
    public long getLogtime() {
        return logtime;
    }

    public String getString(Context context) {
        if (resId == 0)
            return message;

        // A resource whose format does not match its arguments throws here.
        return args == null || args.length == 0 ? context.getString(resId) : context.getString(resId, args);
    }
}
