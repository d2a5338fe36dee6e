/*
 * Static helpers for argument checks and for rethrowing throwables unchecked.
 */
package com.nordanix.plugins.astats.util;

public class Common
{

    public static String emptyToNull(String s)
    {
        // Only the empty string is turned into null; null and non-empty strings come back
        // unchanged.
        return s == null || s.length() > 0 ? s : null;
    }

    /**
     * Never returns normally: errors and runtime exceptions are rethrown as they are, and anything
     * else is wrapped in a RuntimeException.
     */
    public static void propagate(Throwable t)
    {
        if (t instanceof Error)
        {
            throw (Error) t;
        }
        else if (t instanceof RuntimeException)
        {
            throw (RuntimeException) t;
        }
        else
        {
            throw new RuntimeException(t);
        }
    }

    public static void require(boolean x)
    {
        if(! x)
        {
            throw new IllegalArgumentException();
        }
    }

    public static void require(boolean x, String msg)
    {
        if (! x)
        {
            throw msg != null ? new IllegalArgumentException(msg) : new IllegalArgumentException();
        }
    }

    public static void throwIfFatal(Throwable t)
    {
        // Only errors are rethrown; for any other throwable the method returns and the caller
        // continues.
        if (t instanceof Error)
        {
            throw (Error) t;
        }
    }
}
