/*
 * Keeps one shared object that decides where audit files go and keeps their total size bounded.
 * Construction resolves a root directory from configuration and gives it to an AuditRollOver,
 * which supplies the current subdirectory, and to an AuditPrune, which tracks the bytes written
 * and deletes old files. Callers ask getAuditSubDir(numFiles) for a directory to write into and
 * report sizes through setAuditFile. destroy stops the pruning loop.
 */
package com.ibm.voice.server.audit;

import com.ibm.voice.server.common.config.ConfigComponentService;
import com.ibm.voice.server.common.config.ConfigFactory;

import java.io.File;

/**
 * a Manager of AuditRollOver and AuditPrune
 * 
 * @see AuditRollOver
 * @see AuditPrune
 * 
 *
 */
public class AuditFileMgr {
    private static AuditFileMgr instance;
    
    private final AuditRollOver auditRollOver;
    private final AuditPrune auditPrune;
   
    private static final String CNAME = "AuditFileMgr";
    
    public static AuditFileMgr getInstance()
    {
        if (instance == null) {        
           // Checking again inside the class lock stops two threads that both saw null from
           // building two managers, which would start two pruning loops on the same root.
           synchronized(AuditFileMgr.class) {
              if (instance == null) {
                 instance = new AuditFileMgr();
              }
           }
        }
        return instance;
    }
    
    public static void destroy()
    {
       if(instance != null)
          instance.auditPrune.stop();
    }
    
    private AuditFileMgr()
    {
        final String MN = "AuditFileMgr";
        RAS.enter(null, CNAME, MN);
        
        // Both helpers get the same root, so the pruner walks the subdirectories that the
        // roll-over creates.
        String rootDir = getRootDirectory();
        auditRollOver = new AuditRollOver(rootDir);
        auditPrune = new AuditPrune(rootDir);

        RAS.exit(null, CNAME, MN);
    }
    
    public void setAuditFile(String path, String fileNames [], int totalSize[])
    {
        final String MN = "setAuditFiles";
        
        if(RAS.isL2())
          RAS.enter(null, CNAME, MN);
                
        // The sizes are added into one total before the pruner is told, so the pruner sees one
        // threshold check for the whole batch; for sizes {100, 200} it receives 300.
        int sum = 0;
        for(int i=0; i<totalSize.length; i++)
           sum += totalSize[i];
        
        if(RAS.isL3())
           RAS.l3(null, CNAME, MN, totalSize.toString());
        
        setAuditFile(null, sum);
        
        RAS.exit(null, CNAME, MN);
    }
    
    public void setAuditFile(String filename, int size)
    {
        final String MN = "setAuditFile";
        
        if(RAS.isL2())
          RAS.enter(null, CNAME, MN, String.valueOf(size));
                
        // Adds the size to the pruner's running total, which wakes the pruning thread once the
        // total reaches its limit.
        auditPrune.set(size);
                
        RAS.exit(null, CNAME, MN);
    }

    public void setAuditFile(String path, String filename, int size)
    {
         final String MN = "setAuditFile";
         
         if(RAS.isL2())
              RAS.enter(null, CNAME, MN, String.valueOf(size));
         setAuditFile(null, size);
         RAS.exit(null, CNAME, MN);
    }
    public String getAuditSubDir()
    {
        return auditRollOver.getCurrentDir();
    }
    
    /**
     * Counts numFiles against the current subdirectory and may roll over to a new one, so call it
     * before writing those files and write them into the returned path.
     */
    public String getAuditSubDir(int numFiles)
    {
        return auditRollOver.set(numFiles);
    }
    
    /**
     * Resolution order is the configured audit log root, then wvs-root/audit/, where wvs-root
     * itself falls back to the absolute path of the working directory; returns null when there is
     * no configuration component.
     */
    private String getRootDirectory()
    {
        final String MN = "getRootDirectory";
        RAS.enter(null, CNAME, MN);
        
        String rootDir = null;
        
        ConfigComponentService svc = ConfigFactory.getConfigComponent();
        if (svc != null) {
          // Use WVS root defined by common if not defined
          String wvsRoot = null;
          try {
              wvsRoot = svc.get("com.ibm.voice.server.common.wvs-root").trim();
          }
          catch(Exception e)
          {
              wvsRoot = new File(".").getAbsolutePath();
              RAS.log.msg(null, 2L, CNAME, MN, "CWVSY6201W", wvsRoot);

          }
          String defaultDir = wvsRoot+File.separator+"audit"+File.separator;
          
          // An exception from the lookup or the trim, or a blank value, both lead to the default
          // directory.
          try {
                  rootDir = svc.get("com.ibm.voice.server.audit.audit-log-root").trim();
                  if( rootDir.length()==0) {
                    RAS.log.msg(null, 2L, CNAME, MN, "CWVSY6210W", defaultDir);
                    rootDir = defaultDir;
                   }
          }
          catch(Exception e)
          {
            rootDir=defaultDir;  
            RAS.log.msg(null, 2L, CNAME, MN, "CWVSY6200W", rootDir);  
          }
          
          // AuditRollOver appends subdirectory names directly to this string, so it has to end in
          // a separator.
          if (rootDir.charAt(rootDir.length()-1)!='/')
              rootDir+=File.separator;
          
          // Check if root directory is not existed, set to default WVS root/audit 
          File rDir = new File(rootDir);
          // A configured root that does not exist is replaced by the default, which is not checked
          // here; AuditRollOver creates it when it is missing.
          if (!rDir.exists())
          {
              RAS.log.msg(null, 1L, CNAME, MN, "CWVSY6202I", wvsRoot+File.separator+"audit");
              rootDir = defaultDir;
          }            
        }

        if(RAS.isL2())
           RAS.exit(null, CNAME, MN, rootDir);
        
        return rootDir;
    }
}
