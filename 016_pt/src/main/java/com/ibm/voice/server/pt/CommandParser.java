/*
 * Turns a command line, or command files named with -commandFile, into a sequence of MRCP test
 * commands and runs them over one shared MrcpConnection. Tokens come from getTok, which walks a
 * stack of Context objects so that file tokens are spliced in where they are named. Each option is
 * matched by a case-insensitive unique prefix against the option table of the current command.
 * Leading options fill the shared globalOptions table, which getConnection and getRedFile read
 * when they first create the connection and the red output stream. A recognize or synthesize with
 * -overlap is held back and run in parallel with the next different command through run2Cmds. The
 * connection and red file are shared by all commands and closed when parsing ends.
 */
package com.ibm.voice.server.pt;

import com.ibm.speech.pkg.PkgInfo;
import com.ibm.voice.server.common.log.ILogger;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** CommandParser class reads commands that can be used
    to generate MRCP protocol flows.
    @see com.ibm.voice.server.pt.MrcpConnection
*/
public class CommandParser {

    private ILogger log;
    /**
     * Header lines ("name: value" or "name value") collected for the command being parsed; they
     * are copied into the extra array passed to runCmd, then cleared before the next command is
     * parsed.
     */
    ArrayList xHdrList = new ArrayList();

    /**
     * One shared table whose values last across all commands; getConnection, getRedFile and
     * redOutput read it. A later setup command resets it to defaults through getOptionTable. The
     * final constructor argument is true only for the two cache-control entries, which
     * addExtraHeaders emits without a colon after the name.
     */
    CmdOption[] globalOptions = new CmdOption[] {
	new SOption("-asrUrl",true, "rtsp://localhost/media/recognizer", "<url> \t\t- URL for ASR services",false),
	new MOption("-commandFile",true, null, "< file> \t- reads the commands from 'file' instead of command line",false),
	new SOption("-consoleTrace",false,"off", "<on/off>\t- echo the RTSP trace on stdout",false),
	new SOption("-extraHeaders",false,"off", "<on/off>\t- any non recognized option will be send as a header in the mrcp request",false),
	new SOption("-help",true, null, "\t\t\t- this help screen",false),
	new SOption("-interpretation",false, "off", "<on/off> \t- output interpretation instead of reco",false),
	new SOption("-redOutput",false, null, "< file> \t- red formatted reco output",false),
	new SOption("-rtpFrame",true, "20", "<time> \t\t- output RTP frame duration (defaults to 20 ms)",false),
	new SOption("-rtpTimeout",true, "2000", "<time> \t\t- timeout for the RTP socket (defaults to 2000 ms)",false),
	new SOption("-rtpTrace",false, "off", "<on/off>\t- display RTP stats after each utterance ",false),
	new SOption("-rtspTimeout",true, "9000", "<time> \t- timeout for the RTSP socket  (defaults to 9000 ms)",false),
	new SOption("-sdpPcm",true, null, "<alaw/mulaw> \t- audio format to set in the SDP (defaults to format in the file itself)",false),
	new SOption("-shipSilence",true, "on", "<on/off>\t- RTP will send silence packets if no data",false),
	new SOption("-shipEndSilence",false, "off", "<on/off>\t- RTP will send silence packets at after data",false),
	new SOption("-traceFile",true, null, "< file> \t\t- writes the RTSP trace into 'file'",false),
	new SOption("-ttsUrl",true, "rtsp://localhost/media/synthesizer", "<url> \t\t- URL for TTS services",false),
    };

    /**
     * Builds a new table on every call, so values set for one recognize command never carry over
     * to the next one.
     */
    CmdOption[] recognizeOptions() {
	return new CmdOption[] {
	    new SOption("-audioASR",true, null, "< file>\t\t\t\t- input audio file to be recognized",false),
	    new MOption("-grammar",true, null, "<grammar-URI>\t\t\t- grammar-URI (can be file://, http://, or the name of a file)",false),
	    new SOption("-cache-control:max-age",true, null, "<max-age>\t\t- use resource whose age is no greater than specified time in seconds",true),
	    new SOption("-cache-control:max-stale",true, null, "<max-stale>\t- use resource that has exceeded expiration time for max-stale in seconds",true),
	    new SOption("-charset",true, null, "<encoding>\t\t\t\t- indicates encoding for the grammar",false),
	    new SOption("-commandFile",false, null, "< file>\t",false),
	    new SOption("-confidence-threshold",true, null, "<confidence>\t\t- the confidence level (0-100) for a sucessful match.  A result below this value is a no-match.",false),
	    new SOption("-count",false, "1", "num",false),
	    new SOption("-fetch-timeout",true, null, "<time>\t\t\t- timeout for fetching a resource from a web server in ms",false),
	    new SOption("-n-best-list-length",true, null, "<length>\t\t- length (1-100) of the result list of the recognition alternatives (default is 1)",false),
	    new SOption("-no-input-timeout",true, null, "<time>\t\t\t- duration of silence allowed while waiting for user input in ms",false),	    
	    new SOption("-onStartOfSpeech",false, null, "<true/false>\t\t\t- stop or barge-in-occured",false),
	    new SOption("-overlap",false, "off", "<on/off>",false),
	    new SOption("-recognition-timeout",true, null, "<time>\t\t\t- maximum duration of user speech in ms",false),
	    new SOption("-sensitivity-level",true, null, "<sensitivity>\t\t- sound sensitivity level (0-100) for recognition (higher value means more sensitive to quiet input)",false),
	    new SOption("-speech-complete-timeout",true, null, "<time>\t\t- the length of silence following speech before the recognizer finalizes a result in ms",false),
	    new SOption("-speech-incomplete-timeout",true, null, "<time>\t\t- the length of silence following speech after the recognizer finalizes a result in ms",false),
	    new SOption("-speech-language",true, null, "<language>\t\t\t- language for the grammar (defaults to language specified in grammar)",false),
 	    new SOption("-speed-vs-accuracy",true, null, "<tuning>\t\t\t- tune recognizer (0-100) for speed or accuracy (higher value indicates best accuracy)",false),
	    new SOption("-timeout",true, null, "<time>\t\t\t\t- timeout in ms for the command to complete (default is to wait forever.  This is the preferred approach).",false),
	};
    }

