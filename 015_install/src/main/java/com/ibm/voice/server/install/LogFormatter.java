/*
 * Formats each log record as text: time of day, thread id, a fixed-width Class.method column, and
 * the message with any parameters filled in. Any thrown exception follows with its stack trace and
 * each cause in turn. install() replaces the whole logging configuration so that a console handler
 * at FINEST uses this formatter, and getHead prints matching column titles.
 */
package com.ibm.voice.server.install;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;

/**
 * LogFormatter is a simple log formatter.
 */
public class LogFormatter extends Formatter
{
	/**
	 * Reused for every record and cleared at the start of format, so no text carries over between
	 * calls.
	 */
	private StringBuffer buffer = new StringBuffer(1024);
	SimpleDateFormat dateFmt = new SimpleDateFormat("HH:mm:ss.SSS");
	Date date = new Date();
	/**
	 * Width of the source column; longer names are cut to it and shorter ones padded from
	 * cnBlanks.
	 */
	int cnSlot = 25;
	String cnBlanks = "                                                         ";

	/*
	 * @see java.util.logging.Formatter#format(java.util.logging.LogRecord)
	 */
	public final String format(LogRecord record)
	{
		buffer.setLength(0);
		date.setTime(record.getMillis());
		buffer.append(dateFmt.format(date));

		buffer.append(" ").append(record.getThreadID());

		String className = record.getSourceClassName();
		String cn;
		if (className == null)
			cn = cnBlanks.substring(0, cnSlot);
		else
		{
			int idx = className.lastIndexOf('.');
			if (idx > -1)
				className = className.substring(idx + 1);

			// E.g. source class com.ibm.voice.server.install.Script with method <init> gives
			// Script.<init>, which is 13 characters, so 12 blanks are added to reach 25.
			cn = className + "." + record.getSourceMethodName();
			if (cn.length() > cnSlot)
				cn = cn.substring(0, cnSlot);
		}
		buffer.append(' ').append(cn);

		int idx = cnSlot - cn.length();
		if (idx > 0)
			buffer.append(cnBlanks.substring(0, idx));

		String message = record.getMessage();
		if (message != null)
		{
			Object[] params = record.getParameters();
			buffer.append(' ');
			// With parameters, MessageFormat fills {0}-style placeholders; without them the text
			// is used as is.
			buffer.append(params == null ? message : MessageFormat.format(message, params));
		}

		Throwable thrown = record.getThrown();
		if (thrown != null)
		{
			buffer.append("\n").append(thrown.toString());

			// Walks the cause chain, printing each stack trace after its own header line.
			while (thrown != null)
			{
				StackTraceElement[] stackTrace = thrown.getStackTrace();
				for (int ii = 0; ii < stackTrace.length; ii++)
					buffer.append("\n\tat ").append(stackTrace[ii]);

				thrown = thrown.getCause();
				if (thrown != null)
					buffer.append("\nCaused by: ").append(thrown.toString());
			}
		}

		// The time was appended first, so the buffer is never empty here and charAt stays in
		// range; this ends every record with exactly one newline.
		if (buffer.charAt(buffer.length() - 1) != '\n')
			buffer.append('\n');

		return buffer.toString();
	}

	public static void install() throws IOException
	{
		Properties props = new Properties();
		props.put("handlers", "java.util.logging.ConsoleHandler");
		props.put("java.util.logging.ConsoleHandler.level", "FINEST");
		props.put("java.util.logging.ConsoleHandler.formatter", (formatterClass == null ? (formatterClass = loadClass("com.ibm.voice.server.install.LogFormatter")) : formatterClass).getName());
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		props.store(os, null);
		// readConfiguration resets the LogManager, so handlers added before this call are dropped.
		LogManager.getLogManager().readConfiguration(new ByteArrayInputStream(os.toByteArray()));
	}

	public String getHead(Handler handler)
	{
		return "Time         Th  Method Name              Message\n";
	}

	/**
	 * Turns a missing class into an unchecked NoClassDefFoundError.
	 */
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new java.lang.NoClassDefFoundError(e.getMessage());
		}
	}

	static Class formatterClass;
}
