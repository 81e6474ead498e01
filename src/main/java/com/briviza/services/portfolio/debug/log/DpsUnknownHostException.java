/*
 * Wraps an UnknownHostException that DpsLog hands to Android's Log. The stack trace printed is the
 * wrapped exception's own, and getCause reports no cause.
 */
package com.briviza.services.portfolio.debug.log;

import java.io.PrintWriter;
import java.net.UnknownHostException;

/**
 * A wrapper for the commonly logged exception of type UnknownHostException.
 *
 */
class DpsUnknownHostException extends Exception
{
    private final UnknownHostException _exception;

    public DpsUnknownHostException(final UnknownHostException e)
    {
        super(e);
        _exception = e;
    }

    @Override
    public void printStackTrace(final PrintWriter err)
    {
        _exception.printStackTrace(err);
    }

    @Override
    public Throwable getCause()
    {
        return null;
    }
}
