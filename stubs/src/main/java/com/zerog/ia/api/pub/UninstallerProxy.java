/* Stand-in for the installer program's proxy during an uninstall. */
package com.zerog.ia.api.pub;

public class UninstallerProxy extends IAProxy
{
}
