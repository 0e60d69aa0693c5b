/*
 * Routes the tool's messages through one java.util.logging logger named AMT. A console handler
 * shows INFO and above. Once setFilename is called, an appending file handler also records FINE,
 * so trace output reaches only the file. The console prints the bare message, while the file gets
 * a bracketed timestamp, a one-letter level code and the message.
 */
package com.ibm.voice.server.amt;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class Log {

	/**
	 * Letter codes used by the file format; a level outside these four prints as null.
	 */
	private static Map<Level, String> levelsToString = new HashMap<Level, String>();
	static {		
		levelsToString.put(Level.INFO, "I");
		levelsToString.put(Level.WARNING, "W");
		levelsToString.put(Level.SEVERE, "E");
		levelsToString.put(Level.FINE, "T");
	}

	private static Logger logger = Logger.getLogger("AMT");	
	private static Formatter formatter = new AMTLogFormatter();

	static {
		// Without this, the root logger's own console handler would print each record a second
		// time.
		logger.setUseParentHandlers(false);
		logger.setLevel(Level.FINE); 

		ConsoleHandler handler = new ConsoleHandler();
		handler.setFormatter(new Formatter(){
			@Override
			public String format(LogRecord record) {				
				return record.getMessage() +
				System.getProperty("line.separator");
			}
		});

		// Trace (FINE) records pass the logger but stop here, keeping them off the console.
		handler.setLevel(Level.INFO);
		logger.addHandler(handler);
	}

	/**
	 * Each successful call adds one more file handler, so calling it twice writes every record
	 * once per handler.
	 */
	public static void setFilename(String filename) {
		FileHandler fileHandler;
		try {
			fileHandler = new FileHandler(filename, true);
		} catch (Exception e) {
			// If the file cannot be created, this warning reaches only handlers already attached,
			// normally just the console.
			warning("Could not create log file at " + filename);
			return;			
		}
		fileHandler.setLevel(Level.FINE);
		fileHandler.setFormatter(formatter);
		logger.addHandler(fileHandler);		
	}

	public static void info(String s) {		
		logger.log(Level.INFO, s);
	}

	public static void warning(String s) {		
		logger.log(Level.WARNING, s);
	}
	public static void error(String s) {		
		logger.log(Level.SEVERE, s);
	}

	public static void trace(String s) {		
		logger.log(Level.FINE, s);
	}

	static class AMTLogFormatter extends Formatter{
		@Override
		public String format(LogRecord record) {
			StringBuffer buffer = new StringBuffer();
			// The date pattern is read from properties again for every record.
			String date = Util.stringFromDate(new Date(record.getMillis()), AMTProperties.get("log.date.format"));
			buffer
			.append("[").append(date).append("]")
			.append("  ");
			buffer.append(levelsToString.get(record.getLevel())).append("  ");
			buffer.append(record.getMessage());
			buffer.append(System.getProperty("line.separator"));
			return buffer.toString();
		}
	}

}
