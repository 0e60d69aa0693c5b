/*
 * Evaluates a semantic interpretation script with Rhino and turns its result into child nodes of
 * the interpretation tree. process finds the Eresult root for the session and model, runs the
 * script in a new object made from the shared sealed GLOBALS, converts the value to plain Java
 * objects with ecmaToJava, then emits text and Eelement nodes with generateXML. init must have set
 * GLOBALS before process runs. Script, property and call errors and excessive nesting are logged
 * and rethrown as EcmaScriptException.
 */
package com.ibm.voice.server.ip;

import com.ibm.voice.server.common.ID;
import com.ibm.voice.server.common.log.ILogger;
import com.ibm.voice.server.common.log.ITracer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeBoolean;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.NativeString;
import org.mozilla.javascript.NotAFunctionException;
import org.mozilla.javascript.PropertyException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

final class Einstance extends Node {
    private String name=null;
    private ID sid=null;
    private String siScript;
    private int iModel;
    /**
     * Shared by every instance; set by init, cleared by destroy, and sealed so scripts cannot
     * alter the standard objects.
     */
    private static ScriptableObject GLOBALS;
    /**
     * Current nesting depth inside ecmaToJava, compared with MAX_SEMANTIC_RESULT_DEPTH.
     */
    private int stackFmCnt;

    Einstance(String script) {
        super((short) 2, (short) 64);
        this.siScript=script;
    }

    Node process() throws IllegalArgumentException {
    	Node parent= null;
    	Scriptable scope= null;
        String methodName= "process"; //$NON-NLS-1$

        //init the processing engine
        Context cx;
		try {
			cx = Context.enter();
		
	        cx.setOptimizationLevel(-1); //interpreted mode
	        Context.setCachingEnabled(false); //no caching of compiled scripts
	        //link this instance to our parent eresult obj (i.e. root of tree)
	        parent = this.p;
	        // Climbs parent links to the node of type 7, the Eresult root, which holds the session
	        // ID and the interpretation model.
	        while(parent.type != 7) {
	            parent = parent.p;
	        }
	        sid = ((Eresult)parent).sid;
	        // The model string arrives quoted, so only nlsml in double quotes selects
	        // IMODEL_NLSML; anything else makes string results quoted later.
	        iModel= ((Eresult)parent).iModel.equals("\"nlsml\"") ? 0 : 1; //$NON-NLS-1$
	        //child scope of the sealed global tables
	        scope= cx.newObject(GLOBALS);
		
	        Object siResult= evalAsObject(cx, scope, siScript);
	        // Reset before conversion because an exception in an earlier call can leave the
	        // counter raised.
	        stackFmCnt=0;
	        Object jSIresult=ecmaToJava(cx, scope, siResult);
	
	        tracer.trace(sid, 16L, CLASS_NAME, methodName, "ECMA-Java xlate result:", jSIresult); //$NON-NLS-1$	            
	        // Nodes go under this instance; a top-level array also adds siblings under this node's
	        // parent.
	        generateXML(this, jSIresult);
		}
		catch(PropertyException pe) {
            logger.exception(sid, 4L, CLASS_NAME, methodName, pe);
		    throw new EcmaScriptException(pe.getMessage(), pe);
		}
		catch(NotAFunctionException nfe) {
            logger.exception(sid, 4L, CLASS_NAME, methodName, nfe);
		    throw new EcmaScriptException(nfe.getMessage(), nfe);
		}
		catch(JavaScriptException jse) {
            logger.exception(sid, 4L, CLASS_NAME, methodName, jse);
		    throw new EcmaScriptException(jse.getMessage(), jse);
		}
		catch(StackOverflowError sofe) {
			// Catches both a real stack overflow and the one ecmaToJava raises past the depth
			// limit, logging the script and reporting a fixed message.
			final String MSG= "Circular reference or recursion in:{0} at "+sofe.getMessage();//$NON-NLS-1$
            logger.textMessage(sid, 4L, CLASS_NAME, methodName, MSG, siScript);
           throw new EcmaScriptException("Circular reference or recursion in semantic result", sofe);
		}
        finally {
            //exit the processor
            Context.exit();   
        }
        return this;
    }

    Attr[] getAttributes() {
        return new Attr[] {
                    new Attr(Attr.NAME, name)
                };
    }

