/*
 * Constants shared by the verifier descriptors. They cover default header values, integer codes
 * with their text forms, and lists in which a text form's position equals its integer code. For
 * example, SEC_LEVELS.indexOf("medium") returns 2, which is SEC_LEVEL_MED, and
 * VER_CCAUSES[VER_CCAUSE_BUFFER_EMPTY] is "005 buffer-empty". Descriptors inherit these names
 * through the MRCP superclass.
 */
package com.ibm.voice.server.verifier;

import com.ibm.voice.server.common.message.mrcp.MRCPConstants;

import java.util.ArrayList;

/**
* Static constants
*/

public abstract class MRCP
    implements MRCPConstants
{
    // common defaults
  public static final boolean 
    DEFAULT_ABORT_MODEL			= Boolean.FALSE;
    /**
     * Boolean.FALSE and Boolean.TRUE are unboxed into the primitive boolean fields, so these
     * defaults hold false and true.
     */
    public static final boolean 
	    DEFAULT_ADAPT_MODEL			= Boolean.FALSE;
    public static final int 
	    DEFAULT_NUM_MIN_VERIFICATION_PHRASES = 1;
    public static final int 
	    DEFAULT_NUM_MAX_VERIFICATION_PHRASES = 1;
    
  /**
   * Long.MAX_VALUE is the largest long, so any finite timeout supplied in a header is smaller than
   * this default.
   */
  public static final long 
    DEFAULT_FETCH_TIMEOUT			= Long.MAX_VALUE;
  public static final boolean 
    DEFAULT_ABORT_VERIFICATION		= Boolean.TRUE;
    public static final long 
	    DEFAULT_NO_INPUT_TIMEOUT		= Long.MAX_VALUE;
    public static final long 
	    DEFAULT_SPEECH_COMPLETE_TIMEOUT	= Long.MAX_VALUE;
    public static final boolean 
	    DEFAULT_SAVE_WAVEFORM			= false;
    public static final boolean 
	    DEFAULT_VER_BUFFER_UTTERANCE		= false;
    public static final boolean 
	    DEFAULT_START_INPUT_TIMERS		= false;
    
  /**
   * These codes must stay equal to the positions of their text values in VERIFICATION_MODES.
   */
  public static final int 
    VM_TRAIN				= 0;
    public static final int 
	    VM_VERIFY				= 1;
    public static final String 
	    VM_TRAIN_VAL				= "train";
    public static final String 
	    VM_VERIFY_VAL				= "verify";
    
  /**
   * The default mode is training (code 0).
   */
  public static final int 
    DEFAULT_VERIFICATION_MODE		= VM_TRAIN;
  /**
   * The static block fills the list in code order: "train" at 0 and "verify" at 1. indexOf
   * therefore maps a header value straight to its mode code and returns -1 for unknown text.
   */
  public static final ArrayList 
    VERIFICATION_MODES			= new ArrayList ();
    static {
	VERIFICATION_MODES.add (VM_TRAIN_VAL); //0
	VERIFICATION_MODES.add (VM_VERIFY_VAL); //1
    }
 
    
    /**
     * Codes run from 0 for the strictest level to 4 for the most lenient. They match the order of
     * SEC_LEVELS.
     */
    public static final int 
	    SEC_LEVEL_HIGH                          = 0;
    public static final int 
	    SEC_LEVEL_MEDHIGH                       = 1;
    public static final int 
	    SEC_LEVEL_MED                           = 2;
    public static final int 
	    SEC_LEVEL_MEDLOW                        = 3;
    public static final int 
	    SEC_LEVEL_LOW                           = 4;
    
  /**
   * The default is the most lenient level, code 4, whose text is "low".
   */
  public static final int 
    DEF_SEC_LEVEL				= SEC_LEVEL_LOW;
    public static final String 
	    SEC_LEVEL_HIGH_VAL			= "high";
    public static final String 
	    SEC_LEVEL_MEDHIGH_VAL			= "medium-high";
    public static final String 
	    SEC_LEVEL_MED_VAL			= "medium";
    public static final String 
	    SEC_LEVEL_MEDLOW_VAL			= "medium-low";
    public static final String 
	    SEC_LEVEL_LOW_VAL			= "low";
    /**
     * Insertion order in the static block defines the code mapping. Reordering the add calls would
     * change which code each text value maps to.
     */
    public static final ArrayList 
	    SEC_LEVELS				= new ArrayList ();
    
  static {
      SEC_LEVELS.add (SEC_LEVEL_HIGH_VAL); //0
      SEC_LEVELS.add (SEC_LEVEL_MEDHIGH_VAL); //1
      SEC_LEVELS.add (SEC_LEVEL_MED_VAL); //2
      SEC_LEVELS.add (SEC_LEVEL_MEDLOW_VAL); //3
      SEC_LEVELS.add (SEC_LEVEL_LOW_VAL); //4
  }
    
  /**
   * EndSessionDescriptor compares header values against TRUE and FALSE ignoring case, so "TRUE" is
   * accepted.
   */
  public static final String 
    TRUE					= "true";
    public static final String 
	    FALSE 				= "false";
    /**
     * FALSE is added first so that indexOf gives 0 for "false" and 1 for "true", matching the
     * numeric sense of each.
     */
    public static final ArrayList 
	    BOOL_VALS 				= new ArrayList ();
    static {
	BOOL_VALS.add (FALSE); //0
	BOOL_VALS.add (TRUE); //1
    }
    
    // verifier completion causes
    public static final int 
	    VER_CCAUSE_NORMAL                       = 0;
    /**
     * Each cause code indexes VER_CCAUSES. Code 10, VER_CCAUSE_VOICEPRINTIDNOTEXIST, selects "010
     * voiceprint-id-not-exist".
     */
    public static final int 
	    VER_CCAUSE_ERROR                        = 1;
    public static final int 
	    VER_CCAUSE_NOINPUT_TIMEOUT              = 2;
    public static final int 
	    VER_CCAUSE_TOOMUCHSPEECH_TIMEOUT        = 3;
    public static final int 
	    VER_CCAUSE_SPEECHTOOEARLY	               	= 4;
    public static final int 
	    VER_CCAUSE_BUFFER_EMPTY                 = 5;
    public static final int 
	    VER_CCAUSE_OUTOFSEQUENCE                = 6;
    public static final int 
	    VER_CCAUSE_REPOSITORYURIFAILUER         = 7;
    public static final int 
	    VER_CCAUSE_REPOSITORYURIMISSING         = 8;
    public static final int 
	    VER_CCAUSE_VOICEPRINTIDMISSING          = 9;
    public static final int 
	VER_CCAUSE_VOICEPRINTIDNOTEXIST         = 10;
    
  /**
   * Each string begins with its cause code padded to three digits, so the array length must stay
   * one more than the highest cause code.
   */
  public static final String[] 
    VER_CCAUSES	= new String[] {
	"000 success", 
				     "001 error",
				     "002 no-input-timeout",
				     "003 too-much-speech-timeout",
				     "004 speech-too-early",
				     "005 buffer-empty",
				     "006 out-of-sequence",
				     "007 repository-uri-failure",
				     "008 repository-uri-missing",
				     "009 voiceprint-id-missing",
				     "010 voiceprint-id-not-exist"
}; 

}
