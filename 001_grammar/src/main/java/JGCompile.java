/*
 * Command-line tool that compiles grammar files with the speech grammar compiler service and
 * writes the results to output files. main runs parseArgs, which fills the static option fields.
 * compileFiles then creates one manager and one CompilerService, compiles each grammar in turn and
 * releases the service. JGCompile is itself the GrammarDocumentService passed to loadGrammar, so
 * the compiler calls back into getDocument to resolve locations (the -dir prefix, the builtin:
 * prefix, an implicit .jsgf extension) and into releaseDocument to close streams. When compilation
 * fails, the compiler's messages are written to an "-err.pkg" file named after the grammar
 * argument.
 */
import com.ibm.speech.grammar.CompilerService;
import com.ibm.speech.grammar.CompilerServiceCreationException;
import com.ibm.speech.grammar.CompilerServiceException;
import com.ibm.speech.grammar.CompilerServiceGrammarException;
import com.ibm.speech.grammar.CompilerServiceManager;
import com.ibm.speech.grammar.CompilerServiceNotSupportedException;
import com.ibm.speech.grammar.GrammarDocumentLocator;
import com.ibm.speech.grammar.GrammarDocumentService;
import com.ibm.speech.grammar.GrammarDocumentServiceException;
import com.ibm.speech.grammar.IBMCompilerService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;

public class JGCompile implements GrammarDocumentService {
    /**
     * Shared by trace and stackTrace, so every verbose line starts with a time such as
     * 14:03:07.215.
     */
    static SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss.SSS");

    /**
     * Prints only when -v or -verbose was given, and prefixes the time and " V " so trace lines
     * stand out from plain error output.
     */
    static void trace(String msg) {
        if (_fVerbose) {
            String str = formatter.format(new Date());
            System.out.println(str + ": V " + msg);
        }
    }

    /**
     * In verbose mode this prints the class name, the message and the full stack. Otherwise it
     * prints only toString, so an error is still reported on one line when tracing is off.
     */
    static void stackTrace(Exception e) {
        if (_fVerbose) {
            String str = formatter.format(new Date());
            System.out.println(str + ": V " + e.getClass().getName() + "->");
            System.out.println(str + ": V " + e.toString());
            e.printStackTrace();
        }
        else
            System.out.println(e.toString());
    }

    /**
     * Inner class, so it reads the static _dir option. It keeps absURI relative to _dir and adds
     * _dir back whenever it touches the file system. absURI is what the compiler sees, and the
     * stream field holds whatever getInputStream last opened.
     */
    class FileGrammarDocumentLocator implements GrammarDocumentLocator {
        public FileGrammarDocumentLocator(
            String absoluteBase,
            String location,
            String mediaType)
        {
            trace("FileGrammarDocumentLocator.FileGrammarDocumentLocator('" + absoluteBase + "', '" + location + "', '" + mediaType + "')");
            // The location is used as given unless the base test or the extension test below
            // changes it.
            absURI = location;

            // builtin grammars?
            if (absURI.startsWith("builtin:")) {
                // For example, "builtin:digits.gram?length=5" becomes "digits.gram?length=5"; the
                // query part is kept here and removed only when the file is opened.
                absURI = absURI.substring("builtin:".length());
                trace("requested a builtin grammar :'" + absURI + "'");
            }

            // then base is supposed to be a directory
            if (null != absoluteBase) {
                // The base is tested under _dir when one is set, but absURI keeps the base without
                // _dir. For example, with _dir "/src", base "grammars" and location "x.jsgf", the
                // test is on "/src/grammars" and absURI becomes "grammars/x.jsgf".
                String directory = absoluteBase;
                if ( null != _dir )
                    directory = (new StringBuffer()).append(_dir).append(File.separator).append(absoluteBase).toString();
                File file = new File(directory);
                // A base that is not an existing directory is ignored, and absURI stays as the
                // location alone.
                if (file.isDirectory()) {
                    absURI = absoluteBase;
                    // A separator is added only when the base lacks a trailing slash or backslash,
                    // so "grammars/" and "grammars" both give "grammars/x.jsgf".
                    if (!(absoluteBase.endsWith("\\") || absoluteBase.endsWith("/")))
                        absURI += File.separator;
                    absURI += location;
                }
            }


            // check there is a matching file
            File file = new File(null != _dir ? _dir + File.separator + absURI : absURI);
            // The ".jsgf" extension is added only for the JSGF media type and only when no file
            // exists at absURI as written (under -dir when one is given).
            if (!file.exists()) {
                // then an implicit extension might be missing
                if (null != mediaType && mediaType.compareTo("application/x-jsgf") == 0) {
                    // For example, location "digits" with media type application/x-jsgf and no
                    // file named "digits" gives absURI "digits.jsgf".
                    absURI += ".jsgf";
                }
            }
            is = null;
        }
        /**
         * Each call opens a new FileInputStream on absURI without its query part, placed under
         * _dir when set. A missing file is not reported: the exception is swallowed and the field
         * is returned unchanged, which is null for a fresh locator.
         */
        public InputStream getInputStream() {
            try {
                String fileURI = absURI;

                // strip off parameters if any
                int ix = fileURI.indexOf('?');
                if ( ix >= 0) {
                    fileURI = fileURI.substring(0,ix);
                }
                if ( null != _dir ) 
                    fileURI = (new StringBuffer()).append(_dir).append(File.separator).append(fileURI).toString();
                trace("getting document '" + fileURI + "'");
                is = new FileInputStream(fileURI);
            } catch(FileNotFoundException fnf) {}
            return is;
        }
        /**
         * Returns the resolved path with any query part and without the _dir prefix.
         */
        public String getAbsoluteURI() {
            return absURI;
        }
        /**
         * Nulls the field after closing, so a second call does nothing. A close failure is only
         * reported.
         */
        public void closeInputStream() {
            try {
                if ( null != is ) {
                    is.close();
                    is = null;
                }
            } catch (IOException ioe) {
                stackTrace(ioe);
            }
        }

