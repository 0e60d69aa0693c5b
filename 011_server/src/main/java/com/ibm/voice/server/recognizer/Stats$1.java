/*
 * Declares an empty package-private class with no fields, methods or state.
 */
package com.ibm.voice.server.recognizer;

class Stats$1 {}
