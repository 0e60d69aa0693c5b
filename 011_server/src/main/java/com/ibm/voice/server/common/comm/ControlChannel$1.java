/*
 * Declares an empty package-private class with no fields, methods or behavior.
 */
package com.ibm.voice.server.common.comm;

class ControlChannel$1 {}
