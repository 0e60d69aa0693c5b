/*
 * Holds one registry key as parsed by WindowsRegistry.readKey: its name line, its values and its
 * child key names. The getters return the stored arrays themselves.
 */
package com.ibm.voice.server.synth.ttsregistry.windows;

public class WindowsRegistryKey {
   protected String _name;
   protected WindowsRegistryValue[] _valuse;
   protected String[] _childKeys;

   public WindowsRegistryKey(String name, WindowsRegistryValue[] valuse, String[] childKeys) {
      _name = name;
      _valuse = valuse;
      _childKeys = childKeys;
   }

   public String[] getChildKeys() {
      return _childKeys;
   }

   public String getName() {
      return _name;
   }

   public WindowsRegistryValue[] getValuse() {
      return _valuse;
   }
}
