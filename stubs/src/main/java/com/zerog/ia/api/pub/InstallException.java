/* Stand-in for the installer program's action failure. */
package com.zerog.ia.api.pub;

public class InstallException extends Exception
{
}
