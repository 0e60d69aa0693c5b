/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.ibm.voice.server.mc.impl;

class RTCsleep$1 {}
