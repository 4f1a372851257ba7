/*
 * Every logging method is static and writes through the shared stream out. getLog returns the
 * single instance that callers such as the patches hold as a reference. Each call writes a "LEVEL:
 * message" line, then any stack trace.
 */
package com.websina.util.log;

import java.io.PrintStream;

/**
 * The log of the upgrade: every message goes to one stream,
 * System.err until setOut switches it.
 */
public class Log
{
    private static final Log log = new Log();
    private static PrintStream out = System.err;

    public static Log getLog()
    {
        return log;
    }

    public static void setOut(PrintStream stream, String msg)
    {
        // The new stream gets msg at once, and every later call from any caller writes there.
        out = stream;
        out.println(msg);
    }

    public static void error(String msg)
    {
        write("ERROR", msg, null);
    }

    public static void error(String msg, Throwable e)
    {
        write("ERROR", msg, e);
    }

    public static void error(Throwable e)
    {
        write("ERROR", null, e);
    }

    public static void warn(String msg)
    {
        write("WARN", msg, null);
    }

    public static void warn(String msg, Throwable e)
    {
        write("WARN", msg, e);
    }

    public static void info(String msg)
    {
        write("INFO", msg, null);
    }

    public static void info(String msg, Throwable e)
    {
        write("INFO", msg, e);
    }

    public static void debug(String msg)
    {
        write("DEBUG", msg, null);
    }

    private static void write(String level, String msg, Throwable e)
    {
        // A null message prints no line, so error(Throwable) yields only the stack trace.
        if (msg != null)
            out.println(level + ": " + msg);
        if (e != null)
            e.printStackTrace(out);
    }
}
