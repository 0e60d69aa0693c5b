/*
 * Writes recognition audit records to the audit logger that createLogger attaches to a
 * RecoContext, so createLogger must run before either audit method reads ctxt.getAuditLogger().
 * Records are written only at FINE or finer levels. For a successful IPEventResults event,
 * auditMatch packs the confidence scores, the recognized input and the NLSML instance contents
 * into three caret-wrapped fields. Any other event type is logged with the code from mapStatus and
 * three empty fields. The Result form logs only the completion cause, and at exactly FINE the
 * input and instance text become one asterisk per result.
 */
package com.ibm.voice.server.recognizer;

import com.ibm.voice.server.common.ID;
import com.ibm.voice.server.common.log.IAuditLogger;
import com.ibm.voice.server.common.log.LogFactory;
import com.ibm.voice.server.ip.IPEventResults;
import com.ibm.voice.server.ip.InputResult;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CoderResult;
import java.util.Map;
import java.util.logging.Level;

public class AuditRecoLog implements Constants
{

	private static final String CN = "AuditRecoLog";
	private static final String SEP = ",";
	private static final String DELIMITER = "^";
	/**
	 * Written in place of each of the three data fields when a record has no recognition result,
	 * giving "^^".
	 */
	private static final String EMPTY_FIELD=DELIMITER + DELIMITER;
    private static final String CONFIDENTIAL="*";
    private static final String START_INSTANCE="instance>";
    /**
     * Ten: the nine characters of "instance>" plus one, the distance isStartInstance steps back
     * after its ten-byte read fails to match.
     */
    private static final int START_LENGTH=(START_INSTANCE.length())+1;
    private static final String END_INSTANCE="/instance>";
    /**
     * Also ten, and the size of the scratch buffer both tag checks fill, so isStartInstance reads
     * one byte past "instance>".
     */
    private static final int END_LENGTH=END_INSTANCE.length();	
    /**
     * "000", cut the same way mapStatus cuts every cause to three characters.
     */
    private static final String SUCCESS=COMPLETION_SUCCESS.substring(0,3);
    
    /**
     * Create an IAuditLogger for this context
     * @param id ID
     * @param context RecoContext
     */
    public static void createLogger(ID id,RecoContext context){
        IAuditLogger logger = LogFactory.createAuditLogger("com.ibm.voice.server.audit","com.ibm.voice.server.audit.reco");
        context.setAuditLogger(logger);
    }

	public static void audit(ID id,RecoContext ctxt,IPEventResults event,ByteBuffer nlsml)
	{
		final String MN = "audit";
		RAS.enter(id,CN,MN);
		IAuditLogger logger = ctxt.getAuditLogger();
		Level level = logger.getLevel();
		int levelInt = level.intValue();
		
		if (RAS.isL3()) RAS.l3(id,CN,MN,"Audit Tracing Level is "+level+"\nEvent is " + event);
		
	    // Level.ALL has the lowest possible level value and FINE is 500, so only FINE, FINER,
	    // FINEST, ALL or lower custom levels get here; INFO and above log nothing.
	    if (levelInt >= Level.ALL.intValue() && levelInt <= Level.FINE.intValue() )
	    {
		    String msg = "CWVAU0002I";
		    // Exactly FINE selects a separate message ID; it is also the level at which auditMatch
		    // masks input and instance text.
		    if (levelInt == Level.FINE.intValue())
		    	msg = "CWVAU0001I";
		    
		    long currentTime = System.currentTimeMillis();
			// Latency and timestamp come from the same clock reading, so they agree with each
			// other.
			String latency = Long.toString(currentTime - ctxt.getStartTime());
		    String ts = Long.toString(currentTime);
		    
		    // Type 1 is the type mapStatus maps to success, the only case with result fields to
		    // fill.
		    if (event.getEvType() == 1)
		    	auditMatch(id,logger,level,nlsml,event,ts,msg,latency);
		    else {
		    logger.logp(level,CN,MN,msg,
			    	new Object[] {
			    		ts, id.toAuditString(),mapStatus(id,event.getEvType()),
			    		latency,
			    		EMPTY_FIELD, EMPTY_FIELD, EMPTY_FIELD
			    });					    		  
		    }
		    
		    // Engine statistics go out as separate records, each only when its keys are present;
		    // the audio record needs both file and duration.
		    Map audit = event.getAudit();
		    if (audit != null)
		    {
		    	if (audit.get("cpu-util=") != null)
		    		logger.logp(level,CN,MN,"CWVAU0006I",
		    				new Object[] {
		    		    		ts, id.toAuditString(),
		    		    		"0",
		    		    		audit.get("cpu-util=")
		    		    });	
		    	
		    	if (audit.get("epaudio-file=") != null && audit.get("epaudio-duration=") != null)
		    		logger.logp(level,CN,MN,"CWVAU0004I",
		    				new Object[] {
		    		    		ts, id.toAuditString(),
		    		    		audit.get("epaudio-file="),
		    		    		audit.get("epaudio-duration=")
		    		    });	

		    }
		    
	    }
		RAS.exit(id,CN,MN);
	}	
	

