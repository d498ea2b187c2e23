package com.elverel.config;

/**
 * An exception that is thrown when a file-lock (with timeout) could not be obtained.
 */
public class FileLockTimeoutException extends Exception
{
    /**
     * The message is built with String.format, so a literal '%' in the format must be written as
     * "%%".
     */
    public FileLockTimeoutException(final String format, final Object... args)
    {
        super(String.format(format, args));
    }
}
