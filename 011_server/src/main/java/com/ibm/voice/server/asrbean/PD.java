/*
 * Collects performance timings for one recognize request and formats them into a report.
 * PD_recognize must be called first: it decides whether collection is enabled and stamps the
 * request time. PD_startOfSpeech and PD_recoComplete then add their timestamps. PD_report writes
 * elapsed times relative to the request time, hands the text to the inherited PD_report, and
 * clears the fields.
 */
package com.ibm.voice.server.asrbean;

import com.ibm.voice.server.common.CommonPD;
import com.ibm.voice.server.common.ID;
import com.ibm.voice.server.ip.Grammar;
import com.ibm.voice.server.ip.IPEvent;

import java.util.Map;

// Performance Data facility for ASRBean.

final class PD extends CommonPD
{
  PD () 
  {
    if (isPdEnabled())
      sb = new StringBuffer(128);
  }

  void PD_recognize (ID sid, Map parameters, Grammar[] enabledGrammars) 
  {
    // This flag is evaluated again on every request, and the later PD_ calls record nothing unless
    // it was true here.
    this.enabled = isPdEnabled(1);
    
    if (enabled)
    {
      recoRequest = System.currentTimeMillis();
      startOfSpeech = -1;
      recoComplete = -1;
      recoID = sid;
      grammars = enabledGrammars;
      this.parameters = parameters;
    }
  }

  void PD_startOfSpeech () 
  {
    if (enabled) startOfSpeech = System.currentTimeMillis();
  }
  
  void PD_recoComplete (IPEvent ev) 
  {
    if (enabled) 
    {
      recoComplete = System.currentTimeMillis();
      completeEvent = ev;
    }
  }

  void PD_report ()
  {
    // Nothing is reported until a completion event has been recorded, and nothing is reported for
    // events of type 1.
    if (enabled && completeEvent!=null && completeEvent.getEvType()!=1)
    {
      sb.setLength(0);
      
      sb.append("Recognize request: ").append(getTimeWithMillis(recoRequest)).append('\n');
      sb.append("Enabled grammars:");
      
      if (grammars == null || grammars.length == 0)
        sb.append("[]\n");
      else 
      {
        for (int i = 0; i < grammars.length; i++) {
          sb.append('[').append(grammars[i].getContentID()).append(']');
        }
        sb.append('\n');
      }
      
      sb.append("Parameters:");
      if (parameters == null || parameters.size()==0) 
        sb.append("[]\n");
      else 
      {
        // Values are printed in Config.SETPARAMS order, so a key that is absent from parameters
        // prints as null.
        for (int i = 0; i < Config.SETPARAMS.length; i++) {
            sb.append('[').append(Config.SETPARAMS[i])
                .append('=').append(parameters.get(Config.SETPARAMS[i])).append(']');
        }
        sb.append('\n');
      }
      
      sb.append("Spch Started: ");
      
      // This stays -1 unless start of speech was recorded. For example, a request at 1000 with
      // speech at 1350 prints "350 ms".
      if (startOfSpeech > 0) 
        sb.append((startOfSpeech - recoRequest)).append(" ms\n");
      else
        sb.append("not received\n");
      
      sb.append("Completed in ").append(recoComplete-recoRequest).append(" ms\n");
      sb.append("Event:").append(completeEvent).append('\n');

      PD_report(recoID, sb);
      
      // Clearing completeEvent keeps a repeated PD_report call from reporting the same request
      // twice.
      reset();
    }
  }
  
  void reset ()
  {
    recoID = null;
    grammars = null;
    parameters = null;
    recoRequest = -1;
    startOfSpeech = -1;
    recoComplete = -1;
    completeEvent = null;
  }

  private boolean enabled = false;
  private ID recoID = null;
  private Grammar[] grammars = null;
  private Map parameters = null;
  private long recoRequest = -1;
  private long startOfSpeech = -1;
  private long recoComplete = -1;
  private IPEvent completeEvent = null;
  private StringBuffer sb = null;
}