    /**
     * Evaluates the whole script under the source name <cmd> and wraps any failure, including
     * Rhino runtime errors, in EcmaScriptException after logging.
     */
    private Object evalAsObject(Context cx, Scriptable scope, String script) throws EcmaScriptException {
        Object result=null;
        final String methodName= "evalAsObject"; //$NON-NLS-1$
        try {
            result = cx.evaluateString(scope, script, "<cmd>", 1, null);  //$NON-NLS-1$
        } catch (JavaScriptException jse) {
            logger.exception(sid, 4L, CLASS_NAME, methodName, jse);
            throw new EcmaScriptException(jse.getMessage(), jse);
        } catch (Exception e) {
            logger.exception(sid, 4L, CLASS_NAME, methodName, e);
        		throw new EcmaScriptException(e.getMessage(), e);        
        }
        return result;
    }
    
    private static final int IMODEL_NLSML = 0;
    private static final int IMODEL_MODEL_SI_QUOTED = 1;
    
    private Object ecmaToJava(Context cx, Scriptable scope, Object jsValue) {
    	final String methodName="ecmaToJava"; //$NON-NLS-1$

    	// guard against circular references in the semantic result
    	stackFmCnt++;
    	// Each call raises the depth and each return path lowers it again, so the counter equals
    	// the current nesting; a value nested at level 21 throws, which process reports as
    	// circular.
    	if (stackFmCnt > MAX_SEMANTIC_RESULT_DEPTH)
    		throw new StackOverflowError("Potential circular reference in semantic results:" + jsValue.toString()); //$NON-NLS-1$

    	//basic types
        if(jsValue == Context.getUndefinedValue() || jsValue==null || jsValue == ScriptableObject.NOT_FOUND) {
			stackFmCnt--;
        	return null;
        }
        Class c=jsValue.getClass(); 
        //Java String, Boolean, Integer, Float or Long values are returned as is
        if (c==String.class || c==Boolean.class || c==Long.class || c==Float.class || c==Integer.class) {
			stackFmCnt--;
        	return jsValue;
        }
        // String and boolean wrapper objects become Java strings.
        if (c==NativeString.class || c==NativeBoolean.class) {
			stackFmCnt--;
        	return Context.toString(jsValue); //native wrappers are converted to String
        }
        // Whole-valued doubles become Integer when in int range, else Long: 3.0 gives 3 and 5.0E9
        // gives Long 5000000000, while 2.5 and NaN stay Double because they differ from their long
        // value.
        if(c==Double.class) {
        	final Double dObj= (Double)jsValue;
            long l_value =dObj.longValue();
            final double d_value = dObj.doubleValue();
            stackFmCnt--;
            //if it is a valid int we will interpret all numbers as int or long
            if (d_value == l_value) {
                if (l_value <= Integer.MAX_VALUE && l_value >= Integer.MIN_VALUE) {
                    return new Integer((int) l_value);
                } else {
                    return new Long(l_value);
                }
            } 
            return dObj;
        }

        //recurse for collections 
        Object[] elements;
        // Objects become a HashMap from property id to converted value, so property order is not
        // kept in the output.
        if(c == NativeObject.class) {
            Scriptable cElement= (Scriptable)jsValue; 
            final Map map= new HashMap();
            final Object[] props= cElement.getIds();
            for(int i=0; props!=null && i<props.length; i++) {
                final String key= props[i].toString();
                final Object obj= getJavaValue(cx, scope, key, cElement);
                map.put(key, obj);
            }
            stackFmCnt--;
            return map;
        } else if(c == NativeArray.class) {
            // Elements are converted in place in the array Rhino returns, which is passed on as
            // Object[].
            elements= cx.getElements((Scriptable)jsValue);
            for(int i=0; i<elements.length; i++) {
                elements[i]= ecmaToJava(cx, scope, elements[i]);
            }
            stackFmCnt--;
            return elements;
        } else if(c == NativeJavaObject.class) {
        	stackFmCnt--;
        	return ((NativeJavaObject)jsValue).unwrap();
    	} else {
            //unknown or non basic type: use its String form
   			stackFmCnt--;
            return jsValue.toString();
        }        	
    }
    
    private Object getJavaValue(Context cx, Scriptable scope, String prop, Scriptable cElement) {
        Object value= cElement.get(prop, scope);
        return ecmaToJava(cx, scope, value);
    }
    
