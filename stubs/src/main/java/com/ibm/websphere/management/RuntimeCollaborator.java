/*
 * Stand-in for the app server's base of MBean implementations (runtime collaborators).
 */
package com.ibm.websphere.management;

public class RuntimeCollaborator
{
}
