/*
 * Caches the trace level of each ASR subcomponent and the audit setting, so a query can report
 * either every setting or only those changed since the last query. Levels are read from the
 * subcomponent tracers in RAS, indexed in the same order as RAS.TRCsubnames, and reported through
 * Constants.TRACE_LEVELS. The audit value comes from the caller's parameter map.
 */
package com.ibm.voice.server.asrbean;

import java.util.HashMap;
import java.util.Map;

final class TrcSettings {
   TrcSettings() {
      reset();
   }

   void reset() {
      // Allocates the cache only once; later calls leave the cached levels as they are.
      if (levels == null) {
         levels = new int[RAS.TRCsub.length];
         for (int i = 0; i < RAS.TRCsub.length; i++)
            levels[i] = 0;
      }
   }

   // Compare the given set of parms against the cached set.
   // Return the changed parms in a map, or null if there is no change.
   Map queryChanges(final HashMap params) {
      Map rc = null;
      for (int i = 0; i < RAS.TRCsub.length; i++) {
         final String subcompName = RAS.TRCsubnames[i];
         // The first true check from level 3 downward wins, else 0; for example, if isLevel3 is
         // false, isLevel2 is true and levels[i] holds 0, the cache becomes 2 and the map gets
         // this subcomponent's name mapped to TRACE_LEVELS[2].
         final int traceLevel = 
            RAS.TRCsub[i].isLevel3() ? 3 :
            RAS.TRCsub[i].isLevel2() ? 2 :
            RAS.TRCsub[i].isLevel1() ? 1 : 
                                       0;
         if (traceLevel != levels[i]) {
            levels[i] = traceLevel;
            if (rc == null) rc = new HashMap();
            rc.put(subcompName, Constants.TRACE_LEVELS[traceLevel]);
         }
      }
      final String value = (String)
         params.get("com.ibm.voice.server.audit.reco");
      // A missing audit value never counts as a change, and an unchanged one is not reported.
      if (value != null && !audit.equals(value)) {
         audit = value;
         if (rc == null) rc = new HashMap();
         rc.put("com.ibm.voice.server.audit.reco", value);
      }
      return rc;
   }

   // Collect the values for all properties into a new map.
   // All of these properties should be included in the query result.
   Map queryAllSettings(final HashMap params) {
      final Map rc = new HashMap(RAS.TRCsub.length);
      for (int i = 0; i < RAS.TRCsub.length; i++) {
         final String subcompName = RAS.TRCsubnames[i];
         final int traceLevel = 
            RAS.TRCsub[i].isLevel3() ? 3 :
            RAS.TRCsub[i].isLevel2() ? 2 :
            RAS.TRCsub[i].isLevel1() ? 1 : 
                                       0;
         levels[i] = traceLevel;
         rc.put(subcompName, Constants.TRACE_LEVELS[traceLevel]);
      }
      final String value = (String)
         params.get("com.ibm.voice.server.audit.reco");
      // The audit setting is always reported, using the cached value when the map has none.
      if (value != null) audit = value;
      rc.put("com.ibm.voice.server.audit.reco", audit);
      return rc;
   }

   int numAuditFiles(final Map params) {
      final String value = (String)
         params.get("com.ibm.voice.server.audit.reco");
      // Null, TYPE_NONE and TYPE_LEVEL1 give 0; any other value gives 1.
      return (value == null || value.equals("TYPE_NONE")
            || value.equals("TYPE_LEVEL1")) ? 0 : 1;
   }

   private int[] levels = null;
   private String audit = "TYPE_NONE";
}