    CmdOption[] defineOptions() {
	return new CmdOption[] {
	    new MOption("-grammar",true, null, "<grammar-URI>\t\t- grammar-URI (can be file://, http://, or the name of a file) ",false),
	    new SOption("-cache-control:max-age",true, null, "<max-age>\t- use resource whose age is no greater than specified time in seconds",true),
	    new SOption("-cache-control:max-stale",true, null, "<max-stale>- use resource that has exceeded expiration time for max-stale in seconds",true),
	    new SOption("-charset",true, null, "<encoding>\t\t\t- indicates encoding for the grammar",false),
	    new SOption("-commandFile",false, null, "\t\t\t- input file",false),
	    new SOption("-fetch-timeout",true, null, "<time>\t\t- timeout for fetching a resource from a web server in ms",false),
	    new SOption("-lexicon",true, null, "< file>\t\t\t- output lexicon file",false),
	    new SOption("-package",false, null, "< file>\t\t\t- output-file",false),
	    new SOption("-speech-language",true, null, "<language>\t\t- language for the grammar (defaults to language specified in grammar)",false),
	    new SOption("-timeout",true, null, "<time>\t\t\t- timeout in ms for the command to complete (default is to wait forever.  This is the preferred approach).",false),
	};
    }

    CmdOption[] synthesizeOptions() {
	return new CmdOption[] {
	    new SOption("-audioTTS",true, null, "< file>\t\t\t- output file to contain the synthesized audio",false),
	    new SOption("-speak",true, null, "< file>\t\t\t- text to synthesize",false),
	    new SOption("-overlap",false, "off", "<on/off>",false),
	    new SOption("-commandFile",false, null, "< file>",false),
	    new SOption("-count",false, "1", "<num>",false),
	    new SOption("-charset",true, null, "<encoding>\t\t\t- character encoding of the text ",false),
	    new SOption("-speech-language",true, null, "<language>\t\t- language (defaults to the language of the text)",false),
	    new SOption("-timeout",true, null, "<time>\t\t\t- timeout in ms to wait for the command to complete (default is to wait forever.  This is the preferred approach)",false),
	};
    }

    CmdOption[] setParamsOptions() {
	return new CmdOption[] {
	    new SOption("-commandFile",false, null, "file",false),
	    new SOption("-service",true, "recognizer", "recognizer or synthesizer",false),
	    new SOption("-timeout",true, null, "ms",false),
	};
    }

    CmdOption[] getParamsOptions() {
	return new CmdOption[] {
	    new SOption("-commandFile",false, null, "file",false),
	    new SOption("-service",true, "recognizer", null,false),
	    new SOption("-timeout",true, null, "ms",false),
	};
    }

    CmdOption[] sleepOptions() {
	return new CmdOption[] {
	    new SOption("-commandFile",false, null, "file",false),
	    new SOption("-time",true, "1000", "ms",false),
	};
    }

    /**
     * Returns an exact case-insensitive match at once, or else the single entry whose name starts
     * with the given text. In recognizeOptions, "-speed" resolves to -speed-vs-accuracy, but
     * "-spe" returns null because it is a prefix of four entries. Null is also returned for a null
     * table or when nothing matches.
     */
    private static CmdOption optionLookup(CmdOption[] options, String name)
    {
	if (options == null) return null;
	int count = 0;
	int x = -1;
	name = name.toLowerCase();
	for (int i=0;i<options.length;i++) {
	    String cmp = options[i].option.toLowerCase();
	    if (cmp.equals(name)) {
		return options[i];
	    } else if (cmp.startsWith(name)) {
		x = i;
		count++;
	    }
	}
	if (count == 1) {
	    return options[x];
	} else {
	    return null;
	}
    }

    /**
     * Known command names get a new table, but setup returns the shared globalOptions after
     * resetting every value, so a later setup starts from the defaults. A null or unknown name
     * yields null, and parseCmdLine reports that as an error.
     */
    private CmdOption[] getOptionTable(String cmd) { 
	if (cmd == null) {
	} else if ("recognize".equals(cmd)) {
	    return recognizeOptions();
	} else if ("synthesize".equals(cmd)) {
	    return synthesizeOptions();
	} else if ("define".equals(cmd)) {
	    return defineOptions();
	} else if ("set-params".equals(cmd)) {
	    return setParamsOptions();
	} else if ("get-params".equals(cmd)) {
	    return getParamsOptions();
	} else if ("sleep".equals(cmd)) {
	    return sleepOptions();
	} else if ("setup".equals(cmd)) {
	    for (int i=0;i<globalOptions.length;i++) {
		globalOptions[i].resetValue();
	    }
	    return globalOptions;
	}
	return null;
    }

    /**
     * Builds one line: the command name, then the getHelp text of each entry that returns a
     * non-null help string. For setup the list is the shared global table and only the name is
     * returned.
     */
    public String cmdUsage(String cmd, boolean helpAll) {
	CmdOption list[] = getOptionTable(cmd);
	String leading = new String();
	String all = leading + cmd + " ";
	if (list != globalOptions) {
	    for (int i=0;i<list.length;i++) {
		String h = list[i].getHelp(helpAll);
		if (h != null) {
		    all += " " + h;
		}
	    }
	}
	return all;
    }

    public CommandParser(ILogger log, String cmdName) {
	this.log = log;
	this.cmdName = cmdName;
    }

    String cmdName;

