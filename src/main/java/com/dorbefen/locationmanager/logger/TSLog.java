package com.dorbefen.locationmanager.logger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The library's log, and the marks that tell a message's level at a glance.
 */
public class TSLog {
    public static final Logger logger = LoggerFactory.getLogger(TSLog.class);

    /**
     * These methods only add a prefix; the caller passes the result to logger. For example,
     * ok("saved") gives "[OK] saved".
     */
    public static String ok(String message) {
        return "[OK] " + message;
    }

    public static String error(String message) {
        return "[ERROR] " + message;
    }

    public static String warn(String message) {
        return "[WARN] " + message;
    }

    public static String info(String message) {
        return "[INFO] " + message;
    }
}
