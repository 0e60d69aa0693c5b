/*
 * Declares an empty class with no fields or methods.
 */
package com.ibm.voice.server.recognizer;

class ValidatorVendorSpecific$1 {
}
