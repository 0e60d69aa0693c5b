package com.ibm.voice.server.gm;

import com.ibm.voice.server.utils.CommandLineArgs;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;

/**
* Tool used to view the information about the Grammar Cache Entries.
*  
* Utilities for parsing the command line are included.
* 
*/
public class GrammarCacheInfo implements CommandLineArgs.CommandLineListener {
   private static final String GD_EXT = ".gd";  
   private String fileName = null;
   private String sortOpt = null;
   private String dispOpt = null;
   private String searchExp = null; 
   
   /**
    * Runs once the switches are parsed. A path that is a regular file, as given or with ".gd"
    * appended, is shown on its own, after ".gd" is appended when missing. Any other path is
    * treated as a cache directory, and each listed entry is shown in turn.
    */
   public void run(){
       // fileName stays null unless -f was given, and new File(null) throws NullPointerException,
       // so run reports usage without the -f switch.
       if(fileName == null) {
           System.out.println("Usage: java GrammarCacheInfo [-f] [file|dir] [-r] [regexp]");
           return;
       }
       File cacheEntry = new File(fileName);
       System.out.println("Displaying Cache:" + cacheEntry.toString());
       if(cacheEntry.isFile() || normalizeCacheEntry(cacheEntry).isFile()) {
           try {
               // Only IllegalArgumentException is caught here. Any other exception from format
               // ends the run.
               display(format(normalizeCacheEntry(cacheEntry)));
           } catch (IllegalArgumentException iae) {
               System.out.println(iae.getMessage());
           }
       } else {
           /* Process the cache directory.*/
           ArrayList al = GrammarCacheAgent.getCacheFileList(cacheEntry, new ArrayList()); 
           // The sized array makes toArray return a File[] instead of an Object[]. The list must
           // hold only File elements, or toArray throws ArrayStoreException.
           File[] cacheEntries = (File[])al.toArray(new File[al.size()]);
           
           if(cacheEntries != null && cacheEntries.length > 0 ){
               System.out.println("Cache Entry Count:" + cacheEntries.length);
               // Directory entries go to format exactly as listed, without the ".gd" normalization
               // used for a single file.
               for(int i = 0; i < cacheEntries.length; i++){
                   try {
                       display(format(cacheEntries[i]));
                   } catch (IllegalArgumentException iae) {
                       // Prints the exception itself (class name and message), while the
                       // single-file case prints only the message. A bad entry does not stop the
                       // loop.
                       System.out.println(iae);
                   }
               }
           } else {
               System.out.println("Cache Entry Count: 0");
           }
       }
   }
   
   /* Returns true if the search expression occurs anywhere in the packed
    * Grammar Descriptor values, or if no search expression was given.
    *     
    * @param cacheEntry Packed Grammar Descriptor buffer. 
    *     
    * @return true if the search expression matches the grammar descriptor.
    */
   private boolean match(StringBuffer cacheEntry){
       // searchExp is matched literally and case-sensitively. Characters such as '.' or '*' have
       // no special meaning here. A null searchExp matches every entry.
       boolean match = false;
       if(searchExp != null){
           /* Plain substring search */
           match = (cacheEntry.indexOf(searchExp) > -1);
       } else {
           //no pattern matching constraints.
           match = true;
       }
       return match;
   }
   
   /*
    * Simple System.out display method
    */
   private void display(StringBuffer output){
       // format returns an empty buffer, not null, for entries that do not match, so each of those
       // prints an empty line.
       if(output != null){
           System.out.println(output.toString());
       }
   }
   
   /*
    * Utility needed to add .gd extention to file name if is has not been supplied.
    */
   private File normalizeCacheEntry(File cacheEntry){
       // A name already ending in ".gd" is kept. Otherwise the extension goes on the absolute
       // path, so "cache/abc" becomes "<cwd>/cache/abc.gd".
       if(cacheEntry.getName().endsWith(GD_EXT)){
           //no normalization required
       } else {
           cacheEntry = new File(cacheEntry.getAbsolutePath() + GD_EXT);
       }
       return cacheEntry;
   }