    /**
     * helpAll is passed to each option's getHelp, so it controls which entries are listed for the
     * global, define, recognize and synthesize tables.
     */
    public void usage(boolean helpAll) {
	System.out.println("");
	System.out.println(cmdName + " [options...] cmd cmd-args [cmd cmd-args ...]");
	System.out.println(cmdName + " [options...] -commandFile < file>");
	System.out.println(cmdName + " -help");
	System.out.println("");
	System.out.println("[options...] choices:");
	System.out.println("Note: all options, cmds and cmd-args are case sensitive");
	System.out.println("");
	for (int i=0;i<globalOptions.length;i++) {
	    String h = globalOptions[i].getHelp(helpAll);
	    if (h != null) {
		System.out.println("    " + h);
	    }
	}
	System.out.println("");
	System.out.println("cmd choices:");
	System.out.println("	define		- specify a grammar to compile and optionally obtain the lexicon file");
	System.out.println("	recognize	- specify the grammar and audio file to obtain a recognition result");
	System.out.println("	synthesize	- specify the text to obtain a synthesis result which is saved to the specified file");
	System.out.println("");
	System.out.println("define cmd-args (command arguments):");
	CmdOption []defLst = defineOptions();
	for (int i=0;i<defLst.length;i++) {
	    String h = defLst[i].getHelp(helpAll);
	    if (h != null) {
		System.out.println("    " + h);
	    }
	}
	System.out.println("");
	System.out.println("recognize cmd-args (command arguments):");
	CmdOption []recLst = recognizeOptions();
	for (int i=0;i<recLst.length;i++) {
	    String h = recLst[i].getHelp(helpAll);
	    if (h != null) {
		System.out.println("    " + h);
	    }
	}
	System.out.println("");
	System.out.println("synthesize cmd-args (command arguments):");
	CmdOption []synLst = synthesizeOptions();
	for (int i=0;i<synLst.length;i++) {
	    String h = synLst[i].getHelp(helpAll);
	    if (h != null) {
		System.out.println("    " + h);
	    }
	}
	System.out.println("");

	System.out.println("");
	String [] basicCmdNames   = { "define",  "recognize"  ,"synthesize"};
	String [] helpAllCmdNames = { "define",  "recognize"  ,"synthesize", "set-params","get-params","sleep"};
	String [] cmdNames =  (helpAll ? helpAllCmdNames : basicCmdNames);

	System.out.println("");
	System.out.println("Examples:");
	System.out.println("	define  -grammar grammar-URI -lexicon output-file ");
 	System.out.println("	recognize  -grammar grammar-URI  -audioASR input-file ");
 	System.out.println("	synthesize  -speak text-file  -audioTTS output-file "); 
	System.out.println("");
	System.out.println("For output .au and .wav files are supported with 8 kHz mu-law or A-law content.");
	System.out.println("Additionally, raw mu-law (.ulw) and A-law (.alw) are accepted for input.");


    }

    int exitCode;

    /**
     * With no arguments, or exactly one, only usage is printed (full usage for -experimental) and
     * nothing is parsed. Otherwise the return value is exitCode: 1 if a VtEx escaped or any reply
     * carried a nonzero completion cause, else 0.
     */
    public int run(String [] argv) { 
	exitCode = 0;
	if (argv.length == 0) {
	    usage(false);
	    return 0;
	} else if (argv.length == 1) {
	    if (argv[0].equals("-help")) {
		usage(false);
	    } else if (argv[0].equals("-experimental")) {
		usage(true);
	    }
	    return 0;
	}
	int rc = 0;
	System.out.println("IBM WebSphere Voice Server voiceTest");
	System.out.println("");
	try {
	    rc = parseCmdLine(argv);
	    // rc sums the return values of runCmd, which is 1 for each command that was run.
	    if (rc != 0) {
		log.msg(null, 1L, "","", "CWVPT0001I", new String() + rc);
	    }
	} catch (VtEx ex) {
	    log.msg(null, 4L, "", "", ex.getMessage(), ex.getArgs());
	    exitCode = 1;
	}
	return exitCode;
    }

    /**
     * The alternatives match, in order: a bare word with no semicolon, whitespace or quote; a
     * double-quoted string in which "" stands for a quote, kept with its quotes; a comment from
     * ';' to the end of the line; and an empty match at each line start. In the line `recognize
     * -grammar "a b" ; x`, the tokens are recognize, -grammar and "a b" with its quotes.
     */
    static final Pattern pCmdToken = Pattern.compile(
	"([^;\\s\"]+)|(\\\"([^\"]|(\\\"\\\"))*\\\")|(;.*$)|^", Pattern.MULTILINE);

    /**
     * The bytes are decoded with the platform default charset. Empty line-start matches and ';'
     * comments are dropped, so only words and quoted strings remain, in file order.
     */
    private String [] tokenizeFile(String file) throws VtEx {
	String [] retVal = null;
	byte [] content = MrcpConnection.readFile(file);
	String asStr = new String(content);
	Matcher m = pCmdToken.matcher(asStr);
	ArrayList list = new ArrayList();
	int idx = 1;
	while (m.find()) {
	    String s = m.group();
	    if (s.length() == 0) {
		idx++;
		continue;
	    }
	    if (!s.startsWith(";")) {
		list.add(s);
	    }
	}
	String []retval = (String [])list.toArray(new String[0]);
	return retval;
    }

    /**
     * One token source: source is the file name, or null for argv, and idx is the next token to
     * read.
     */
    class Context {
	Context(String source, String []tokens) {
	    this.source = source;
	    this.idx = 0;
	    this.tokens = tokens;
	}
	String source;
	int idx;
	String [] tokens;
    }

    /**
     * When the current source runs out, the most recently pushed context is copied back into cc,
     * so the caller's object keeps working. The loop also passes over contexts that are already
     * exhausted, such as an empty command file. Null is returned only when every source is
     * exhausted.
     */
    private String getTok(Context cc, ArrayList stack) {
	while (cc.idx >= cc.tokens.length) {
	    if (stack.size() == 0) {
		return null;
	    }
	    Context c = (Context)stack.remove(stack.size()-1);
	    cc.idx = c.idx;
	    cc.source = c.source;
	    cc.tokens = c.tokens;
	}
	return cc.tokens[cc.idx++];
    }

