/*
 * Abstract step that turns a command string into a started Process.
 */
package com.ibm.voice.server.common;

import java.io.IOException;

abstract class Execution {
    
    abstract Process _exec(String command) throws IOException;

}
