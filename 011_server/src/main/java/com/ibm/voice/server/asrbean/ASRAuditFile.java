/*
 * Splits a comma-separated audit string into trimmed tokens and keeps the values of seven known
 * keys in a map, keyed by the key text including its trailing "=". Tokens with other prefixes are
 * dropped, and a repeated key keeps its last value. When an epaudio-bytes value is present and
 * non-zero, that size is handed to the shared audit file manager before the map is returned.
 */
package com.ibm.voice.server.asrbean;

import com.ibm.voice.server.audit.AuditFileMgr;
import com.ibm.voice.server.common.ID;

import java.util.HashMap;
import java.util.StringTokenizer;

public class ASRAuditFile implements Constants {

	/**
	 * For "cpu-util=12, epaudio-bytes=800" the result is {cpu-util= -> "12", epaudio-bytes= ->
	 * "800"}, and the manager is told about 800 bytes. A non-numeric epaudio-bytes value makes
	 * Integer.valueOf throw NumberFormatException out of this method.
	 */
	public static HashMap audit(ID sid, String audit) {
		final String MN = "auditFile";
		RAS.enter(sid, CN, MN);
		int bytes = 0; 
		HashMap map = new HashMap(7);
		StringTokenizer st = new StringTokenizer(audit, ",");
		while (st.hasMoreTokens()){
			// Trimming lets a space after each comma still match the prefix tests.
			String token = st.nextToken().trim();
			if (token.startsWith("cpu-util=")) {
				map.put("cpu-util=",token.substring(CPU_UTIL_LENGTH));
				continue;
			}
			if (token.startsWith("epaudio-file=")) {
				map.put("epaudio-file=",token.substring(EPAUDIO_FILE_LENGTH));
				continue;
			}
			if (token.startsWith("epaudio-duration=")) {
				map.put("epaudio-duration=",token.substring(EPAUDIO_DURATION_LENGTH));
				continue;
			}
			if (token.startsWith("epaudio-bytes=")) {
				bytes=Integer.valueOf(token.substring(EPAUDIO_BYTES_LENGTH)).intValue();
				map.put("epaudio-bytes=",token.substring(EPAUDIO_BYTES_LENGTH));
				continue;
			}
			if (token.startsWith("start-speech-time=")) {
				map.put("start-speech-time=",token.substring(START_LENGTH));
				continue;
			}
			if (token.startsWith("end-speech-time=")) {
				map.put("end-speech-time=",token.substring(END_LENGTH));
				continue;
			}
			if (token.startsWith("firmup-speech-time=")) {
				map.put("firmup-speech-time=",token.substring(FIRMUP_LENGTH));
				continue;
			}
		}
		if (RAS.isL3()) 
			RAS.l3 (sid, CN, MN, "[map=" + map + "]" +"[bytes=" + bytes + "]");
		// Zero means no epaudio-bytes token was seen, or it read 0; in either case the manager is
		// not called.
		if (bytes != 0)
			auditFileMgr.setAuditFile(null, bytes);
		RAS.exit(sid, CN, MN);
		return map;
	}
	private static final String CN = "ASRAuditFile";

	private static final AuditFileMgr auditFileMgr  = AuditFileMgr.getInstance();

	/**
	 * Each length is the size of its prefix, so substring keeps only the text after the "=".
	 */
	private static final int EPAUDIO_BYTES_LENGTH="epaudio-bytes=".length();
	
	private static final int CPU_UTIL_LENGTH="cpu-util=".length();

	private static final int EPAUDIO_FILE_LENGTH="epaudio-file=".length();
	
	private static final int EPAUDIO_DURATION_LENGTH="epaudio-duration=".length();
	
	private static final int START_LENGTH="start-speech-time=".length();
	
	private static final int END_LENGTH="end-speech-time=".length();

	private static final int FIRMUP_LENGTH="firmup-speech-time=".length();

}
