/*
 * Writes formatted trace lines to standard output and exception reports to standard error,
 * filtered by a hex bit mask read from the trace.level system property. The mask and the three
 * level flags are set only in the constructor, so output depends on the property value at
 * construction time. Each public method checks a bit of that mask or a level flag. It then builds
 * a header line through formatTraceMessage and prints any extra values on the following lines,
 * indented by 32 spaces. The one date formatter is shared by all callers and is locked while it
 * formats.
 */
package com.ibm.voice.server.common.log;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SimpleTracer implements ITracer {
    /**
     * Width of the thread-name column; it must not exceed the length of SPACE_STR, which supplies
     * its padding.
     */
    private final int T_FIELD_MAX      =  8;
    /**
     * Width of the component column; it exceeds SPACE_STR's ten spaces, so formatTraceMessage pads
     * from two copies joined together.
     */
    private final int C_FIELD_MAX      = 12; 
    private final String SPACE_STR     = "          ";
    private final String ENTRY_STR     = "ENTRY";
    private final String EXIT_STR      = "EXIT";
    /**
     * Stripped from the start of the component name in the constructor, so "IBM WVS Server" is
     * shown as "Server".
     */
    private final String COMP_PREFIX   = "IBM WVS ";
    private boolean isLevel_1 = false;
    private boolean isLevel_2 = false;
    private boolean isLevel_3 = false;
    /**
     * Enabled trace bits after the constructor has widened the parsed property value with the
     * masks below; stays 0 when the property is absent or cannot be parsed.
     */
    private long    type      = 0x0L;
    /**
     * Bit groups per level; each contains its own level bit (0x800, 0x1000, 0x2000), and
     * getTraceChar uses them to pick the header character.
     */
    private final long LEVEL1_MASK     = 0xc68L;
    private final long LEVEL2_MASK     = 0x1387L;
    private final long LEVEL3_MASK     = 0x2010L;
    private final char ENTRY_CHAR      = '>';
    private final char EXIT_CHAR       = '<';
    private final char LEVEL1_CHAR     = 'e';
    /**
     * Same character as ENTRY_CHAR, so level-2 trace lines and entry lines share a marker.
     */
    private final char LEVEL2_CHAR     = '>';
    private final char LEVEL3_CHAR     = 'd';
    private String component;
    private PrintStream out = System.out;
    private PrintStream err = System.err;
    private SimpleDateFormat sdf;
    
    /**
     * Throws LogException when either argument is null; group is not used beyond that check.
     */
    SimpleTracer(String group, String component) throws LogException {
        if ((group == null) || (component == null)) {
            throw new LogException("parameter missing in SimpleTracer constructor");
        }
        if (component.startsWith(COMP_PREFIX)) {
            component = component.substring(COMP_PREFIX.length(), component.length());
        }
        this.component = component;
        sdf = new SimpleDateFormat("yy/MM/dd HH:mm:ss:SSS z");
        // trace.level is a hex bit mask; each higher level also enables the lower ones
        String _level = System.getProperty("trace.level");
        if (_level != null) {
            try {
                type = Long.parseLong(_level,16);
                // The checks run from the highest level down so that each one sets the next lower
                // level bit and cascades. For example, "1000" parses to 0x1000, becomes
                // 0x1000|0x1387|0x800 = 0x1B87, and the 0x800 check then adds 0xc68 for 0x1FEF,
                // with level flags 1 and 2 on and 3 off. Reordering the checks would break the
                // cascade.
                if ((type & 0x2000L) != 0) {
                    isLevel_3 = true;
                    isLevel_2 = true;
                    isLevel_1 = true;
                    type |= LEVEL3_MASK | 0x1000L;
                }
                if ((type & 0x1000L) != 0) {
                    isLevel_2 = true;
                    isLevel_1 = true;
                    type |= LEVEL2_MASK | 0x800L;
                }
                if ((type & 0x800L) != 0) {
                    isLevel_1 = true;
                    type |= LEVEL1_MASK;
                }
            } catch (NumberFormatException nfe) {   
                out.println("Number Format exception. Can't convert " + _level + " to hex.");
            }
        }        
    }

    /**
     * Entry and exit methods print only when bit 0x1000 is set, which the constructor ensures for
     * level 2 or 3; the header carries '>' or '<' and ENTRY or EXIT.
     */
    public void entry(Object id, String className, String method) {
        if ((type & 0x1000L) != 0) {
        	out.println(formatTraceMessage(id,ENTRY_CHAR,className,method,ENTRY_STR,null));
        }
    }

    public void entry(Object id, String className, String method, Object parm) {
        if ((type & 0x1000L) != 0) {
        	out.println(formatTraceMessage(id,ENTRY_CHAR,className,method,ENTRY_STR,null));
            if (parm != null) {
            	out.println("                                " + parm);
            }
        }
    }
    
    public void entry(Object id, String className, String method, Object parm1, Object parm2) {
        if ((type & 0x1000L) != 0) {
        	out.println(formatTraceMessage(id,ENTRY_CHAR,className,method,ENTRY_STR,null));
            if (parm1 != null) {
            	out.println("                                " + parm1);
            }
            if (parm2 != null) {
            	out.println("                                " + parm2);
            }
        }
    }
    
    /**
     * Each array element, null included, gets its own indented line; a null array prints only the
     * header.
     */
    public void entry(Object id, String className, String method, Object[] parms) {
        if ((type & 0x1000L) != 0) {
        	out.println(formatTraceMessage(id,ENTRY_CHAR,className,method,ENTRY_STR,null));
        	if (parms != null) {
        		for (int i = 0; i < parms.length; i++) {
        			out.println("                                " + parms[i]);
        		}
        	}
        }
    }
    
    public void exit(Object id, String className, String method) {
        if ((type & 0x1000L) != 0) {
    	    out.println(formatTraceMessage(id,EXIT_CHAR,className,method,EXIT_STR,null));
        }
    }

    public void exit(Object id, String className, String method, byte retValue) {
        if ((type & 0x1000L) != 0) {
        	out.println(formatTraceMessage(id,EXIT_CHAR,className,method,EXIT_STR,null));
        	// Boxed only for printing; the text is the same as concatenating the primitive.
        	out.println("                                " + new Byte(retValue));
        }
    }
    
    public void exit(Object id, String className, String method, short retValue) {
        if ((type & 0x1000L) != 0) {
        	out.println(formatTraceMessage(id,EXIT_CHAR,className,method,EXIT_STR,null));
        	out.println("                                " + new Short(retValue));
        }
    }
    
    public void exit(Object id, String className, String method, int retValue) {
        if ((type & 0x1000L) != 0) {
        	out.println(formatTraceMessage(id,EXIT_CHAR,className,method,EXIT_STR,null));
        	out.println("                                " + retValue);
        }
    }
    
    public void exit(Object id, String className, String method, long retValue) {
        if ((type & 0x1000L) != 0) {
        	out.println(formatTraceMessage(id,EXIT_CHAR,className,method,EXIT_STR,null));
        	out.println("                                " + retValue);
        }
    }
    
    public void exit(Object id, String className, String method, float retValue) {
        if ((type & 0x1000L) != 0) {
        	out.println(formatTraceMessage(id,EXIT_CHAR,className,method,EXIT_STR,null));
        	out.println("                                " + retValue);
        }
    }
    
    public void exit(Object id, String className, String method, double retValue) {
        if ((type & 0x1000L) != 0) {
        	out.println(formatTraceMessage(id,EXIT_CHAR,className,method,EXIT_STR,null));
        	out.println("                                " + retValue);
        }
    }
    
    public void exit(Object id, String className, String method, char retValue) {
        if ((type & 0x1000L) != 0) {
        	out.println(formatTraceMessage(id,EXIT_CHAR,className,method,EXIT_STR,null));
        	out.println("                                " + retValue);
        }
    }
    
    public void exit(Object id, String className, String method, boolean retValue) {
        if ((type & 0x1000L) != 0) {
        	out.println(formatTraceMessage(id,EXIT_CHAR,className,method,EXIT_STR,null));
        	out.println("                                " + retValue);
        }
    }
    
    /**
     * Unlike the primitive overloads, a null return value prints only the header line.
     */
    public void exit(Object id, String className, String method, Object retValue) {
        if ((type & 0x1000L) != 0) {
        	out.println(formatTraceMessage(id,EXIT_CHAR,className,method,EXIT_STR,null));
        	if (retValue != null) {
        		out.println("                                " + retValue);
        	}
        }
    }

    /**
     * The type argument shadows the field: isLoggable checks it, and getTraceChar maps it to the
     * header character.
     */
    public void trace(Object id, long type, String className, String method, String msg) {
        if (isLoggable(type)) {
        	out.println(formatTraceMessage(id,getTraceChar(type),className,method,msg,null));
        }
    }

    public void trace(Object id, long type, String className, String method, String msg, Object parm) {
        if (isLoggable(type)) {
        	out.println(formatTraceMessage(id,getTraceChar(type),className,method,msg,null));
            if (parm != null) {
            	out.println("                                " + parm);
            }
        }
    }
    
    public void trace(Object id, long type, String className, String method, String msg, Object parm1, Object parm2) {
        if (isLoggable(type)) {
        	out.println(formatTraceMessage(id,getTraceChar(type),className,method,msg,null));
            if (parm1 != null) {
            	out.println("                                " + parm1);
            }
            if (parm2 != null) {
            	out.println("                                " + parm2);
            }
        }
    }

    public void trace(Object id, long type, String className, String method, String msg, Object[] parms) {
        if (isLoggable(type)) {
        	out.println(formatTraceMessage(id,getTraceChar(type),className,method,msg,null));
        	if (parms != null) {
        		for (int i = 0; i < parms.length; i++) {
        			out.println("                                " + parms[i]);
        		}
        	}
        }
    }

    /**
     * Gated on bit 0x800, which any level sets; writes to standard error with 'e' and the
     * exception message, then the stack trace.
     */
    public void exception(Object id, String className, String method, Exception e) {
        if ((type & 0x800L) != 0) {
            if (e == null) {
            	err.println(formatTraceMessage(id,LEVEL1_CHAR,className,method,"exception called but exception is null",null));
            } else {
            	err.println(formatTraceMessage(id,LEVEL1_CHAR,className,method,e.getMessage(),null));
            	e.printStackTrace(err);
            }
        }
    }

    /**
     * The three single level bits are answered from the level flags. Any other value, including
     * combinations, is enabled if it shares a bit with the widened mask, so with trace.level "800"
     * the mask is 0xc68 and isLoggable(0x40) is true.
     */
    public final boolean isLoggable(long type) {
        if (type == 0x800L) {
            return isLevel1();
        }
        if (type == 0x1000L) {
            return isLevel2();
        }
        if (type == 0x2000L) {
        	return isLevel3();
        }
        return ((this.type & type) != 0);
    }

    public final boolean isLevel1() {
        return isLevel_1;
    }

    public final boolean isLevel2() {
        return isLevel_2;
    }
    
    public final boolean isLevel3() {
        return isLevel_3;
    }

    /**
     * Builds "[date] thread component char id className method msg", with the thread name fixed at
     * 8 characters and the component at 12 by padding or truncation; for thread "main", four
     * spaces follow. The id and its trailing space are left out when id is null.
     */
    private String formatTraceMessage(Object id, char ttype, String className, String method, String _msg, Object[] parms) {
    	String msg = "[";
    	String _str = null;
    	int    _len = 0;

    	// SimpleDateFormat keeps mutable state, and this single instance is shared by every thread
    	// that uses this tracer.
    	synchronized (sdf) {
    		msg += sdf.format(new Date());
    	}
    	msg += "] ";
    	_str = Thread.currentThread().getName();
    	if (_str != null) {
    		_len = _str.length();
    		if (_len < T_FIELD_MAX) {
    			msg += _str;
    			msg += SPACE_STR.substring(0,(T_FIELD_MAX - _len));
    		} else {
    			// Longer names are cut to their first 8 characters, which keeps the columns
    			// aligned.
    			msg += _str.substring(0,T_FIELD_MAX);
    		}
    	}
    	msg += " ";
    	_str = component;
    	if (_str != null) {
    		_len = _str.length();
    		if (_len < C_FIELD_MAX) {
    			msg += _str;
    			msg += (SPACE_STR + SPACE_STR).substring(0,(C_FIELD_MAX - _len));
    		} else {
    			msg += _str.substring(0,C_FIELD_MAX);
    		}
    	}
    	msg += " ";
    	msg += String.valueOf(ttype);
    	msg += " ";
    	if (id != null) {
    		msg += id.toString();
    		msg += " ";
    	}
    	msg += className;
    	msg += " ";
    	msg += method;
    	msg += " ";
    	msg += _msg;
    	if (parms != null) {
    		for (int i = 0; i < parms.length; i++) {
    			msg += " ";
    			msg += parms[i];
    		}
    	}
    	return msg;
    }
    
    /**
     * Level 1 is checked first, so a type sharing bits with both masks, such as 0x1040, gets 'e';
     * a type matching neither mask, including 0, falls through to 'd'.
     */
    private char getTraceChar(long type) {
    	if ((type & LEVEL1_MASK) != 0) {
    		return LEVEL1_CHAR;
    	}
    	if ((type & LEVEL2_MASK) != 0) {
    		return LEVEL2_CHAR;
    	}
    	return LEVEL3_CHAR;
    }
}
