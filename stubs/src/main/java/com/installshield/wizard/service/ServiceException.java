/* Stand-in for the installer program's service failure. */
package com.installshield.wizard.service;

public class ServiceException extends Exception
{
    public ServiceException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
