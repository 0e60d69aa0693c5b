/*
 * Fixes the runtime mode once, when the class is initialized, from the wvs.runtime.mode system
 * property. Any value other than "j2se", compared ignoring case, selects J2EE, which is also the
 * default when the property is unset.
 */
package com.ibm.voice.server.verifier;

public abstract class RuntimeMode {
  public static final short J2SE_MODE = 0;
  public static final short J2EE_MODE = 1;
  
  private static short mode = J2EE_MODE;
  
  static {
    String _mode = System.getProperty("wvs.runtime.mode", "j2ee");
    boolean j2eeMode = !_mode.equalsIgnoreCase("j2se");
    mode = j2eeMode ? J2EE_MODE : J2SE_MODE;
  }

  public static short getMode() {
    return mode;
  }

  public static boolean isJ2EE() {
    return mode == J2EE_MODE;
  }

  public static boolean isJ2SE() {
    return mode == J2SE_MODE;
  }
}