   /**
    * Reads the grammar descriptor from the cache entry and formats its properties
    * for display. Returns an empty buffer if the entry does not match the search expression.
    * 
    * @param cacheEntry the cache entry file
    * @return the formatted properties
    */
   private StringBuffer format(File cacheEntry) throws IllegalArgumentException {
       // readGD turns any read or class failure into IllegalArgumentException, which the callers
       // in run catch.
       GrammarDescriptor gd = readGD(cacheEntry);
       String SRC = "Source URI            = ";
       String EXP = "Expires               = ";
       String LM  = "Last-Modified         = ";
       String CON = "Origin Content-ID     = ";
       String GRR = "Compiled Grammar URI  = ";
       String GRL = "Compiled Grammar size = ";
       String MD  = "Mode                  = ";
       String TYP = "Attributes            = ";
       String CED = "Cache Entry Date      = "; 
       String WVS = "IBMWVS app properties = ";
       String EXT = "Has External Refs     = ";
       String IST = "isTransient           = ";
       char NL    = '\n';
       char TB    = '\t';
       StringBuffer sb = new StringBuffer(255);
       String mode = (gd.getMode() == GrammarDescriptor.VOICE_MODE)?"VOICE":"DTMF";
       // getSourceURI is dereferenced, so a descriptor with a null source URI throws
       // NullPointerException. run does not catch that exception.
       String src = gd.getSourceURI().toString(); 
       // Times are milliseconds since the epoch. A value of -1 shows as one millisecond before the
       // epoch in the local time zone.
       String exp = new Date(gd.getExpires()).toString(); 
       String lm  = new Date(gd.getLastModified()).toString(); 
       // Never null after readGD: deserialization recomputes isTransient from this URI and fails
       // on null.
       String grr = gd.getCompiledGrammarRef().toString(); 
       String grl = String.valueOf(gd.getCompiledGrammarLen());
       // May be null. StringBuffer.append writes it as "null", both in the match text and in the
       // display.
       URI con = gd.getContentID();
       
       /* Place each property value into the buffer for matching. */ 
       sb.append(mode).append(NL);
       sb.append(src).append(NL);
       sb.append(exp).append(NL);
       sb.append(lm).append(NL);        
       sb.append(con).append(NL);
       sb.append(grr).append(NL);
       sb.append(grl).append(NL);
       
       /* Filter on the search expression. */
       if(match(sb)){
           /* Extract all of the properties into the buffer from the method variables. */
           sb.setLength(0);
           sb.append("*** "); 
           /* Each GD property has a label sized to the largest label. */ 
           sb.append(SRC).append(src).append(NL);
           sb.append(TB).append(EXP).append(exp).append(NL);
           sb.append(TB).append(LM).append(lm).append(NL);
           sb.append(TB).append(MD).append(mode).append(NL);
           sb.append(TB).append(CON).append(con).append(NL);
           sb.append(TB).append(GRR).append(grr).append(NL);
           sb.append(TB).append(GRL).append(grl).append(NL);
           sb.append(TB).append(CED).append(new Date(cacheEntry.lastModified())).append(NL);
           sb.append(TB).append(WVS).append(gd.getIBMWVSProps()).append(NL);
           sb.append(TB).append(EXT).append(gd.hasExternalReferences()).append(NL);
           sb.append(TB).append(IST).append(gd.isTransient()).append(NL);        
           sb.append(TB).append(TYP);
           // Same marker test as GrammarDescriptor.computeTransient, but applied to the whole URI
           // string instead of its scheme-specific part. On Unix the second marker is "_/_", on
           // Windows "_\_".
           if(grr.indexOf("__") > -1 || grr.indexOf("_" + File.separator + "_") > -1 ){
               sb.append("public, "); 
           } else {    
               sb.append("private, ");
           }
           
           // An entry counts as inline when its content ID equals the source URI, or when
           // lastModified is exactly 0. The default constructor's -1 counts as external.
           if(con != null && src.equals(con.toString())){
               sb.append("inline"); 
           } else if(gd.getLastModified() == 0){
               sb.append("inline");
           } else {
               sb.append("external");
           }
           sb.append(NL);
       } else {
           /* non-matching entries returns a zero length buffer */
           sb.setLength(0);
       }
       return sb;
   }
   
   /**
    * Utility needed to read a gd object from the file. 
    * 
    * @param cacheEntry
    * @return GrammarDescriptor object
    */
   private GrammarDescriptor readGD(File cacheEntry) throws IllegalArgumentException{
       // Every Exception and Error from opening, reading or casting becomes
       // IllegalArgumentException. The cause's message is appended directly after the file name,
       // with no separator.
       ObjectInputStream ois = null; 
       FileInputStream fis = null;
       GrammarDescriptor gd = null;
       try {
           fis = new FileInputStream(cacheEntry);
           ois = new ObjectInputStream
               (fis);
           gd = (GrammarDescriptor)ois.readObject();
           ois.close();
           // Cleared after a successful close so the finally block closes only when reading
           // failed.
           ois = null;
           fis = null;
       } catch (Exception e) {
           throw new IllegalArgumentException("Invalid Cache Entry:" + cacheEntry + e.getMessage());
       } catch (Error er) {
           throw new IllegalArgumentException("Invalid Cache Entry:" + cacheEntry + er.getMessage());
       } finally {
           if (ois != null) {
               try {
                   ois.close();
                   ois = null;
               } catch (Exception e) {}
           } else if (fis != null) {
               try {
                   fis.close();
               } catch (Exception e) {}
           }
       }
       return gd;
   }
   
   
   
   private void setSortOption(String sortOpt){
       this.sortOpt = sortOpt;
   }
   
   private void setFileName(String fileName){
       this.fileName = fileName;
   }
   
   private void setDisplayOption(String dispOpt){
       this.dispOpt = dispOpt;
   }
   
   private void setSearchExp(String searchExp){
       this.searchExp = searchExp;
   }
   
   /**
    * Switches are matched by prefix, so "-search" counts as -s. A repeated switch overwrites the
    * earlier value. Unrecognised switches are ignored.
    */
   public void performCommand(CommandLineArgs.CommandLineEvent cle){
       /* Sort option */
       if(cle.getSwitch().startsWith("-s")){
           setSortOption(cle.getSwitchValue());
           /* Display option */
       } else if(cle.getSwitch().startsWith("-d")){
           setDisplayOption(cle.getSwitchValue());
           /* Cache file or directory */
       } else if(cle.getSwitch().startsWith("-f")){
           setFileName(cle.getSwitchValue());
           /* Search string matched against the Grammar Descriptor properties */
       } else if(cle.getSwitch().startsWith("-r")){
           setSearchExp(cle.getSwitchValue());    
       }
   }
   
   public static void main(String[] mainArgs){
       GrammarCacheInfo gci = new GrammarCacheInfo();
       CommandLineArgs cla = new CommandLineArgs(mainArgs);
       cla.setUsageText("Usage: java GrammarCacheInfo [-f] [file|dir] [-r] [regexp]");
       /* Register this tool to receive the command line switch events. */
       cla.addCommandLineListener(gci);
       /* Parsing these values. */
       cla.parse();
       /* Making sure that the app does not operate with no args.  */
       if(cla.size() > 0){
           gci.run();
       }
   } 
}