    /**
     * Builds one line with each option name and value, then each extra header on its own
     * CRLF-separated line, and prints it to stdout.
     */
    private void printCmd(String cmd, CmdOption [] options, String [] xtra) {
	String msg = "==" + (cmd == null ? "****" : cmd) + "== ";
	for (int i=0;i<options.length;i++) {
	    msg += options[i].option + " " + options[i].getValue() + " ";
	}
	for (int i=0;i<xtra.length;i++) {
	    msg += "\r\n" + xtra[i];
	}
	System.out.println(msg);
    }

    /**
     * options supplies only the names. Each name is looked up in filled, the table that was
     * actually parsed. A name missing from that table makes the lookup return null, the call
     * throws, and the catch leaves value null, so the name is skipped. Unset, invisible and
     * explicitly passed options (audio files, charset, timeout) are skipped as well. For example,
     * -speech-language en-US becomes "speech-language: en-US", and -cache-control:max-age 30
     * becomes "cache-control:max-age 30".
     */
    private void addExtraHeaders(CmdOption [] options, CmdOption [] globalOptions) {
	for (int i=0;i<options.length;i++) {
		String opt1=options[i].getOption();
		String value = null;
		try {
			value = optionLookup(globalOptions, opt1).getValue();
		}
		catch (Exception e) {	
		}
		if (value == null) continue;

		if (optionLookup(globalOptions, opt1).getVisible()) { 
			if ((!opt1.equals("-audioASR")) && (!opt1.equals("-audioTTS")) && (!opt1.equals("-charset")) && (!opt1.equals("-timeout"))) {
			    if (!optionLookup(globalOptions, opt1).getColon()) {
				xHdrList.add(new String (opt1.substring(1).trim() + ": " + value));
			    } else if (optionLookup(globalOptions, opt1).getColon()) {
				xHdrList.add(new String (opt1.substring(1).trim() + " " + value));
		    }
		}
	    }
	}
    }

    //parser loop 
    private int parseCmdLine(String [] argv) throws VtEx {

	// The argv tokens form the bottom context, with a null source. Any -commandFile pushes the
	// current context onto stack and reads the file's tokens until they run out.
	Context cc = new Context(null, argv);
	ArrayList stack = new ArrayList();

	String cmd = null;
	CmdOption [] globalOptions = this.globalOptions;
	String token = null;		// returns either a command or option
	int retCodeTotal = 0;
	String pCmd = null;
	CmdOption [] pOptions = null;
	String [] pExtra = null;

	try {
	for (;;) {
	    // This holds only before the first token is read, so the first pass parses global options
	    // with cmd still null. Every later pass takes the token that stopped the previous option
	    // scan as the command name, lowercased before the table lookup.
	    if (cc.idx == 0 && cc.source == null) {
	    } else if (token == null) { 
		if (pCmd != null) {
		    retCodeTotal += runCmd(pCmd,pOptions,pExtra);
		}
		break;  // no more tokens: run any pending command
	    } else {
		cmd = token.toLowerCase();
		globalOptions = getOptionTable(cmd);
	    }
	    if (globalOptions == null) {
		throw new VtEx("CWVPT0004E", token);
	    }
	    // look for options for this command
	    for (token=getTok(cc, stack);token != null && token.startsWith("-");) {
		CmdOption match = optionLookup(globalOptions,token);
		// -commandFile can appear in the global table or in a command table, so a file may also
		// continue the options of a command already in progress.
		if (match != null && match.option.equals("-commandFile")) {
		    token = getTok(cc, stack);
		    if (token == null) { 
			throw new VtEx("CWVPT0049E", match.option);
		    }
		    // The current context is pushed before the recursion check, so a file that names
		    // itself is caught. For example, argv names a.txt and a.txt names a.txt, giving stack
		    // [argv, a.txt] and an error. Index 0 is always the argv context with its null source,
		    // so the scan starts at 1.
		    stack.add(cc);
		    for (int i=1;i<stack.size();i++) {
			Context cTest = (Context)stack.get(i);
			if (cTest.source.equals(token)) {
			    throw new VtEx("CWVPT0046E", token);
			}
		    }
		    String [] tokens = tokenizeFile(token);
		    cc = new Context(token, tokens);
		    token = getTok(cc, stack);
		} else {

			// An option with no match is an error before any command. After a command it becomes a
			// header only when the global -extraHeaders is on or the command is set-params or
			// get-params. For example, set-params -confidence-threshold 50 adds
			// "confidence-threshold: 50".
			if (match == null) 
		    { //non existing token, try mrcp param from the command line or fail
			if (cmd == null) 
			{ //no command yet
			    throw new VtEx("CWVPT0005E", token);
			} 
			else if (optionLookup(this.globalOptions,"-extraHeaders").getBooleanValue() || (cmd.matches("(g|s)et-params")))  //request for an extra header. 
				{
			    String tktmp =  new String(token.substring(1).trim() + ": ");
			    token = getTok(cc, stack);
			    // For get-params the name alone is sent as "name: ", and the next token is left to
			    // be read as the next option or command.
			    if (!cmd.equals("get-params")) { //get-params has no value
			    if (token == null) {
				throw new VtEx("CWVPT0005E", tktmp);
			    }
			    tktmp += token.trim();    
			    // to remove extra spaces in the header
			    token = getTok(cc,stack);
			    }
			    xHdrList.add(tktmp);
			} 
				else {
			    throw new VtEx("CWVPT0005E", token);                
			}
		    }
		    else { // we found a match get the value and go for the next token...    
		    // A boolean option takes its value only when the next token is accepted by
		    // CmdOption.isBooleanValue; otherwise it is set to "true" and that token is kept. So
		    // "-overlap recognize" sets overlap on and leaves recognize as the next command, while
		    // "-overlap off" uses up "off".
		    token = getTok(cc, stack);
		    if (match.isBoolean() && (token == null || !CmdOption.isBooleanValue(token))) {
			match.setValue("true");
		    } else {
			match.setValue(token);
			token = getTok(cc, stack);
		    }
		}
		}
	    }
	    // no more options for this command
	    if (cmd != null) {
		int retxx = 0;
		String [] extra = null;
		CmdOption [] opt = globalOptions;
		// The names from recognizeOptions are checked against the table just parsed, so any option
		// in that table with a matching name, such as -speech-language under define, also becomes
		// a header.
		addExtraHeaders(recognizeOptions(), globalOptions);
		addExtraHeaders(defineOptions(), getOptionTable("define"));
		addExtraHeaders(synthesizeOptions(), getOptionTable("synthesize"));
		// A snapshot is taken because xHdrList is cleared before the next command, while a
		// deferred command keeps its own array.
		extra = (String[]) xHdrList.toArray(new String[0]);
		// Without a pending command, an overlapped recognize or synthesize is stored and anything
		// else runs now. With a pending command and a different current command, the two run
		// together. With the same command, the pending one runs alone and the loop repeats, so the
		// current command may become pending itself. For example, recognize -overlap on followed
		// by synthesize runs both at once.
		for (;;) {
		    if (pCmd == null) {
			if (cmd.matches("(recognize)|(synthesize)")
			    &&
			    optionLookup(opt,"-overlap").getBooleanValue()) {
			    // don't run now
			    pCmd = cmd;
			    pOptions = opt;
			    pExtra = extra;
			} else {
			    // run next cmd now
			    retxx += runCmd(cmd,opt,extra);
			}
			break;
		    } else if (!cmd.equals(pCmd)) {
			// run 2 next cmd now
			retxx += run2Cmds(pCmd,pOptions,pExtra,cmd,opt,extra);
			// The second command runs at once even without -overlap, because it is paired with the
			// pending one.
			pCmd = null;
			break;
		    } else {
			// can't overlap same cmds: run pCmd now, then handle cmd
			retxx += runCmd(pCmd,pOptions,pExtra);
			// There is no break here, so the loop repeats and sends the current command through
			// the no-pending branch.
			pCmd = null;
		    }
		}
		retCodeTotal += retxx;
	    }
	    // Headers and the command state are reset so that the next pass starts a new command.
	    xHdrList.clear();
	    cmd = null;
	    globalOptions = null;
	}
	} finally {
	// The connection and the red output file stay open across all commands and close once
	// input is exhausted or a command fails.
	releaseConnection();
	// Closing the red stream and clearing the field lets a later getRedFile open the file again.
	if (redfs != null) {
	    redfs.close();
	    redfs = null;
	}
	}
	return retCodeTotal;
    }	

