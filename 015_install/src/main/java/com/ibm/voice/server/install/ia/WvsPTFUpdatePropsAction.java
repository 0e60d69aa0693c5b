/*
 * Applies a fixed set of property edits to two files under the WVS root on install, and a
 * different set on uninstall. updateProperties gets the installer's FileService, wraps it in
 * IAFileService and hands that to one UpdateProperties per file, saving each before the next file
 * is opened. The two file names come from WvsPTFConstants. Any failure is caught and written to
 * the IBMERR installer variables; neither install nor uninstall returns it or aborts.
 */
package com.ibm.voice.server.install.ia;

import com.ibm.voice.server.install.Tr;
import com.ibm.voice.server.install.UpdateProperties;
import com.ibm.voice.server.install.WvsPTFUtils;
import com.installshield.wizard.service.file.FileService;
import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.IAProxy;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.File;

/**
 * Install or uninstall any .properties file changes
 */
public class WvsPTFUpdatePropsAction
    extends CustomCodeAction
    implements WvsPTFConstants
{
  //***************************************************************************************
  //***************************************************************************************
  //                                   Class Initializers
  //***************************************************************************************
  //***************************************************************************************
  private static final String CN = "WvsPTFUpdatePropsAction";
  
  //***************************************************************************************
  //***************************************************************************************
  //                                      Constants
  //***************************************************************************************
  //***************************************************************************************
  private static final String DICT$DESTROYTIMEOUT = 
      "com.ibm.voice.server.recognizer.asr.dict.destroytimeout",
  DICT$FETCHTIMEOUT = 
      "com.ibm.voice.server.recognizer.asr.dict.fetchtimeout",
  MC$RTPSENDSIZE = 
      "com.ibm.voice.server.mc.rtp-send-size",
  RTSP$KEEPALIVE = 
      "com.ibm.voice.server.rtspbridge.keepalive",
  MESSAGEFILTER = 
      "com.ibm.voice.server.common.message.filter";

  //***************************************************************************************
  //***************************************************************************************
  //                                   Public interfaces
  //                                       CustomCodeAction
  //***************************************************************************************
  //***************************************************************************************
  public void install(InstallerProxy ip) throws InstallException
  {
    ip.setProgressDescription(getInstallStatusMessage());
    // No result comes back, so a failed update never stops the install; the same holds for
    // uninstall below.
    updateProperties(ip, true);
  }
  
  public void uninstall(UninstallerProxy up) throws InstallException
  {
    up.setProgressDescription(getUninstallStatusMessage());
    updateProperties(up, false);
  } 
  
  public String getInstallStatusMessage()
  {
    return "Updating configuration";
  }
  
  public String getUninstallStatusMessage()
  {
    return "Restoring previous configuration";
  }
  
  public long getEstimatedTimeToInstall(InstallerProxy ip)
  {
    return 100;
  }
  
  public long getEstimatedTimeToUninstall(UninstallerProxy up)
  {
    return 100;
  }
  
  //***************************************************************************************
  //***************************************************************************************
  //                                    Private implementation
  //***************************************************************************************
  //***************************************************************************************
  private void updateProperties(IAProxy ip, boolean install)
  {
    Tr.enter(CN, "updateProperties");
    try
    {
      // set it up to use the file service
      final FileService fs = (FileService)ip.getService(FileService.class);
      // UpdateProperties reaches the files through this wrapper around the installer's
      // FileService.
      final IAFileService fileService = new IAFileService(fs);
      // Both files sit directly under the detected WVS root, on uninstall as well as install; an
      // exception here skips every edit.
      final File wvsRoot = WvsPTFUtils.getWVS_ROOT();
      final File cwvs = new File(wvsRoot, CWVS_FILENAME);
      final File cwvp = new File(wvsRoot, CWVP_FILENAME);
      Tr.dbg(CN, "updateProperties", "cwvs=" + cwvs);
      Tr.dbg(CN, "updateProperties", "cwvp=" + cwvp);
      
      if(install)
      {
        // Install sets the five keys in the CWVS file, then removes rtp-send-size from the CWVP
        // file, so that key ends up only in CWVS with the value 160.
        UpdateProperties properties = new UpdateProperties(cwvs, fileService);
        properties.update(DICT$DESTROYTIMEOUT, "1000");
        properties.update(DICT$FETCHTIMEOUT, "1500");
        properties.update(MC$RTPSENDSIZE, "160");
        properties.update(RTSP$KEEPALIVE, "false");
        properties.update(MESSAGEFILTER, "com.ibm.voice.server.common.message.OutboundMessageFilter");
        // If this save throws, the CWVP edit below is skipped, leaving the two files out of step.
        properties.save();
        properties = new UpdateProperties(cwvp, fileService);
        properties.remove(MC$RTPSENDSIZE);
        properties.save();
      }
      else
      {
        // Uninstall removes the two timeouts and rtp-send-size from CWVS, sets the filter to an
        // empty value instead of removing it, and puts rtp-send-size back at 160 in CWVP.
        UpdateProperties properties = new UpdateProperties(cwvs, fileService);
        properties.remove(DICT$DESTROYTIMEOUT);
        properties.remove(DICT$FETCHTIMEOUT);
        properties.remove(MC$RTPSENDSIZE);
        properties.update(MESSAGEFILTER, "");
        properties.save();
        properties = new UpdateProperties(cwvp, fileService);
        properties.update(MC$RTPSENDSIZE, "160");
        properties.save();
      }
      
    }
    catch (Exception e)
    {
      // The exception is recorded in the IBMERR installer variables and not rethrown, so the
      // installer continues.
      com.ibm.voice.server.install.InstallException ie = 
          new com.ibm.voice.server.install.InstallException(
              "Update configuration failed", 
              "Update configuration failed",
              "Unable to update configuration ",
              e);
      Tr.dbg(ie);
      ip.setVariable("IBMERR.title", ie.getTitle());
      ip.setVariable("IBMERR.label", ie.getLabel());
      ip.setVariable("IBMERR.message", ie.getMessage());
    }
    // Reached on success and failure alike, because the catch does not rethrow.
    Tr.exit(CN, "updateProperties");
    
  }
}