        /**
         * Used in trace output, for example "<grammars/x.jsgf>".
         */
        public String toString() {
            return (new StringBuffer()).append("<").append(absURI).append(">").toString();
        }

        /**
         * Path relative to _dir as the compiler sees it, possibly with a "?..." query part.
         */
        String absURI;
        /**
         * Stream from the last getInputStream call; it stays open until closeInputStream runs,
         * normally through releaseDocument.
         */
        InputStream is;
    }

    /**
     * Compiler callback for the top-level grammar and for any document it references; each request
     * gets a new locator.
     */
    public GrammarDocumentLocator getDocument(
            String absoluteBase,
            String location,
            String mediaType)
            throws GrammarDocumentServiceException
    {
        return new FileGrammarDocumentLocator(absoluteBase,location,mediaType);
    }
    public void releaseDocument(GrammarDocumentLocator document) {
        trace("GrammarDocumentService.releaseDocument('" + document + "')");
        // The cast assumes the compiler hands back a locator created by getDocument.
        FileGrammarDocumentLocator fgDocument = (FileGrammarDocumentLocator) document;
        fgDocument.closeInputStream();
    }
    public void setMetaData(
            GrammarDocumentLocator document,
            String key,
            String location,
            String value)
    {
        // Metadata is only traced; nothing is stored.
        trace("GrammarDocumentService.setMetaData('" + document + "', '" + key + "', '" + location + "', '" + value + "')");
    }

    /**
     * compileGrammar catches the compiler and I/O exceptions it declares, so such a failure on one
     * file does not stop the loop. If the manager or the service cannot be created, no file is
     * compiled.
     */
    public void compileFiles(String[] grammarFiles) {
        CompilerService service = null;
        CompilerServiceManager manager = createCompilerServiceManager();
        if (null == manager)
            return;
        service = createCompilerService(manager);
        if ( null != service ) {
            for(int i = 0 ; i < grammarFiles.length; i++) {
                compileGrammar(service, grammarFiles[i]);
            }
            releaseCompilerService(manager, service);
        }
    }

    CompilerServiceManager createCompilerServiceManager() {
        trace("Creating CompilerServiceManager");
        CompilerServiceManager csmgr = null;
        try {
            // The manager is loaded by class name. Each of the four reflection failures caught
            // below is reported and leaves the result null, which compileFiles treats as "stop".
            csmgr = CompilerServiceManager.newInstance("com.ibm.speech.grammar.IBMCompilerServiceManager");
        } catch (ClassNotFoundException e) {
            stackTrace(e);
        } catch (IllegalAccessException e) {
            stackTrace(e); 
        } catch (InstantiationException e) {
            stackTrace(e);  
        } catch (ClassCastException e) {
            stackTrace(e);  
        }
        return csmgr;
    }
    
