/*
 * Keeps the combined size of audit files under a configured limit by deleting the oldest files in
 * the root's subdirectories. The constructor reads the limit and the current total from disk, then
 * hands itself to a work manager or to a fallback thread. Its run loop prunes once and then waits
 * on semTotalDirSize. set adds each reported size to the shared total and notifies that lock once
 * the limit is reached; each pass deletes files until the total is no more than 80% of the limit.
 * stop clears the running flag and notifies the same lock so that the loop ends.
 */
package com.ibm.voice.server.audit;

import com.ibm.voice.server.common.Work;
import com.ibm.voice.server.common.WorkException;
import com.ibm.voice.server.common.WorkManagerFactory;
import com.ibm.voice.server.common.config.ConfigComponentService;
import com.ibm.voice.server.common.config.ConfigFactory;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Prunes the audit subdirectories under the root directory.
 * 
 * The total size of the audit files is tracked through set(int size).
 * When it reaches the configured maximum, the pruning thread is woken up
 * and deletes the oldest files, going through the subdirectories in name
 * order, until the total size is below the threshold of the maximum.
 * Subdirectories that become empty are deleted as well.
 * 
 * The maximum is read from the configuration once; a configured value
 * of -1 disables pruning.
 */
/**
 * the maximum directory size here is globally specified
 * probably needs to be per directory or per type
 */
public class AuditPrune implements Work {
    
   /**
    * Limit in bytes; at zero or below, the constructor never starts the pruning loop.
    */
   private  long maxDirSize = 0;
   /**
    * Running byte total, shared by callers of set and by the pruning pass; every change to it is
    * made under semTotalDirSize.
    */
   private  long totalDirSize = 0;
   private Thread cleanUp;
   /**
    * Guards totalDirSize and is also the monitor that the pruning loop waits on and that set
    * notifies.
    */
   private Object semTotalDirSize = new Object();
   /**
    * A pass stops once the total falls to this fraction of the limit, for example 8388608 bytes
    * for a limit of 10485760, which leaves room before the next pass is triggered.
    */
   private final double threshold = 0.8;
   private static File rootDir = null;
   private static final String CNAME = "AuditPrune";
   
   private boolean running = true;
   
   private static final long MB = 1048576;
   private static final long defaultMaxDirSize = 10485760;
   /**
    * Equals -1 times MB, which is what a configured -1 becomes after getMaxDirSize multiplies it
    * by MB.
    */
   private static final long noCleanUpMaxDirSize = -1048576;
   
   public AuditPrune(String root)
   {
         final String MN = "AuditPrune";
         if(RAS.isL2()) RAS.enter(null, CNAME, MN, root);
         rootDir = new File(root);
         maxDirSize = getMaxDirSize();
         // The total is read from disk, so files already present at startup count toward the
         // limit.
         totalDirSize = getInitialTotalDirSize();
         
        // Without start, set still updates the total and notifies, but nothing is waiting on the
        // lock.
        if(maxDirSize > 0)
            start();
        else
        {
           if(RAS.isL3()) RAS.l3(null, CNAME, MN, "Pruning is disabled");           
        }
         RAS.exit(null, CNAME, MN);
   }
   