    /**
     * Created on first use by getConnection and reused by every command until releaseConnection,
     * which runs on setup and when parsing ends.
     */
    MrcpConnection connection;

    private void releaseConnection() throws VtEx {
	if (connection != null) connection.disconnect();
	connection = null;
    }

    /**
     * Synchronized because run2Cmds calls runCmd on two threads that may both reach this point;
     * only one connection is ever built. All settings come from the shared global table as it
     * stands when the connection is first created. When both trace options are set, the console
     * tracer is wrapped inside the file tracer.
     */
    synchronized MrcpConnection getConnection() throws VtEx {
	if (connection != null) return connection;

	RtspTracer tracer = null;
	if (optionLookup(globalOptions, "-consoleTrace").getBooleanValue()) {
	    tracer = new RtspTracer(null);
	}
	String f = optionLookup(globalOptions, "-traceFile").getValue();
	if (f != null) {
	    tracer = new RtspTracer(f, tracer);
	}
	connection = new MrcpConnection(log, tracer, 
		     optionLookup(globalOptions, "-asrUrl").getValue(),
		     optionLookup(globalOptions, "-ttsUrl").getValue(),
		     null);
	boolean sos = optionLookup(globalOptions, "-shipSilence").getBooleanValue();
	boolean eos = optionLookup(globalOptions, "-shipEndSilence").getBooleanValue();
	connection.shipSilence(sos);
	connection.shipEndSilence(eos);
	connection.setRtspTimeout(optionLookup(globalOptions, "-rtspTimeout").getIntValue());
	connection.setRtpTimeout(optionLookup(globalOptions, "-rtpTimeout").getIntValue());
	connection.setRtpTrace(optionLookup(globalOptions, "-rtpTrace").getBooleanValue());
	int rtpFrameDuration = optionLookup(globalOptions, "-rtpFrame").getIntValue();
	if (rtpFrameDuration < 20) {
	    throw new VtEx("CWVPT0045E", optionLookup(globalOptions, "-rtpFrame").getValue());
	}
	connection.setRtpFrameDuration(rtpFrameDuration);
	CmdOption c = optionLookup(globalOptions, "-sdpPcm");
	// The names map to the RTP static payload types 0 (PCMU, mu-law) and 8 (PCMA, A-law).
	// getEnumValue returns -2 for a value outside the list, which is rejected.
	final String[] pcmTypes = new String[] {"mulaw","alaw","pcmu","pcma","mu-law","a-law"};
	final int[] pcmCodes = new int[] {0,8,0,8,0,8};
	int pcmCode = c.getEnumValue(pcmTypes, pcmCodes);
	if (pcmCode == -2) {
	    throw new VtEx("CWVPT0040E", optionLookup(globalOptions, "-sdpPcm").getValue());
	}
	connection.setSdpAudioFormat(pcmCode);
	return connection; 
    }
     
    /**
     * "Completion-Cause: 005 text" gives group 1 = "5" and group 2 = "text". For "000", the 0*
     * gives back one zero, so group 1 is "0".
     */
    static final Pattern pCompletionCode = Pattern.compile(
	    "completion-cause:\\s*0*(\\d+)\\s*(.*)", Pattern.CASE_INSENSITIVE);