    /**
     * A locale string is split at its first '-': "en-US" gives Locale("en", "US"), and "en" gives
     * Locale("en", ""). With no -locale, null is passed to createService.
     */
    CompilerService createCompilerService(CompilerServiceManager manager) {
        CompilerService service = null;
        Locale loc = null;

        if (_locale != null) {
            String lang = _locale;
            String country = "";
            int index = _locale.indexOf("-");
            if (index >= 0) {
                lang = _locale.substring(0, index);
                country = _locale.substring(index+1);
            }
            loc = new Locale(lang, country);
            trace("Creating CompilerService with the locale: " + loc.toString());
        } else {
            trace("Creating CompilerService with the default locale");
        }

        try {
            // Properties are set in a fixed order: the client session first, then each -prop style
            // entry, then the flags. A flag therefore overrides the same key set through -prop.
            service = manager.createService(loc);
            service.setObjProperty("IBMCompilerService.Object.ClientSession", "JGCompile");
            Enumeration elemProps = _props.elements();
            while (elemProps.hasMoreElements()) {
                String element = (String)elemProps.nextElement();
                // Each entry is split at its first '=', so "a=b=c" sets key "a" to "b=c". Entries
                // with no '=' are skipped.
                int index = element.indexOf("=");
                if (index >= 0) {
                    String propKey = element.substring(0, index);
                    String propVal = element.substring(index+1);
                    trace("Setting CompilerService property:" + propKey + "=" + propVal);
                    service.setProperty(propKey, propVal);
                }
            }
            if (_fAll)
                service.setProperty("IBMCompilerService.activatePublicRules", "true");
            if (_ignoreTags) {
                // -ignoretags turns off three tag-related properties together.
                service.setProperty("IBMCompilerService.autoUseTags", "false");
                service.setProperty("compiler.keepTags", "false");
                service.setProperty("compiler.addParseTags", "false");
            }
            if (_writeFlags)
                service.setProperty("IBMCompilerService.addOptionsToStream", "true");
            trace ("Compiler Version: " + service.getVersion());
            // These casts assume the manager returned an IBMCompilerService.
            trace ("Compiler Build Version: " + ((IBMCompilerService)service).getBuildVersion());
            for (Enumeration e = ((IBMCompilerService)service).enumProperties(); e.hasMoreElements() ;) {
                String name = (String)e.nextElement();
                trace(name + " = " + service.getProperty(name));
            }
        } catch (CompilerServiceCreationException e){
            stackTrace(e);
        } catch (CompilerServiceNotSupportedException e){
            stackTrace(e);
        }
        return service;
    }

    void releaseCompilerService(CompilerServiceManager manager, CompilerService service) {
        manager.releaseService(service);
    }

    /**
     * loadGrammar returns the rule names: index 0 is the default rule, which is the only one
     * compiled, and the rest are the public rules listed in the trace.
     */
    void compileGrammar(CompilerService service, String grammarFile) {
        trace("Building grammar for `" + grammarFile + "`");
        String[] activePublicRules = null;     
        try {
            try {
                // Without -mediatype or -bnf, the overload without a media type is called.
                if (null != _mediaType) 
                    activePublicRules = service.loadGrammar(null,grammarFile,_mediaType,this);
                else 
                    activePublicRules = service.loadGrammar(null,grammarFile,this);
                trace("Loaded grammar from `" + grammarFile + "`");
                trace("Default compiling rulename:`" + activePublicRules[0] + "`");
                if (activePublicRules.length > 1) {
                    trace("public rules ready for compilation:");
                    for(int i = 1; i < activePublicRules.length; i++) {
                        trace("\t" + i + ") " + activePublicRules[i]);
                    }
                }

                String outFile; 
                // -out is set only when exactly one grammar was given, since parseArgs clears it
                // otherwise.
                if (null != _out)
                    outFile = _out;
                else {
                    // The output name is the grammar argument with any builtin: prefix removed and
                    // everything from its last '.' dropped. For example,
                    // "builtin:digits.gram?length=5" becomes "digits" and then "digits.pkg"; with
                    // -bgf it becomes "digits.bgf", and with -ignoretags alone "digits.fsg". The
                    // path is not placed under _dir.
                    String guess = new String(grammarFile);
                    final String builtin="builtin:";                
                    if (guess.startsWith(builtin)) {
                        guess = guess.substring(builtin.length());
                    }
                    int dot = guess.lastIndexOf('.');
                    if (-1 != dot)
                        guess = guess.substring(0, dot);        

                    if ( _fBGF ) 
                        outFile = guess + ".bgf";
                    else if ( _ignoreTags )
                        outFile = guess + ".fsg";
                    else
                        outFile = guess + ".pkg";
                }
                // The output file is created before compiling, so it exists even if the compile
                // step throws; the finally block closes it in either case.
                FileOutputStream fos = new FileOutputStream(outFile);
                try {
                // BGF output uses the IBM-specific writer with the -littleendian choice; otherwise
                // compileRule writes the default format.
                if ( _fBGF ) {
                    trace("Writing BGF grammar to `" + outFile + "`");
                    ((IBMCompilerService)service).writeBGF(activePublicRules[0], fos, _littleEndian); // compile default rule
                } else {
                    trace("Compiling grammar to `" + outFile + "`");
                    service.compileRule(activePublicRules[0], fos); // compile default rule
                }
                } finally {
                    fos.close();
                }
                trace("Done with `" + outFile + "`");
            } catch (CompilerServiceGrammarException e) {
                // Compiler failures also dump the compiler's messages to a file. An I/O error
                // while doing so falls through to the outer catch.
                stackTrace(e);
                saveMessages(service, grammarFile);
            } catch (CompilerServiceException e) {
                stackTrace(e);
                saveMessages(service, grammarFile);
            }
        } catch (FileNotFoundException fnf) {
            stackTrace(fnf);
        } catch (IOException io) {
            stackTrace(io);
        }
    }

