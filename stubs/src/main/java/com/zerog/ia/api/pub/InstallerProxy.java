/* Stand-in for the installer program's proxy during an install: an abort is kept for the installer to end with. */
package com.zerog.ia.api.pub;

public class InstallerProxy extends IAProxy
{
    private Integer abortCode;

    public void abortInstallation(int code)
    {
        abortCode = Integer.valueOf(code);
    }

    /** The code given to abortInstallation, or null. */
    public Integer getAbortCode()
    {
        return abortCode;
    }
}