    /* print the returned headers, separated by a blank line, 
     * then print the returned content
     * returns the request's return code or -1 if failed
     */
    public int printReply(MrcpReply reply) { 
	// -1 is returned for a timeout (null reply) or when no completion-cause header is found. A
	// nonzero cause also sets exitCode to 1. The body is decoded with the reply's charset, or
	// UTF-8 when none is given; an unsupported charset stops only the body from printing.
	int retCode = -1;
	if (reply == null) {
	    // we timeout
	    log.msg(null, 1L, "","", "CWVPT0044E");
	    return retCode;
	}
	for (int i=0;i<reply.reply.length;i++) {
	    System.out.println(reply.reply[i]);
	    Matcher m = pCompletionCode.matcher(reply.reply[i]);
	    if (m.matches()) {
		retCode = Integer.valueOf(m.group(1)).intValue();
		if (retCode != 0) {
		    exitCode = 1;
		}
	    }
	}
	System.out.println("");
	try {
	    if (reply.content != null) {
		String content = new String(reply.content, 
		(reply.contentCharset == null ? "UTF-8" : reply.contentCharset));
		System.out.println(content);
	    }
	} catch (IOException ex) {
	}
	return retCode;
    }

    /**
     * The confidence must be digits inside single or double quotes. For <input
     * confidence="87">yes</input>, group 1 is "87" and group 2 is "yes".
     */
    static final Pattern pInputTag = Pattern.compile(
    "<input[^>]*(?:confidence\\s*=\\s*(?:\\\"|\\')(\\d+))[^>]*>([^<]*)</input[^>]*>", Pattern.CASE_INSENSITIVE);

    /**
     * Skips from the interpretation tag to the end of the next tag, then captures the text up to
     * </instance>, with the confidence taken the same way as in pInputTag.
     */
    static final Pattern pInterpretationTag = Pattern.compile(
    "<interpretation[^>]*(?:confidence\\s*=\\s*(?:\\\"|\\')(\\d+))[^>]*>[^>]*>([^<]*)</instance[^>]*>", Pattern.CASE_INSENSITIVE);

    /**
     * Numbers the recognitions across the whole run. It feeds the red prefix and the "recoN"
     * grammar name, and runCmd increments it after each audio file.
     */
    static int recoCount = 1;

    /**
     * The first nonzero completion cause produces a single "[Error: N text]" line and sets
     * exitCode to 1. Otherwise each tag match becomes one line. With recoCount 3 and two matches,
     * yes at 90 and yeah at 40, the lines are "3: yes [ACCEPT::90]" and "3:1 yeah [::40]". No
     * matches give an empty array, and a null reply gives "3: [Error: timed out]".
     */
    private String [] redOutput(MrcpReply reply) {
	// parse the content to extract grammar instances
	int count = recoCount;
	int retCode = 0;
	ArrayList results = new ArrayList();
	String prefix = new String() + count + ": ";
	if (reply != null) {
	    for (int i=0;i<reply.reply.length;i++) {
		Matcher m = pCompletionCode.matcher(reply.reply[i]);
		if (m.matches()) {
		    retCode = Integer.valueOf(m.group(1)).intValue();
		    if (retCode != 0) {
			exitCode = 1;
			prefix += "[Error: " + retCode + " " + m.group(2)+ "]";
			results.add(prefix);
			break;
		    }
		}
	    }
	    try {
		if (retCode == 0 && reply.content != null) {
		    String content = new String(reply.content,(reply.contentCharset == null ? "UTF-8" : reply.contentCharset));
		    // The global -interpretation option chooses which tag pattern is used, for every
		    // recognize command.
		    Matcher m = optionLookup(globalOptions, "-interpretation").getBooleanValue() ? pInterpretationTag.matcher(content)
			: pInputTag.matcher(content);
		    int instances = 0;
		    while (m.find()) {
			String msg = prefix + m.group(2).trim();
			msg += (instances==0?" [ACCEPT::":" [::") + m.group(1) + "]";
			results.add(msg);
			instances++;
			prefix = new String() + count + ":" + instances + " ";
		    }
		}
	    } catch (Exception ex) {
	    }
	}
	else {
	    results.add(prefix+ "[Error: timed out]");
	}
	return (String []) results.toArray(new String[0]);
    }

    /**
     * A directory expands to each entry that AudioFileSource can open; building the source serves
     * as the test. The order is whatever listFiles returns. A directory with no such entry is an
     * error, and any other path is returned alone.
     */
    private static String [] getFileNames(String aname) throws VtEx {
	if (aname == null) {
	    return null;
	}
	File f = new File(aname);
	if (f.isDirectory()) { 
	    File [] files = f.listFiles(
		new FileFilter() {
		    public boolean accept(File pathname) {
			try {
			    AudioFileSource afs = new AudioFileSource(pathname.toString());
			    return true;
			} catch (Exception ex) {
			    return false;
			}
		    }
		});
	    if (files.length == 0) {
		throw new VtEx("CWVPT0048E", aname);
	    }
	    String [] names = new String[files.length];
	    for (int i=0;i<names.length;i++) names[i] = files[i].toString();
	    return names;
	} else {
	    return new String []{ aname };
	}
    }

    /**
     * Returns a new array one longer than orig, with a null orig treated as empty.
     */
    private static String[] addStr(String [] orig, String add)
    {
	if (orig == null) {
	    return new String[]{ add};
	}
	String [] ret = new String[orig.length+1];
	for (int i=0;i<orig.length;i++) ret[i] = orig[i];
	ret[orig.length] = add;
	return ret;
    }

    private PrintStream redfs;

    /**
     * The stream is opened once, on the first recognize that has -redOutput set, and reused until
     * parseCmdLine closes it. Null means red output is off and replies are printed instead.
     */
    private PrintStream getRedFile() throws VtEx {
	if (redfs != null) return redfs;
	String redfile = optionLookup(globalOptions, "-redOutput").getValue();
	if (redfile == null) {
	    return null;
	}
	try {
	    redfs = new PrintStream(new FileOutputStream(redfile));
	} catch (IOException ex) {
	    throw new VtEx("CWVPT0007E", redfile);
	}
	return redfs;
    }

    static final Pattern pCount = Pattern.compile("[0-9]+");