    /**
     * Names the message file as in compileGrammar but with an "-err.pkg" suffix, for example
     * "grammars/x.jsgf" becomes "grammars/x-err.pkg", ignoring -out and the -bgf and -ignoretags
     * choices.
     */
    void saveMessages(CompilerService service, String grammarFile) 
        throws FileNotFoundException, IOException
    {
        String guess = new String(grammarFile);
        final String builtin="builtin:";
        if (guess.startsWith(builtin)) {
            guess = guess.substring(builtin.length());
        }
        int dot = guess.lastIndexOf('.');
        if (-1 != dot)
            guess = guess.substring(0, dot);
        String outFile = guess + "-err.pkg";

        FileOutputStream fos = new FileOutputStream(outFile);
        service.writeMessages(fos);
        fos.close();
        trace("Wrote message as PKG to `" + outFile + "`");
    }

    /**
     * Option state set once by parseArgs and read by every later step, including the inner locator
     * class.
     */
    static boolean _fVerbose = false;
    static boolean _fDebug = false;
    /**
     * Debug level 1, 2 or 3; main maps any other value to the same trace level as 3.
     */
    static int _dbgLevel = 3;
    static String _dir = null;
    static String _locale = null;
    static String _mediaType = null;
    static String _out = null;
    static boolean _fAll = false;
    static boolean _ignoreTags = false;
    static boolean _fBGF = false;
    static boolean _littleEndian = false;
    static boolean _writeFlags = false;
    /**
     * Raw "key=value" strings, applied to the service in the order given.
     */
    static Vector _props = new Vector();

    /**
     * Options that need a value match only when another argument follows; otherwise the flag is
     * ignored. Unknown arguments starting with '-' are dropped, and every other argument is a
     * grammar. When options repeat, the last one wins, so -bnf followed by -mediatype keeps the
     * later media type.
     */
    static String[] parseArgs(String[] args) {
        Vector grammars = new Vector();
        for(int i = 0; i < args.length; i++) {
            if (args[i].equals("-v")) {
                _fVerbose = true;
            } else if (args[i].equals("-verbose")) {
                _fVerbose = true;
            } else if (args[i].equals("-d") || args[i].equals("-debug")) {
                _fDebug = true;
                // The level after -d is optional. A value from 1 to 3 is consumed; a following
                // option leaves level 3. A non-numeric value sets level 3 and is not consumed, so
                // it is read next as a grammar name. A number outside 1–3 stays in _dbgLevel
                // without being consumed and is also read next as a grammar name.
                if (i+1 < args.length) {
                    String val = args[i+1];
                    if (val.startsWith("-")) {
                        _dbgLevel = 3;
                        continue;
                    } else {
                        try {
                            _dbgLevel = Integer.parseInt(val);
                            if (_dbgLevel >= 1 && _dbgLevel <= 3) {
                                i++;
                                continue;
                            }
                        } catch (NumberFormatException e) {
                            _dbgLevel = 3;
                            continue;
                        }
                    }
                }                    
            } else if (args[i].equals("-dir") && i+1<args.length){
                _dir = args[++i];
            } else if ((args[i].equals("-Locale") || args[i].equals("-locale")) && i+1<args.length){
                _locale = args[++i];
            } else if ((args[i].equals("-MediaType") || args[i].equals("-mediatype")) && i+1<args.length){
                _mediaType = args[++i];
            } else if (args[i].equals("-BNF") || args[i].equals("-bnf")){
                _mediaType = "application/x-ibmbnf";
            } else if (args[i].equals("-out") && i+1<args.length){
                _out = args[++i];
            } else if (args[i].equals("-all")){
                _fAll = true;
            } else if (args[i].equals("-ignoretags")){
                _ignoreTags = true;
            } else if ((args[i].equals("-language") || args[i].equals("-Language")) && i+1<args.length){
                _props.addElement("IBMCompilerService.Speech-Language=" + args[++i]);
            } else if ((args[i].equals("-taskid") || args[i].equals("-TaskId")) && i+1<args.length){
                _props.addElement("IBMCompilerService.TaskId=" + args[++i]);
            } else if ((args[i].equals("-SPCH_RO") || args[i].equals("-spch_ro") ||args[i].equals("-SPCH_ROOT") || args[i].equals("-spch_root")) && i+1<args.length){
                _props.addElement("IBMCompilerService.SPCH_ROOT=" + args[++i]);
            } else if (args[i].equals("-pkgFormat") && i+1<args.length){
                _props.addElement("IBMCompilerService.Save-Grammar-PKG=" + args[++i]);
            } else if (args[i].equals("-bgf") || args[i].equals("-BGF")){
                _fBGF = true;
            } else if (args[i].equals("-littleendian") || args[i].equals("-LITTLEENDIAN")){
                _littleEndian = true;
            } else if (args[i].equals("-writeflags")){
                _writeFlags = true;
            } else if ((args[i].equals("-prop") || args[i].equals("-property")) && i+1<args.length) {
                _props.addElement(args[++i]);
            } else if (!args[i].startsWith("-")) {
                grammars.addElement(args[i]);
            }
        }
        String[] array = new String[grammars.size()];
        grammars.copyInto(array);
        // An output name applies to only one input, so with zero or several grammars each output
        // name is derived from its grammar.
        if (grammars.size() != 1)
            _out = null;
        return array;
    }