	/**
	 * Builds all three fields in one CharBuffer sized to the NLSML byte count, with textPos, SIPos
	 * and endPos marking field boundaries. For two results scored 0.9 and 0.5 with inputs yes and
	 * no, the first two fields are ^0.9,0.5^ and ^yes,no^.
	 */
	private static void auditMatch(ID id, IAuditLogger logger,Level level,ByteBuffer nlsml, IPEventResults event,String ts,String msg,String latency)
	{
		final String MN = "auditMatch";
		RAS.enter(id,CN,MN);
		
		InputResult[] results = event.getResults();
		int textPos=0, SIPos=0, start=0, end=0,endPos=0;
		int limit = 0;
		CharBuffer target = CharBuffer.allocate(nlsml.limit());
		
		target.put(DELIMITER); //put start delimeter
		//add confidence Scores
		for(int i=0;i<results.length;i++)
		{
			if (i != 0) target.put(SEP); //put field separator if not first
			target.put(new Float(results[i].getConfidenceScore()).toString());
		}
		target.put(DELIMITER); //put delimeter
		textPos = target.position();
		target.put(DELIMITER); //put delimeter,
		
		//add Text/input
		for(int i=0;i<results.length;i++)
		{
			if (i != 0) target.put(SEP); //put field separator if not first
			if (level.equals(Level.FINE))
				target.put(CONFIDENTIAL);
			else
				target.put(results[i].getInput());
		}
		
		target.put(DELIMITER); //put delimeter,
		SIPos=target.position();
		target.put(DELIMITER); //put delimeter,

		if (!level.equals(Level.FINE))
		{
			byte[] buf = new byte[END_LENGTH];
			// Scans from the start of the NLSML and stops once one instance per result is copied
			// or ten or fewer bytes remain.
			nlsml.rewind();
			int j=0;
			// copy each <instance> element of the NLSML result into the target
			while(j<results.length && nlsml.remaining() > END_LENGTH)
			{
				char c = (char)nlsml.get();
				if (c == '<' && isStartInstance(nlsml,buf))
				{
					// On a match the buffer has passed the tag, any spaces or newlines after it
					// and the first content byte, so start points back at that byte.
					start = nlsml.position()-1;
					while(nlsml.hasRemaining())
					{
						c = (char)nlsml.get();
						if (c != '<') continue;
						if (isEndInstance(nlsml,buf)){
							// isEndInstance leaves the position just past the last non-whitespace
							// byte before "</instance>", so start to end is the instance content
							// with surrounding spaces and newlines trimmed.
							end = nlsml.position();
							if (j != 0) target.put(SEP); //put field separator if not first
							nlsml.position(start);
							limit = nlsml.limit();
							// Narrowing the limit makes the decoder, using the platform default
							// charset, consume only the instance bytes; the saved limit is
							// restored afterwards so scanning can go on.
							nlsml.limit(end);
							CoderResult cr = Charset.defaultCharset().newDecoder().decode(nlsml, target, false);
							// A malformed or unmappable byte sequence logs an error and returns
							// without writing this record.
							if (cr.isError()) {
								RAS.error(null, CN, MN, "CWVRB0070E", "Decoder error: {0}", cr);
								target = null;
								return;
							}
							nlsml.position(end);
							nlsml.limit(limit);
							j++;
							break;
						}
						// Not the closing tag: steps back nine of the ten bytes just read so they
						// are scanned again.
						nlsml.position(nlsml.position() - END_LENGTH + 1);
					}
				}
			}
			buf = null;
		}else{
			for(int i=0;i<results.length;i++)
			{
				if (i != 0) target.put(SEP); //put field separator if not first
				target.put(CONFIDENTIAL);
			}
		}
		
		target.put(DELIMITER); //put delimeter,
		endPos = target.position();
		// CharBuffer.subSequence indexes from the current position, so rewinding makes the saved
		// positions absolute offsets.
		target.rewind();
		logger.logp(level,CN,MN,msg,
				new Object[] {
		    		ts,id.toAuditString(),SUCCESS,
		    		latency,
		    		target.subSequence(0, textPos).toString(),
		    		target.subSequence(textPos, SIPos).toString(),
		    		target.subSequence(SIPos, endPos).toString()
		    });	
		
		target=null;
		RAS.exit(id,CN,MN);

	}

	
	/**
	 * Map event type to its completion cause code
	 * @param status event type
	 * @return 3 character completion cause
	 */
	private final static String mapStatus(ID id,int status){
		final String MN = "mapStatus";
		String sStatus= null;
		switch (status){
		case 1:
			sStatus=COMPLETION_SUCCESS;
			break;
		case 2:
			sStatus=COMPLETION_NOMATCH;
			break;
		case 3:
			sStatus=COMPLETION_NOINPUT_TIMEOUT;
			break;
		case 4:
			sStatus=COMPLETION_RECOGNITION_TIMEOUT;
			break;
		case 5:
			sStatus=COMPLETION_GRAMLOAD_FAILURE;
			break;
		case 6:
			sStatus=COMPLETION_GRAMCOMP_FAILURE;
			break;
		case 7:
			sStatus=COMPLETION_RECOGNIZER_ERROR;
			break;
		case 8:
			sStatus=COMPLETION_SPCH_TOO_EARLY;
			break;
		case 9:
			sStatus=COMPLETION_TOOMUCH_SPCH;
			break;
		case 10:
			sStatus=COMPLETION_URI_FAILURE;
			break;
		case 11:
			sStatus=COMPLETION_LANG_UNSUPPORTED;
			break;
		default:
			RAS.error(id,CN,MN,"CWVRB0071E",Integer.toString(status));
			sStatus=COMPLETION_SUCCESS;
			break;
		}
		return sStatus.substring(0,3);
	}
	
	
	/**
	 * Expects the position just after a '<' and reads ten bytes. If the first nine are
	 * "instance>", it returns true with the position just past the first byte after the tag that
	 * is neither a space nor a newline. Otherwise it steps back ten bytes to just after the '<'
	 * and returns false.
	 */
	private static boolean isStartInstance(ByteBuffer bb, byte[] startInst) 
	{
		bb.get(startInst);
		if (startInst[0] == 'i' && startInst[1] == 'n' && startInst[2] == 's'		
		    	&& startInst[3] == 't' && startInst[4] == 'a' && startInst[5] == 'n'
		    	&& startInst[6] == 'c' && startInst[7] == 'e' && startInst[8] == '>')
		{
			if (startInst[9] != ' ' && startInst[9] != '\n')
				return true;
			while(true)
			{
				char c = (char)bb.get();
				if (c == ' ' || c == '\n')
					continue;
				else
					return true;
			}
		}
	bb.position(bb.position()-START_LENGTH);
	return false;
	}