    /**
     * increment the count in the file name
     * @param s the file string name
     * @return a string with the count incremented by 1
     */
    private String incrCount(String s) {
	// Only the first run of digits in the whole string is incremented, with the carry kept inside
	// that run. "say09.txt" becomes "say10.txt", "99" wraps to "00", "dir8/t1.wav" becomes
	// "dir9/t1.wav", and a string with no digits comes back unchanged.
	Matcher m = pCount.matcher(s);
	if (m.find()) {
	    int st = m.start();
	    int len = m.group().length();
	    char [] cc = s.toCharArray();
	    for (int i=st+len-1;i >= st;i--) {
		if (cc[i] == '9') {
		    cc[i] = '0';
		    continue;
		} else {
		    cc[i]++;
		    break;
		}
	    }
	    return new String(cc);
	}
	return s;
    }

    /**
     * Results of the background command in run2Cmds, written by its thread and read after it has
     * finished.
     */
    VtEx ex1;
    int rCmd1;

    /**
     * cmd2 runs on the calling thread while cmd1 runs on a new one. After cmd2 returns, the caller
     * waits in 200 ms joins until cmd1 ends and rethrows its VtEx, if any. A VtEx from cmd2 is
     * thrown at once, without waiting for cmd1.
     */
    private int run2Cmds(String cmd1, CmdOption [] opt1, String [] extra1,
			 String cmd2, CmdOption [] opt2, String [] extra2)
	throws VtEx
    {
	// run the first command in the background
	ex1 = null;
	rCmd1 = 0;
	Thread t = new Thread( 
	    new Runnable() {
		public void run() {
		    try {
			rCmd1 = runCmd(cmd1,opt1,extra1);

		    } catch (VtEx ex) {
			ex1 = ex;
		    }
		}
	    });
	t.start();
	int r2 = runCmd(cmd2,opt2,extra2);
	while (t.isAlive()) {
	    try {
		t.join(200);
	    } catch (Exception ex) {
	    }
	}
	if (ex1 != null) {
	    throw ex1;
	}
	return rCmd1 + r2;
    }

    /**
     * Returns 1 for every non-null command, which parseCmdLine adds up, and 0 for null. The option
     * values are read from opt; the extra header lines come from extra.
     */
    private int runCmd(String cmd, CmdOption [] opt, String [] extra)
	throws VtEx
    {
	if (cmd == null) {
	    return 0;
	}
	String[] grammarPath = null; 
	int count = 1;
	// see if repeat count specified
	try {
	    // Tables with no -count entry, such as define, make the lookup return null; the resulting
	    // exception sets count to 1.
	    count = optionLookup(opt, "-count").getIntValue();
	} catch (Exception ex) {
	    count = 1;
	}	    
	if (cmd.equals("recognize")) {
	    String [] audio = getFileNames(optionLookup(opt, "-audioASR").getValue());
	    if (audio == null) {
		throw new VtEx("CWVPT0037E");
	    }
	    PrintStream red = getRedFile();
	    grammarPath = optionLookup(opt, "-grammar").getValues();
	    // This stays true when every grammar URI starts with "session:", or when no grammar is
	    // given; in that case no "recoN" name is sent. A grammar of a.grxml with recoCount 3 sends
	    // "reco3".
	    boolean IsGrmSession = true;  
	    if (grammarPath != null) {
		for (int i=0; i<grammarPath.length; i++) {
		    IsGrmSession = IsGrmSession && (grammarPath[i].toLowerCase().startsWith("session:"));
		}
	    }		    
	    // optionLookup ignores case, so this finds -onStartOfSpeech. The value is checked without
	    // regard to case and sent in upper case.
	    String onstartofspeech = optionLookup(opt, "-onstartofspeech").getValue();
	    if ((onstartofspeech != null) && 
		(!onstartofspeech.toLowerCase().matches("(stop)|(barge-in-occured)"))) {
		throw new VtEx("CWVPT0099I","-onStartOfSpeech otion must be set to either 'STOP' or 'BARGE-IN-OCCURED'");
	    } else if (onstartofspeech != null) {
		onstartofspeech = onstartofspeech.toUpperCase();
	    }
	    for (int c=0;c < count;c++) {
		for (int i=0;i<audio.length;i++) {
		    log.msg(null, 1L, "", "", "CWVPT0051I", audio[i]);
		    MrcpReply reply = getConnection().recognize(
			grammarPath,
			  
			IsGrmSession  
			? null              
			: new String("reco") + recoCount,	 
			new AudioFileSource(audio[i]),
			optionLookup(opt, "-charset").getValue(),
			extra, 
			optionLookup(opt, "-timeout").getIntValue(),
			onstartofspeech);
		    if (red != null) {
			String [] out = redOutput(reply);
			for (int j=0;j<out.length;j++) {
			    red.println(out[j]);
			    System.out.println(out[j]);
			}
		    } else {
			printReply(reply);
		    }
		    recoCount++;
		}
	    }
	} else if (cmd.equals("synthesize")) {
	    // Both -audioTTS and -speak are required. From the second repeat on, both names get their
	    // first number incremented: count 3 with t1.txt and o1.wav uses t1/o1, t2/o2 and t3/o3.
	    String outaudioFile =  optionLookup(opt, "-audioTTS").getValue(); 
	    if (outaudioFile == null) {
		throw new VtEx("CWVPT0035E");
	    }
	    String speak = optionLookup(opt, "-speak").getValue(); 
	    if (speak == null) {
		throw new VtEx("CWVPT0036E");
	    }
	    for (int c=0;c < count;c++) {
		if (c != 0) {
		    speak = incrCount(speak);
		    outaudioFile = incrCount(outaudioFile);
		}
		log.msg(null, 1L, "", "", "CWVPT0052I", outaudioFile);
		MrcpReply reply = getConnection().speak(speak,
		    new AudioFileSink(outaudioFile),
		    optionLookup(opt, "-charset").getValue(),
		    extra,
		    optionLookup(opt, "-timeout").getIntValue());
		printReply(reply);
	    }
	} else if (cmd.equals("define")) {
	    // Saving is enabled before define so that, after a reply with cause 0, the compiled
	    // grammar URL can be fetched and written as a package or a lexicon.
	    String lexicon = optionLookup(opt, "-lexicon").getValue();
	    String pfile = optionLookup(opt, "-package").getValue();
	    if (lexicon != null || pfile != null) {
		getConnection().enableSaveGrammar(-1);
	    }
	    grammarPath = optionLookup(opt, "-grammar").getValues();
	    if (grammarPath == null || grammarPath.length == 0) {
		throw new VtEx("CWVPT0038E");
	    }
	    MrcpReply reply = getConnection().define(
		grammarPath, 
		null, 
		optionLookup(opt, "-charset").getValue(),
		extra, 
		optionLookup(opt, "-timeout").getIntValue());                                      
	    int rc = printReply(reply);
	    if ((lexicon != null || pfile != null) && (reply!= null) && rc == 0) {
		fetchLexicon(getConnection().getGrammarUrl(-1), lexicon, pfile);
	    }
	} else if (cmd.equals("set-params")) {
	    // The -service value, which defaults to recognizer, picks the service. The parameters
	    // themselves are only the extra header lines.
	    String svg = optionLookup(opt, "-service").getValue();
	    MrcpConnection mConn = getConnection();
	    int svcNum = mConn.setupService(svg);
	    MrcpReply reply = mConn.setParams(
		svcNum,
		extra,
		optionLookup(opt, "-timeout").getIntValue());
	    printReply(reply);
	} else if (cmd.equals("sleep")) {
	    // The elapsed time is measured by Rtp.timeNow and logged; a time of zero or less skips the
	    // sleep but still logs.
	    int ms = optionLookup(opt, "-time").getIntValue();
	    long start = Rtp.timeNow();
	    if (ms > 0) { 
		try {
		    msg("Sleeping " + ms);
		    Thread.sleep(ms);
		} catch (Exception ex) {
		}
	    }
	    long end = Rtp.timeNow();
	    end -= start;
	    log.msg(null, 1L, "", "", "CWVPT0042I", new String() + end);
	} else if (cmd.equals("setup")) {
	    // The global options were already reset when setup was parsed, so the next command
	    // reconnects using the new values.
	    releaseConnection();
	} else if (cmd.equals("get-params")) {
	    String svg = optionLookup(opt, "-service").getValue();
	    MrcpConnection mConn = getConnection();
	    int svcNum = mConn.setupService(svg);
	    MrcpReply reply = mConn.getParams(
		svcNum,
		extra,
		optionLookup(opt, "-timeout").getIntValue());
	    printReply(reply);
	}
	return 1;
    }

