/*
 * Exposes the release and build labels as changeable public static strings.
 */
package com.ibm.voice.server.common;

public class Version
{
    public static String RELEASE = "<release>";
    public static String BUILD = "<build-date>";
}