	/**
	 * Reads ten bytes. On "/instance>" it moves to the byte before the '<' and walks backwards
	 * over spaces and newlines, returning true with the position just past the last other byte. On
	 * no match the position stays ten bytes on, and the caller steps back.
	 */
	private static boolean isEndInstance(ByteBuffer bb, byte[] endInst) 
	{
		bb.get(endInst);
		int pos = 0;
		if (endInst[0] == '/' && endInst[1] == 'i' && endInst[2] == 'n' && endInst[3] == 's' && endInst[4] == 't' && endInst[5] == 
			 'a' && endInst[6] == 'n' && endInst[7] == 'c'&& endInst[8] == 'e' && endInst[9] == '>' )
			{
			pos = bb.position()- END_LENGTH - 2;
			bb.position(pos);
				while(true)
				{
					char c = (char)bb.get();
					if (c == ' ' || c == '\n')
					{
						pos--;
						bb.position(pos);
						continue;
					}
					else
						return true;
				}
			}
	return false;
	}
			
	/* 
	 * Generate audit logs based on result 
	 */	
	
	public static void audit(ID id, RecoContext ctxt,Result result) {
		final String MN = "audit";
		RAS.enter(id,CN,MN);
		IAuditLogger logger = ctxt.getAuditLogger();
		Level level = logger.getLevel();
		int levelInt = level.intValue();
		
		if (RAS.isL3()) RAS.l3(id,CN,MN,"Audit Tracing Level is "+level+"\nResult is " + result);
		
	    if (levelInt >= Level.ALL.intValue() && levelInt <= Level.FINE.intValue() )
	    {
		    String msg = "CWVAU0002I";
		    if (levelInt == Level.FINE.intValue())
		    	msg = "CWVAU0001I";
		    
		    long currentTime = System.currentTimeMillis();
			String latency = Long.toString(currentTime - ctxt.getStartTime());
		    String ts = Long.toString(currentTime);
	    	String code = null;
			// The completion-cause property is cut to its three-digit code. With no properties the
			// record carries "006", the error cause.
			if (result.getProperties()!=null)
				code=((String)result.getProperties().get("completion-cause")).substring(0, 3);
			else
				code= COMPLETION_RECOGNIZER_ERROR.substring(0, 3);
	    	
		    logger.logp(level,CN,MN,msg,
			    	new Object[] {
			    		ts, id.toAuditString(),code,
			    		latency,
			    		EMPTY_FIELD, EMPTY_FIELD, EMPTY_FIELD
			    });
	    }
	}	
}
