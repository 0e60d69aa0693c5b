/*
 * Picks the subdirectory under the audit root into which audit files are written, and starts a new
 * one when the current one would hold too many files. The constructor creates the root if it is
 * absent and makes a first subdirectory named from the current time, then reads the entry limit.
 * Each set call reserves entries in the current subdirectory under semCurrentDirCount and returns
 * the directory to use, rolling over first when needed.
 */
package com.ibm.voice.server.audit;

import com.ibm.voice.server.common.config.ConfigComponentService;
import com.ibm.voice.server.common.config.ConfigFactory;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Keeps the current audit subdirectory under the root directory.
 * 
 * getCurrentDir returns the current subdirectory. set(int filecount) adds
 * the given number of files to the current subdirectory; if the configured
 * maximum number of entries would be exceeded, a new subdirectory named
 * after the current time is created and becomes the current one.
 */
public class AuditRollOver {
    
    /**
     * Static, so the limit read by the first instance is reused by later ones; getMaxDirEntries
     * consults configuration only while this is 0.
     */
    private static int maxDirEntries = 0;
    private int currentDirCount;
    private String currentDir;
    private static final String CNAME = "AuditRollOver"; 
    private Object semCurrentDirCount = new Object();
    /**
     * Tracks whether the last directory creation succeeded, so a run of failures logs the error
     * only once.
     */
    private boolean lastMkDirSuccess = true;
    
    private String rootDir = null;

    private static final int maxDirEntriesUpperLimit = 1000;
    private static final int maxDirEntriesLowerLimit = 10;
    private static final int maxDirEntriesDefault = 100;

    /**
     * One formatter is shared by all instances, and a SimpleDateFormat must not be used by several
     * threads at once, so makeNewDir locks it. Names have second resolution, so two roll-overs in
     * the same second produce the same name.
     */
    private static final SimpleDateFormat formatter = 
                new SimpleDateFormat ("yyyyMMdd_HH.mm.ss");
    
    public AuditRollOver(String root)
    {
        final String MN = "AuditRollOver";
        if(RAS.isL2())
            RAS.enter(null, CNAME, MN, root);
        
        rootDir = root;
        currentDir = getInitialCurrentDir();
        maxDirEntries = getMaxDirEntries();
        currentDirCount = 0;
        
        if(RAS.isL3()) RAS.l3(null, CNAME, MN, "initial currentDir="+currentDir+"]");
        
        RAS.exit(null, CNAME, MN);
    }
    
    public String getCurrentDir()
    {
        return currentDir;
    }
    
    private String getInitialCurrentDir()
    {
        final String MN = "getInitialCurrentDir";
        RAS.enter(null, CNAME, MN);
                
        File file = new File(rootDir);
        // mkdir creates only the last path element, so a root whose parent is missing is not
        // created.
        if(!file.exists())
            file.mkdir();
        
        // If the first subdirectory cannot be created, currentDir starts as null until a later
        // roll-over succeeds.
        currentDir = makeNewDir();
        
        if(RAS.isL2())
            RAS.exit(null, CNAME, MN, currentDir);

        return currentDir;
    }
    
    public String set(int filecount)
    {
        final String MN = "set";
        
        if(RAS.isL2())
            RAS.enter(null, CNAME, MN, new Integer(filecount));
        
        if(RAS.isL3())
           RAS.l3(null, CNAME, MN, "[currentDir="+currentDir+"][currentDirCount="+currentDirCount+"]");
        
        String result;
        synchronized(semCurrentDirCount)
        {
            // With a limit of 100, a count of 95 plus 10 gives 105, so a new directory is made and
            // its count starts at 10; a count of 90 plus 10 stays in the current directory.
            if( ((currentDirCount+filecount) > maxDirEntries))
            {   
               String newdir = makeNewDir();
               if(newdir != null)
               {
                  currentDir = newdir;                   
                  currentDirCount =  filecount;
                  lastMkDirSuccess = true;
               }
               else
               {
                   // On failure the files go to the old directory and are counted there, so the
                   // next call tries to roll over again.
                   lastMkDirSuccess = false;                   
                   currentDirCount += filecount;                  
               } 
            }
            else
            {
              currentDirCount += filecount;    
            }
            result = currentDir;
        }
        if(RAS.isL3())
            RAS.l3(null, CNAME, MN, "[currentDir="+currentDir+"][currentDirCount="+currentDirCount+"]");
        
        if(RAS.isL2())
            RAS.exit(null, CNAME, MN, result);
        
        return result;
    }
    
    private String makeNewDir()
    {
        final String MN = "makeNewDirName";
        RAS.enter(null, CNAME, MN);
        
        String dir;
        synchronized(formatter)
        {
            dir = rootDir+formatter.format(new Date());
        }
        File dirfile = new File(dir);
        // mkdir also fails when the directory already exists, for example when a name from the
        // same second was already made.
        if (!dirfile.mkdir())
        {
            if (lastMkDirSuccess)
            RAS.error(null, CNAME, MN, "CWVSY6207E", dir); 
            dir = null;
        }
        
        if(RAS.isL2())
            RAS.exit(null, CNAME, MN, dir);
        
        return dir;
    }
    
    private int getMaxDirEntries()
    {
        final String MN = "getMaxDirEntries";
        RAS.enter(null, CNAME, MN);

        if (maxDirEntries == 0) 
        {
          ConfigComponentService svc = ConfigFactory.getConfigComponent();
          if (svc != null) {
                   
              try {
                      String dirEntries = svc.get("com.ibm.voice.server.audit.maxdir-entries");
                      maxDirEntries = Integer.parseInt(dirEntries);
                  }
              catch(NumberFormatException e)
              {
                  maxDirEntries = maxDirEntriesDefault;
                  RAS.log.msg(null, 2L, CNAME, MN, "CWVSY6209W", String.valueOf(maxDirEntries));
              }
              catch(Exception e)
              {
                  maxDirEntries = maxDirEntriesDefault;
                  RAS.log.msg(null, 2L, CNAME, MN, "CWVSY6208W", String.valueOf(maxDirEntries));
              }          
          }
        }

        // Values outside 10 to 1000, including the 0 left when there is no configuration
        // component, are replaced by 100: 5 and 2000 become 100, and 500 stays.
        if(maxDirEntries > maxDirEntriesUpperLimit || maxDirEntries < maxDirEntriesLowerLimit)
        {
            maxDirEntries = maxDirEntriesDefault;
            RAS.log.msg(null, 2L, CNAME, MN, "CWVSY6209W", String.valueOf(maxDirEntries));
        }
        
        if(RAS.isL2())
            RAS.exit(null, CNAME, MN, new Integer(maxDirEntries));
        
        return maxDirEntries;
       
    } 
}