   /**
    * Sums the sizes of the entries directly inside each immediate subdirectory of rootDir; plain
    * files at the root level are not counted. Returns 0 when the root cannot be listed.
    */
   private long getInitialTotalDirSize()
   {
        final String MN = "getInitialTotalDirSize";
        RAS.enter(null, CNAME, MN);
       long totalSize = 0;

       File [] dirList = rootDir.listFiles();
       
       if(dirList != null)
       {
           
           for(int i = 0; i<dirList.length; i++)
           {
               if(dirList[i].isDirectory())
               {
                   File []fileList = dirList[i].listFiles();
                   if(fileList != null)
                   {
                      for(int j=0; j<fileList.length; j++)
                      {
                         totalSize += fileList[j].length();
                      }
                   }
               }
           }
       }
       
       if(RAS.isL2()) RAS.exit(null, CNAME, MN, String.valueOf(totalSize));
       
       return totalSize;
       
    }
    /** 
       delete the oldest files under the subdirectories of rootDir
       until the total size is no longer over the threshold
     */
   private void deleteFiles()
   {
       final String MN = "deleteFiles";
       RAS.enter(null, CNAME, MN);
       
       if(RAS.isL3()) RAS.l3(null, CNAME, MN, "totalSize=" + totalDirSize);
       
       // A null listing, such as for a missing root, skips the pass and leaves the total
       // unchanged.
       File [] rootList = rootDir.listFiles();
       if(rootList != null)
       {          
          // delete the empty directories
          for(int i=0; i<rootList.length; i++)
          {
            // listFiles returns null for plain files, so only directories with no entries are
            // removed here.
            File [] entries = rootList[i].listFiles();
            if (entries != null && entries.length == 0)
                rootList[i].delete();
          }
           
          // sort the directories under the root dir by name
          File[] rootSortedDirList = sortFile(rootList, true);
          
          // Deleted bytes are collected and subtracted from the shared total once, under the lock,
          // so sizes that set adds during the pass are kept.
          long totalDeletedDirSize = 0;
          long maxThresholdSize = (long)(maxDirSize*threshold);
          
          long tempTotalDirSize = totalDirSize;
          // Directories are visited oldest name first, and both loops stop as soon as the local
          // total drops to the threshold; directories removed just above now list as null and are
          // skipped.
          for(int i=0; i<rootSortedDirList.length && tempTotalDirSize > maxThresholdSize; i++)
          {   
              File [] fileList =  rootSortedDirList[i].listFiles();
              
              if(fileList != null)
              {
                 if(RAS.isL3()) RAS.l3(null, CNAME, MN, "fileList to be sorted " + fileList.toString());                
                 File [] currentSortedDirList = sortFile(fileList, false);
              
                 for(int j=0; j<currentSortedDirList.length && tempTotalDirSize > maxThresholdSize; j++)
                 {
                      // The size is read before the delete, because length returns 0 once the file
                      // is gone.
                      long fileSize = currentSortedDirList[j].length();
                      if(RAS.isL3()) RAS.l3(null, CNAME, MN, "file " + fileList[j] + " got deleted ");
                      boolean success = currentSortedDirList[j].delete();
            
                      // A failed delete does not lower the total, so the loop moves on to the next
                      // file.
                      if(success)
                      {         
                          // delete the empty directories
                          if(j == currentSortedDirList.length-1)
                          {
                             
                             // Reached after the last file in the sorted list is deleted; a
                             // directory delete succeeds only when the directory is empty, so a
                             // directory still holding a file that failed to delete remains.
                             if(RAS.isL3()) RAS.l3(null, CNAME, MN, "directory empty, deleting["+rootSortedDirList[i].getName() + "]");
                             rootSortedDirList[i].delete();
                          }
                          totalDeletedDirSize += fileSize;
                          tempTotalDirSize -= fileSize;                     
                      }
                 }           
              }
          }
          
          synchronized(semTotalDirSize)
          {      
              totalDirSize -= totalDeletedDirSize;
          }
          
          if(RAS.isL3()) RAS.l3(null, CNAME, MN, "totalsize after deleting=" + totalDirSize);
       }
       
       RAS.exit(null, CNAME, MN);
   }
   
   /** sort the files according to the last modified time if isDir == false,
       otherwise sort according to the name of the file
    **/
   public static File [] sortFile(File[] dirList, boolean isDir) {
       
       final String MN = "sortFile";
       
       if(RAS.isL2())
         RAS.enter(null, CNAME, MN, String.valueOf(isDir));
       
       // Sorts the array in place, ascending, and returns the same array. AuditRollOver names
       // subdirectories with the yyyyMMdd_HH.mm.ss pattern, so name order is creation order.
       if(!isDir) {
          //Sort the files in the directory according to the last modified time
          Arrays.sort(dirList, new Comparator() {
              public int compare(Object o1, Object o2) {
                 if(((File)o1).lastModified() > ((File)o2).lastModified())
                    return 1;
                else if(((File)o1).lastModified() < ((File)o2).lastModified())
                    return -1;
                else
                    return 0;
                  }
              });
       }
       else if(isDir)
       {
           // sort according to the name of the directory
           Arrays.sort(dirList, new Comparator() {
               public int compare(Object o1, Object o2) {
                   if( ((File)o1).getName().compareTo(((File)o2).getName()) > 0)
                    return 1;
                  else if(((File)o1).getName().compareTo(((File)o2).getName()) < 0)
                    return -1;
                   else
                    return 0;  
              }
           });
     }
       if(RAS.isL2())
          RAS.exit(null, CNAME, MN, dirList.toString());
       
       return dirList;
   }

    /*
     * add the filesize to totalDirSize 
     * if the totalDirSize reaches the maximum
     * wake up the cleanUp thread 
     */
    
