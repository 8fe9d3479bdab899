/*
 * Formats messages and events into lines sent through Logger. Each line is prefixed with a
 * bracketed thread id: the id the calling thread set with setThreadId, or else the real thread id.
 * trackEvent and logEvent write category/event followed by the toString of the details map.
 */
package app.logging;

import android.content.Context;

import java.util.Map;

/**
 * The SDK's diagnostic log sink: message tracking and retry diagnostics, tagged with the calling
 * thread and an optional LogCode flag.
 */
public class Analytics {

    public static volatile Analytics instance;

    /**
     * Held per thread, so an id set on one thread never tags another thread's lines; a thread that
     * never set one reads null.
     */
    public final ThreadLocal<Long> threadId = new ThreadLocal<>();

    public static Analytics getInstance(Context context) {
        // The context is not used. The single instance is built once under double-checked locking
        // on the volatile field.
        if (instance == null) {
            synchronized (Analytics.class) {
                if (instance == null) {
                    instance = new Analytics();
                }
            }
        }
        return instance;
    }

    /**
     * Later messages from this thread carry the given id instead of the thread's own.
     */
    public void setThreadId(long id) {
        threadId.set(id);
    }

    public void log(String tag, String msg) {
        Logger.info(tag, prefix() + msg);
    }

    public void log(String tag, String msg, String flag) {
        Logger.info(tag, prefix() + "[" + flag + "] " + msg);
    }

    public void logError(String tag, String msg) {
        Logger.error(tag, prefix() + msg);
    }

    public void trackEvent(String tag, String event, String category, Map<String, String> details) {
        Logger.info(tag, prefix() + category + "/" + event + " " + details);
    }

    public void logEvent(String tag, String event, String category, Map<String, String> details) {
        trackEvent(tag, event, category, details);
    }

    private String prefix() {
        Long id = threadId.get();
        // Example: after setThreadId(7), every line from that thread starts with [7]; other
        // threads keep their own ids.
        return "[" + (id != null ? id : Thread.currentThread().getId()) + "] ";
    }
}