    /**
     * The fetch starts after a fixed 10 s wait and accepts only the http scheme, compared without
     * regard to case. When a package file is named, the raw bytes are copied in 32 KB blocks and
     * no lexicon is written. Otherwise the data is parsed as a PkgInfo and written as a UTF-8 XML
     * lexicon with one lexeme per word. The input stream is closed in every case.
     */
    private void fetchLexicon(String url, String lexicon, String pfile) throws VtEx {
	InputStream in;
	try {
	    try{
		msg("Sleeping 10000");
		Thread.sleep(10000);									     
	    } catch(Exception ex) {
	    }
	    URL u = new URL(url);
	    if (u.getProtocol().compareToIgnoreCase("http") != 0) {
		throw new VtEx("CWVPT0032E",url);
	    }
	    URLConnection conn = u.openConnection();
	    in = conn.getInputStream();
	} catch (MalformedURLException ex) {
	    throw new VtEx("CWVPT0018E",url);
	} catch (IOException ex) {
	    throw new VtEx("CWVPT0033E",url);
	}
	try {
	if (pfile != null) {
	    try {	
		log.msg(null, 1L, "", "", "CWVPT0052I", pfile);
		FileOutputStream fos = new FileOutputStream(pfile);
		int block = 32768;
		byte []buffer = new byte[block];
		int got;
		for (got = in.read(buffer);got > 0;got = in.read(buffer)) {
		    fos.write(buffer, 0, got);
		}
		fos.close(); 
	    } catch (IOException ex) {
		throw new VtEx("CWVPT0007E", pfile);
	    }
	    return;
	} else {
	    PkgInfo pkg;
	    try {
		pkg = new PkgInfo(in);
	    } catch (Exception ex) {
		throw new VtEx("CWVPT0034E", url);
	    }
	    String [] wrds = pkg.words(3);
	    try {
		log.msg(null, 1L, "", "", "CWVPT0052I", lexicon);
		PrintStream ps = new PrintStream(new FileOutputStream(lexicon), false, "UTF-8");
		ps.println("<?xml version='1.0' encoding='UTF-8'?>");
		String tmp = "<lexicon alphabet='" + pkg.getAlphabet() + "' ";
		tmp += "xml:lang='" + pkg.getLanguage() + "' "; 
		tmp += "version='1.0' ";
		tmp += "case-sensitive='true'>"; 
		ps.println(tmp); 
		if (wrds != null) {
		    for (int i=0;i<wrds.length;i++) {
		    // pronunciations returns a list or null
		    String [] pron = pkg.pronunciations(wrds[i]);
                    ps.println("<lexeme><spelling>" + xmlText(wrds[i]) + "</spelling>");
		    if(pron != null) {
			for(int j=0;j<pron.length;j++) {
			    ps.println("  <phoneme>" + xmlText(pron[j]) + "</phoneme>");
			}
		    }
                    ps.println("</lexeme>");
		    }
		}
		ps.println("</lexicon>");
		ps.close();
	    } catch (IOException ex) {
		throw new VtEx("CWVPT0007E", lexicon);
	    }
	}
	} finally {
	    try {
		in.close();
	    } catch (IOException ex) {
	    }
	}
    }

    /**
     * & is replaced first so that the entities added next are not escaped again: "a<b&c" becomes
     * "a&lt;b&amp;c". A null input is returned as null.
     */
    private static String xmlText(String s) {
	if (s == null) return s;
	return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

	/**
	 * Logs free text at level 1 under a fixed message code, as the "Sleeping" notices do.
	 */
	public void msg(String name) {
	    log.msg(null, 1L, "", "", "CWVPT0099I", name);
	}
}
