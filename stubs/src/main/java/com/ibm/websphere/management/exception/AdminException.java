/*
 * Stand-in for the app server's admin failure.
 */
package com.ibm.websphere.management.exception;

public class AdminException extends Exception
{
    public AdminException(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
