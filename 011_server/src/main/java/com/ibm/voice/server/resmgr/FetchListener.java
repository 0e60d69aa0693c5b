package com.ibm.voice.server.resmgr;

import java.util.EventListener;

/** Receives the FetchEvents of the fetches done for it. */
public interface FetchListener extends EventListener {

   /** Called when a fetch done for this FetchListener has finished, failed or timed out. */
   public void fetchPerformed(FetchProperties.FetchEvent event);

}
