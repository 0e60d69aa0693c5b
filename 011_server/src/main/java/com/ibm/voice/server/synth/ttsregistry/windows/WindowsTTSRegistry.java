/*
 * Reads and deletes per-language parameters through WindowsRegistry. The parameters are stored as
 * values under a fixed HKEY_LOCAL_MACHINE key whose last segment is the language number.
 */
package com.ibm.voice.server.synth.ttsregistry.windows;

import com.ibm.voice.server.synth.ttsregistry.TTSRegistry;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 *  Implementation of {@link TTSRegistry} interface for Microsoft Windows version.
 */
public class WindowsTTSRegistry implements TTSRegistry {

   /* (non-Javadoc)
    * @see com.ibm.voice.server.synth.ttsregistry.TTSRegistry#deleteLanguageParameters(java.lang.String, java.lang.String[])
    */
   public void deleteLanguageParameters( String langNumber, String[] parameterNames ) throws IOException {
      String key = getRegistryKey( langNumber );
      for( int i = 0; i < parameterNames.length; i++ ){
         // One reg DELETE process runs per parameter name, in array order; an IOException from one
         // of them stops the rest.
         WindowsRegistry.runDelete( key, parameterNames[ i ] );
      }
   }

   /* (non-Javadoc)
    * @see com.ibm.voice.server.synth.ttsregistry.TTSRegistry#getLanguageParameters(java.lang.String)
    */
   public Map getLanguageParameters( String langNumber ) throws IOException {
      // Same path that getRegistryKey builds, written out inline.
      WindowsRegistryKey key = WindowsRegistry.readKey( "HKEY_LOCAL_MACHINE\\SOFTWARE\\IBM\\ViaVoice Outloud 5.0\\ECIINI\\" + langNumber );
      if( key == null ){
        throw new IOException( "Registry key not found for language: " + langNumber );
      }

      WindowsRegistryValue[] values = key.getValuse();
      Map res = new HashMap();
      for( int i = 0; i < values.length; i++ ){
         // Value names map to their data strings; a repeated name keeps the last value.
         res.put( values[ i ].getName(), values[ i ].getValue() );
      }

      return res;
   }

   protected String getRegistryKey( String langNumber ){
      return "HKEY_LOCAL_MACHINE\\SOFTWARE\\IBM\\ViaVoice Outloud 5.0\\ECIINI\\"+langNumber;
   }
}
