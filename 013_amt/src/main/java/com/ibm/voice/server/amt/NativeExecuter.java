package com.ibm.voice.server.amt;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class NativeExecuter {
	
	public interface OutputHandler {
		public void handle(String line);
	}
	
	/**
	 * Every output line of the command, stdout and stderr, is logged at INFO.
	 */
	public static int execAndLog(String cmd) {
		return exec(cmd, new OutputHandler() {
			public void handle(String line) {
				Log.info(line);				
			}
		});
		
	}

	/**
	 * stderr is merged into stdout, which is read to its end before waiting. Returns the exit
	 * value, or -1 if anything throws.
	 */
	public static int exec(String cmd, OutputHandler logger) {

		Process proc;
		String line = null;
		int exitValue;

		try {
			proc = exec(cmd);												
			// Obtain the process output.
			BufferedReader in = new BufferedReader(new InputStreamReader(proc.getInputStream()));

			// Read the output.
			while ((line = in.readLine()) != null) {
				if (logger != null) {
					logger.handle(line);
				}
			}
			// Close the BufferedReader.
			in.close();
			proc.waitFor();
			exitValue = proc.exitValue();
			Log.trace("Execution finished with exit value: " + exitValue);
			return exitValue;

		} catch (Exception e) {
			Log.error(e.getMessage());
		}
		return -1;
	}

	private static Process exec(String cmd) throws IOException {
		String os = System.getProperty("os.name").toLowerCase();
		String command = "";
		if (os.contains("windows")) {
			// Commands are wrapped in cmd.exe /c on Windows so that shell built-ins work. The
			// string is split on whitespace, so quoting is not honoured.
			command = "cmd.exe /c " + cmd;
		} else {
			command = cmd;
		}		
		Log.trace("Executing: " + command);

		// Split on whitespace as Runtime.exec does; stderr joins stdout so a full error pipe
		// cannot block the command.
		return new ProcessBuilder(command.trim().split("\\s+")).redirectErrorStream(true).start();
	}

}