    /**
     * Adds nodes for a converted value under parent and returns parent; the recursion follows the
     * value's structure.
     */
    private Node generateXML(Node parent, Object jSIresult) {
    	final String methodName = "generateXML";		 //$NON-NLS-1$
    	if (jSIresult instanceof String) {
    		// Under NLSML a string is written bare; in the other model it gets surrounding double
    		// quotes, so abc becomes "abc".
    		if  (iModel== IMODEL_NLSML) {
    			parent.addChild(new TcharData(jSIresult.toString()));
    		}
    		else {
    			parent.addChild(new TcharData("\"" + jSIresult.toString() + "\""));  //$NON-NLS-1$ //$NON-NLS-2$
    		}
    	}
    	else if (jSIresult instanceof Number) {
    		parent.addChild(new TcharData(jSIresult.toString()));  			
    	}
    	else if (jSIresult instanceof Boolean) {
    		parent.addChild(new TcharData(jSIresult.toString()));
    	}
    	else if (jSIresult instanceof Map) { //jSI NativeObject or newObject result   		
    		// Each non-null property becomes an Eelement named by its key holding the property's
    		// value; under NLSML {city:"X"} gives a city element with text X.
    		Map map = (Map)jSIresult;    
    		Set keys = map.keySet();
    		Iterator i = keys.iterator();
    		String key = null;
    		Eelement e = null;  // an containing elemente for this map
    		Object value = null;
    		while(i.hasNext()) {
    			key = (String)i.next();
    			value = map.get(key);
    			if (value != null) { //prevent <data name="" />
    				e = new Eelement(key);
    				parent.addChild(e);
	    			generateXML(e, value);
    			}
    		}
    	}
    	else if (jSIresult instanceof Object[]) { //js array
    		// The first non-null item fills parent itself; each later non-null item gets a new
    		// element with parent's name added to parent's parent, so items appear as repeated
    		// siblings: {a:[1,2]} gives a holding 1 and a second a holding 2. Empty or all-null
    		// arrays add nothing.
    		Object[] array = (Object[])jSIresult;
    		String elementName =parent.getElementName();
    		//Generate the ECMA array as siblings rather than cousins
    		if (array.length>0) {
    			int first = 0;
    			while (first < array.length && array[first] == null) {
    				first++;
    			}
    			if (first < array.length) {
    				generateXML(parent,  array[first]);
    			}
				for (int i = first + 1; i < array.length; i++) {
					if (array[i] == null) {
						continue;
					}
    				Eelement e = new Eelement(elementName);
	    			parent.p.addChild(e);
    				generateXML(e, array[i]);
	        	}
    		}
    	} else { //jSI result is an undefined return type or has no return
    		// Only a top-level undefined or null result reaches here as null, since nested nulls
    		// are skipped above; it is logged and rejected.
    		if (jSIresult==null) {
    			final String MSG= "SI script return type is UNDEFINED:{0}";//$NON-NLS-1$
                logger.textMessage(sid, 4L, CLASS_NAME, methodName, "SI script return type is UNDEFINED:{0}", siScript); //$NON-NLS-1$
                throw new EcmaScriptException(MSG);
    		}
    		// Any other value, such as an unwrapped Java object, is written in its string form and
    		// logged.
    		parent.addChild(new TcharData(jSIresult.toString()));
    		logger.textMessage(sid, 2L, CLASS_NAME, methodName, "Unknown SI script return type: {0}", siScript); //$NON-NLS-1$
            
    	}

    	return parent;
    }

    /**
     * Must run before process: creates the standard ECMAScript objects once and seals them for
     * sharing by every evaluation.
     */
    static void init() {
        Context cx= Context.enter();
        GLOBALS= cx.initStandardObjects(null,false);
        GLOBALS.sealObject(); //sealed against mutation
        Context.exit();        
    }
    
    /**
     * Drops the shared globals; init must run again before further processing.
     */
    static void destroy() {
        GLOBALS= null;
    }
    
    private static final ITracer tracer= NLSMLGenerator.tracer;
    private static final ILogger logger= NLSMLGenerator.logger;
    private static final String CLASS_NAME="Einstance.class";	 //$NON-NLS-1$
	/**
	 * Nesting depth allowed for a converted semantic result before it is treated as circular.
	 */
	private static final int MAX_SEMANTIC_RESULT_DEPTH= 20;
	static final long serialVersionUID = 51L;
}