    public void set(int size) {
        
        final String MN = "set";
        
        if(RAS.isL2()) RAS.enter(null, CNAME, MN, String.valueOf(size));
        
        // The add is done under the lock so that concurrent reports and the pass's subtraction
        // don't overwrite each other.
        synchronized(semTotalDirSize)
        {
           totalDirSize += size;
        }
        
        if(RAS.isL3()) RAS.l3(null, CNAME, MN, "[totalSize="+totalDirSize+"]");
        
        // With a limit of 10485760 bytes, a total of 10485760 or more wakes the pruning thread.
        if(totalDirSize >= maxDirSize)
        {
            if(RAS.isL3()) RAS.l3(null, CNAME, MN, "TotalSize has exceeded the limit, wake up the cleanUp thread");
            
            synchronized(semTotalDirSize)
            {
              semTotalDirSize.notify();
             }
        }
        RAS.exit(null, CNAME, MN);
    } 
    
    private void processPruning() {
        final String MN = "processPruning";
        RAS.enter(null, CNAME, MN);
        
        if(RAS.isL3()) RAS.l3(null, CNAME, MN, "Pruning now. ["+"totalSize="+totalDirSize+"][maxDirSize="+maxDirSize+"]");
        
        deleteFiles();
        
        RAS.exit(null, CNAME, MN);
    }
   
    /**
     * Prunes once on entry, which handles a total already over the threshold at startup, then
     * sleeps until set or stop notifies.
     */
    public void run() {
        Thread thread = Thread.currentThread();
        String tname = thread.getName();
        // The thread's original name is restored in finally, whether the loop ends through stop or
        // through an interrupt.
        thread.setName("WVSAuditPrune");
        
        try
        {           
            while(running)
            {
                processPruning();
                try
                {
                    synchronized(semTotalDirSize)
                    {
                        // Checking running again while holding the lock means a stop made during a
                        // pass is not missed, because stop notifies under the same lock.
                        if(running)
                            semTotalDirSize.wait();
                    }
                }
                catch(InterruptedException e)
                {
                    // The interrupt flag is set again so that code after run can still see it, and
                    // the loop ends.
                    if(RAS.isL3()) RAS.l3(null, CNAME, "run", "Interrupted exception"+e.getMessage());
                    thread.interrupt();
                    break;
                }
            }       
        }
        finally
        {
          thread.setName(tname);
        }
    }
    
    private void start(){
        final String MN = "start";
        RAS.enter(null, CNAME, MN);
        // The work goes to the shared work manager first; a dedicated thread runs it only if
        // scheduling throws.
        try{
            WorkManagerFactory.getInstance().scheduleWork(this);
        }
        catch(WorkException e)
        {
            cleanUp = new Thread(this);
            cleanUp.setName("cleanUp");
            cleanUp.start();
            if(RAS.isL3()) RAS.l3(null, CNAME, MN, "Error creating the thread " + e.getMessage());
        }
        
        RAS.exit(null, CNAME, MN);
    }
    
    public void stop()
    {
        // The flag is cleared before notifying so that the woken loop sees it and exits.
        running = false;
        synchronized(semTotalDirSize)
        {
            semTotalDirSize.notify();
        } 
    }
    
    /**
     * Reads the limit in megabytes and converts it to bytes, also storing it in maxDirSize. A
     * non-numeric value or any other lookup failure gives the default. Any result below the
     * default, apart from the -1 sentinel, is raised to it: 5 becomes 10485760, 20 stays 20971520,
     * -1 stays -1048576, and with no configuration component the initial 0 becomes 10485760.
     */
    private  long getMaxDirSize()
    {
        final String MN = "getMaxDirSize";

        RAS.enter(null, CNAME, MN);

        ConfigComponentService svc = ConfigFactory.getConfigComponent();
        if (svc != null) {
                   
          try {
                String size = svc.get("com.ibm.voice.server.audit.maxdir-size");
                maxDirSize = Long.parseLong(size) * MB;
            }
                catch(NumberFormatException e)
                {
                     maxDirSize = defaultMaxDirSize;
                     RAS.log.msg(null, 2L, CNAME, MN, "CWVSY6206W", String.valueOf(maxDirSize/MB));         
                }
            catch(Exception e)
            {
                maxDirSize = defaultMaxDirSize;
                RAS.log.msg(null, 2L, CNAME, MN, "CWVSY6205W", String.valueOf(maxDirSize/MB));
            }
        }
        
        if(maxDirSize < defaultMaxDirSize && maxDirSize != noCleanUpMaxDirSize)
        {
            maxDirSize = defaultMaxDirSize;
            RAS.log.msg(null, 2L, CNAME, MN, "CWVSY6206W", String.valueOf(maxDirSize/MB));
        }

        if(RAS.isL2())
              RAS.exit(null, CNAME, MN, String.valueOf(maxDirSize));
             
        return maxDirSize;
       
    }
}
