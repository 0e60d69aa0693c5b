/*
 * Reads and deletes Windows registry data by running the reg command-line tool and parsing its
 * text output. readKey runs a QUERY through runCommand, skips the opening tokens of the output,
 * then turns lines into WindowsRegistryValue objects until a blank line and treats every later
 * non-blank line as a child key name. runCommand starts the process, drains stdout and stderr on
 * two StringStreamReader threads, and returns the stdout text once the process and both readers
 * have finished. All members are static, so the public constructor holds no state.
 */
package com.ibm.voice.server.synth.ttsregistry.windows;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * This class is a wrapper around Windows "reg" Command that allows to read registry
 */
public class WindowsRegistry {

	public final static String CMD_QUERY = "QUERY";
	public final static String CMD_ADD = "ADD";
	public final static String CMD_DELETE = "DELETE";
	public final static String CMD_COPY = "COPY";
	public final static String CMD_SAVE = "SAVE";
	public final static String CMD_RESTORE = "RESTORE";
	public final static String CMD_LOAD = "LOAD";
	public final static String CMD_UNLOAD = "UNLOAD";
	public final static String CMD_COMPARE = "COMPARE";
	public final static String CMD_EXPORT = "EXPORT";
	public final static String CMD_IMPORT = "IMPORT";

	public final static String HKEY_CLASSES_ROOT = "HKEY_CLASSES_ROOT";
	public final static String HKEY_CURRENT_USER = "HKEY_CURRENT_USER";
	public final static String HKEY_LOCAL_MACHINE = "HKEY_LOCAL_MACHINE";
	public final static String HKEY_USERS = "HKEY_USERS";
	public final static String HKEY_CURRENT_CONFIG = "HKEY_CURRENT_CONFIG";

	public final static String[] BASE_KEYS = { HKEY_CLASSES_ROOT, HKEY_CURRENT_USER,
			HKEY_LOCAL_MACHINE, HKEY_USERS,
			HKEY_CURRENT_CONFIG };

	public WindowsRegistry() {
	}

	public static void deleteKey(String key) throws IOException {
		runDelete( key );
	}

	public static WindowsRegistryKey readKey(String key) throws IOException {
		String query = runQuery( key );
		// Output that is empty or only whitespace yields null instead of a key; WindowsTTSRegistry
		// turns that null into an IOException.
		if (query.trim().length() == 0)
			return null;

		// Delimiters come back as tokens, so each \r and \n is its own blank token and a CRLF line
		// end yields two; the loops below count these to find blank lines.
		StringTokenizer lines = new StringTokenizer( query, "\r\n", true );

		// Seven tokens, delimiters included, are dropped so that the next token is the line naming
		// the queried key.
		jumpIntro( lines );

		List values = new LinkedList();
		String name = "";

		// values
		if (lines.hasMoreTokens()) {
			name = lines.nextToken();
			int count = 0;
			// count tracks consecutive blank tokens and resets on each value line; the fourth
			// blank token in a row breaks the loop. For example, \r\n\r\n after a value line ends
			// the values at that first blank line.
			do {
				String value = lines.nextToken().trim();
				if (value.trim().length() > 0) {
					values.add( readValue( value ) );
					count = 0;
				} else {
					if (count < 3)
						count++;
					else
						break;
				}
			} while (lines.hasMoreTokens());
		}

		List childKeys = new LinkedList();
		// keys
		while (lines.hasMoreTokens()) {
			// Every non-blank token left after the values section is kept verbatim, untrimmed, as
			// a child key name.
			String keyName = lines.nextToken();
			if( keyName.trim().length() > 0 )
				childKeys.add( keyName );
		}

		WindowsRegistryValue[] valuesForKey = (WindowsRegistryValue[])values.toArray( new WindowsRegistryValue[ values.size() ] );
		String[] childKeysForKey = (String[])childKeys.toArray( new String[ childKeys.size() ] );
		WindowsRegistryKey result = new WindowsRegistryKey( name, valuesForKey, childKeysForKey );

		return result;
	}

	protected static void jumpIntro(StringTokenizer lines) {
		for( int i = 0; i < 7; i++ ){
			if( lines.hasMoreTokens() ){
				lines.nextToken();
			}
		}
	}

	/**
	 * parse line like    "DLLPath    REG_SZ    C:\Program Files\IBM\ViaVoice Outloud 5.0\RUNTIME\viavoice.dll"    or
	 * "DLLPath	REG_SZ	C:\Program Files\IBM\ViaVoice Outloud 5.0\RUNTIME\viavoice.dll"
	 * @return the parsed registry value
	 */
	protected static WindowsRegistryValue readValue(String line){
		// Output separated by runs of four spaces instead of tabs is converted, e.g. "DLLPath
		// REG_SZ    C:\x y" becomes three tab-split tokens, while single spaces inside the data
		// stay intact.
		if (line.indexOf( '\t' ) < 0) {
			line = line.replaceAll( "    ", "\t" );
		}
		StringTokenizer valueElements = new StringTokenizer( line, "\t" );
		String name = valueElements.nextToken();

		String type = valueElements.nextToken();

		// Each value line must hold at least a name and a type; a value with no third field gets
		// "" as its data.
		String value = "";
		if( valueElements.hasMoreTokens() ){
			value = valueElements.nextToken();
		}

		WindowsRegistryValue ret = new WindowsRegistryValue( name, type, value );

		return ret;
	}

	protected static String runQuery(String key) throws IOException {
		// The key is wrapped in double quotes so that a path with spaces reaches reg as one
		// argument.
		return runCommand( CMD_QUERY, "\"" + key + "\"" );
	}

	protected static String runDelete(String key) throws IOException {
		// /f makes reg delete the whole key without asking for confirmation.
		return runCommand( CMD_DELETE, "\"" + key + "\" /f" );
	}

	protected static String runDelete(String key, String valueName) throws IOException {
		// /v limits the deletion to one named value under the key; /f again suppresses the prompt.
		return runCommand( CMD_DELETE, "\"" + key + "\" /v \""+valueName+"\" /f" );
	}

	protected static String runCommand(String command, String arguments) throws IOException {
		Process reg = Runtime.getRuntime().exec( "reg " + command + " " + arguments );
		// Closing stdin right away leaves reg no input to wait for.
		reg.getOutputStream().close();
		StringStreamReader result = new StringStreamReader( reg.getInputStream() );
		result.start();
		// Both streams are read at once on their own threads so that neither pipe fills and stalls
		// the process; stderr is read only to drain it.
		StringStreamReader errors = new StringStreamReader( reg.getErrorStream() );
		errors.start();

		// An interrupt restarts the whole wait sequence, so the method returns only after the
		// process exits and both readers end.
		while (true) {// wait for the process to be completed
			try {
				reg.waitFor();
				result.join();
				errors.join();
				break;
			} catch (InterruptedException ie) {
			}
		}
		reg.getInputStream().close();
		reg.getErrorStream().close();
		return result.getSring();
	}

	/**
	 * Copies a stream into a StringWriter until end of stream, writing each byte as the char of
	 * the same value (0 to 255); an IOException just ends the copy.
	 */
	public static class StringStreamReader extends Thread {
		private InputStream _stream;
		private StringWriter _writer;

		StringStreamReader(InputStream stream) {
			_stream = stream;
			_writer = new StringWriter();
		}

		public void run() {
			try {
				int c;
				while ((c = _stream.read()) != -1) {
					_writer.write( c );
				}
			} catch (IOException exception) {
			}
		}

		/**
		 * Meaningful only after join, when run has finished writing.
		 */
		String getSring() {
			return _writer.toString();
		}
	}
}
