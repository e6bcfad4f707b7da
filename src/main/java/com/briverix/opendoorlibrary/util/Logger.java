/*
 * Wraps Android Log so every message is written under one fixed log tag and prefixed with the
 * caller's thread, file, line and method, all taken from the current stack trace. getLogger caches
 * one Logger per tag string. The static enabled flag switches all output off at once, and each
 * logging method checks it before doing any work.
 */
package com.briverix.opendoorlibrary.util;

import android.util.Log;

import java.util.Hashtable;

public class Logger {

    // 日志总开关
    public static boolean enabled = false;
    /**
     * Maps tag strings to their Logger so a repeated tag gets the same object back; Hashtable
     * rejects a null key, so a null tag throws NullPointerException.
     */
    private static Hashtable loggers = new Hashtable();
    private String tag = "";

    private Logger(String tag) {
        this.tag = tag;
    }

    /**
     * Walks the stack from the innermost frame and stops at the first frame that is not native,
     * not Thread (the getStackTrace frame) and not Logger, which is the code that called the
     * logging method. The result has the form tag[ threadName: File.java:line method ], and it is
     * null when no frame qualifies.
     */
    private String getCallerInfo() {

        String callerInfo = null;

        StackTraceElement[] stackTraceElements = Thread.currentThread()
                .getStackTrace();

        if (stackTraceElements != null) {
            for (StackTraceElement element : stackTraceElements) {

                if (element.isNativeMethod()) {
                    continue;
                }

                if (element.getClassName().equals(Thread.class.getName())) {
                    continue;
                }

                if (element.getClassName().equals(getClass().getName())) {
                    continue;
                }

                callerInfo = this.tag + "[ " + Thread.currentThread().getName() + ": "
                        + element.getFileName() + ":" + element.getLineNumber()
                        + " " + element.getMethodName() + " ]";

                break;
            }
        }

        return callerInfo;

    }

    public static Logger getLogger(String tag) {

        // The cast is needed because the raw Hashtable returns Object.
        Logger logger = (Logger) loggers.get(tag);

        if (logger == null) {
            logger = new Logger(tag);
            loggers.put(tag, logger);
        }

        return logger;

    }

    public void d(Object message) {

        if (!enabled) {
            return;
        }

        // With caller info the message follows a dash; without it message.toString() is used,
        // which throws for a null message.
        String callerInfo = getCallerInfo();

        if (callerInfo != null) {
            Log.d("OPEN_DOOR", callerInfo + " - " + message);
        } else {
            Log.d("OPEN_DOOR", message.toString());
        }

    }

    public void e(Exception exception) {

        if (!enabled) {
            return;
        }

        // Logs the fixed text error together with the exception's stack trace, without caller
        // info.
        Log.e("OPEN_DOOR", "error", exception);

    }

    public void e(Object message) {

        if (!enabled) {
            return;
        }

        String callerInfo = getCallerInfo();

        if (callerInfo != null) {
            Log.e("OPEN_DOOR", callerInfo + " - " + message);
        } else {
            Log.e("OPEN_DOOR", message.toString());
        }

    }

    public void e(String message, Throwable throwable) {

        if (!enabled) {
            return;
        }

        String callerInfo = getCallerInfo();

        // Puts the thread name in braces and the tag plus caller info in brackets, then the
        // message and a newline; the throwable goes to Log.e so its stack trace is printed.
        Log.e("OPEN_DOOR", "{Thread:" + Thread.currentThread().getName() + "}"
                + "[" + this.tag + callerInfo + ":] " + message + "\n", throwable);

    }

    public void i(Object message) {

        if (!enabled) {
            return;
        }

        String callerInfo = getCallerInfo();

        if (callerInfo != null) {
            Log.i("OPEN_DOOR", callerInfo + " - " + message);
        } else {
            Log.i("OPEN_DOOR", message.toString());
        }

    }

    public void v(Object message) {

        if (!enabled) {
            return;
        }

        String callerInfo = getCallerInfo();

        if (callerInfo != null) {
            Log.v("OPEN_DOOR", callerInfo + " - " + message);
        } else {
            Log.v("OPEN_DOOR", message.toString());
        }

    }

    public void w(Object message) {

        if (!enabled) {
            return;
        }

        String callerInfo = getCallerInfo();

        if (callerInfo != null) {
            Log.w("OPEN_DOOR", callerInfo + " - " + message);
        } else {
            Log.w("OPEN_DOOR", message.toString());
        }

    }

}