    /**
     * Debug levels map to trace levels 2048, 4096 and 8192, stored in hex as "800", "1000" and
     * "2000". The trace line before it prints only in verbose mode.
     */
    public static void main(String[] args) {
        try {
            String[] grammarFiles = parseArgs(args);
            if (_fDebug) {
                long traceLevel = 8192L;
                if (_dbgLevel == 1)
                    traceLevel = 2048L;
                else if (_dbgLevel == 2)
                    traceLevel = 4096L;

                trace("Setting Debug Trace Level to " + _dbgLevel);
                System.setProperty("trace.level", Long.toHexString(traceLevel));
            }
            // With no grammar arguments, the usage text is printed and the program exits with
            // status 0.
            if (grammarFiles.length == 0) {
                System.out.println("JGCompile <options> grammarFile [...]");
                System.out.println("");
                System.out.println("options:");
                System.out.println("    -v -verbose         print progress messages");
                System.out.println("    -d -debug\t        turn on grammar compiler debugging");
                System.out.println("    -locale locale      locale of the compiler");
                System.out.println("\t                    (deprecated. Use -language instead)");
                System.out.println("    -mediatype typename media type of the source grammar files");
                System.out.println("    -dir directory      directory name of the source grammar files");
                System.out.println("    -out outfile        output file name");
                System.out.println("                         (applicable only if a single input file is provided)");
                System.out.println("    -all                activate all public rules");
                System.out.println("                         (compiles all public rules if there is no root rule)");
                System.out.println("    -ignoretags         ignore tags while compiling");
                System.out.println("    -language ll-CC     language to be used if not specified in the grammar"); 
                System.out.println("    -taskid taskid      name of the task (e.g. vebus)"); 
                System.out.println("    -SPCH_ROOT path     full path of the root of the speech data tree");
                System.out.println("    -pkgFormat format   'standard' or 'all' format");
                System.out.println("    -bgf                generate BGF stream instead of PKG");
                System.out.println("    -littleendian       when generating BGF stream, use LITTLE ENDIAN format");
                System.out.println("    -writeflags         when generating BGF stream, write compiling flags into stream");
                System.out.println("    -prop name=value    set the specified compiler property");
                System.out.println("");
                System.out.println("To compile a parameterized grammar, use the prefix 'builtin:' for the file name");
                System.out.println("    eg: JGCompile \"builtin:digits.gram?length=5\"");
                System.exit(0);
            }
            else {
                // The log factory property is set before any compiler class is created.
                System.setProperty("com.ibm.voice.server.common.log-factory", "com.ibm.voice.server.common.log.LogFactory");
                JGCompile grammarFileCompiler = new JGCompile();
                grammarFileCompiler.compileFiles(grammarFiles);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
