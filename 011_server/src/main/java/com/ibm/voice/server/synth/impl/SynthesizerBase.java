package com.ibm.voice.server.synth.impl;

import com.ibm.voice.server.common.ID;
import com.ibm.voice.server.common.log.ILogger;
import com.ibm.voice.server.common.log.ITracer;
import com.ibm.voice.server.common.log.LogFactory;
import com.ibm.voice.server.common.message.mrcp.MRCPConstants;
import com.ibm.voice.server.synth.ConfigurationException;
import com.ibm.voice.server.synth.SpeechData;
import com.ibm.voice.server.synth.Synthesizer;
import com.ibm.voice.server.synth.SynthesizerError;
import com.ibm.voice.server.synth.SynthesizerException;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The app-facing implementation of the synthesizer provided by the
 * synthesizer package.
 */
public abstract class SynthesizerBase implements Synthesizer, MRCPConstants{    
 
    /**
     * Initializes the synthesizer.
     */
    public static int init() throws ConfigurationException{
        // The enabled flag is read from config only here, so until init runs every operation fails
        // as not enabled. Returns the pool's init result, or 0 when synthesis is disabled.
        String MN = "init";
        Object id = null;
        tracer.entry(id,CN,MN);
        ttsEnabled = Config.ttsEnabled();
        int ps = 0;
        if(ttsEnabled){
           ResourcePool pool = ResourcePool.getPool();
           ps = pool.init();
        }
        // RAS is initialized whether or not synthesis is enabled.
        RAS.init();
        tracer.exit(id,CN,MN);
        return ps;
    }
    
    public static void destroy() throws Exception{
        String MN = "destroy";
        Object id = null;
        tracer.entry(id,CN,MN);
        // Relies on the flag set by init, so the pool is destroyed only when init initialized it.
        if(ttsEnabled){
            ResourcePool pool = ResourcePool.getPool();
            pool.destroy();
        }
        tracer.exit(id,CN,MN);
    }
    
    /**
     * Sets speech parameters for future speak requests (on which they were not
     * specified as parameters).
     * The properties set can be requested later using the getParams() operation.
     *
     * @param id the synthesizer ID
     * @param params a set of key-value pairs representing speech parameter settings.
     * @return the HTTP result code applicable to the operation.
     * @throws SynthesizerError if a parameter is null or the operation fails.
     */
    public int setParams(ID id, HashMap params, HashMap failed) throws SynthesizerError{
        String MN = "setParams";
        tracer.entry(id,CN,MN,params);
        // A null id, params or failed map is rejected before the enable check.
        nullCheck(id,params,failed);
        enableCheck();
        int rc = 200;
        ResourcePool pool = ResourcePool.getPool();
        String sid = id.getSession();
        TTSBean bean = null;
        try{
           // The session's resource is held only for this call and released in finally, also when
           // setParams throws.
           bean = pool.allocateResource(sid);
           rc = bean.setParams(id,params,failed);
        } catch(ResourceException re){
            // Always throws, so a resource failure never yields a result code.
            wrapResourceException(id,"SET-PARAMS",re);
        } catch(IllegalArgumentException ie){
            throw new SynthesizerError(SynthesizerError.OPERATION_FAILED,ie.getMessage());
        } finally {
            if(bean != null)
               pool.releaseResource(sid);
        }
        tracer.exit(id,CN,MN,rc);
        return rc;
    }

    /**
     * Retrieves a set of speech parameter values.
     * The params HashMap provided by the caller is populated with
     * parameter keys and values from the current speech session.
     *
     * @param id the synthesizer ID
     * @param params a set of key-value pairs representing speech parameter names to
     * be retrieved. If the hashmap is non-null but has no elements, then all
     * parameter values are retrieved. On return the synthesizer has populated the
     * parameter values - a parameter without a value is set to an empty string.
     * @return the HTTP result code applicable to the operation.
     * @throws SynthesizerError if the parameter HashMap is null.
     */
    public int getParams(ID id, HashMap params) throws SynthesizerError{
        String MN = "getParams";
        tracer.entry(id,CN,MN,params);
        nullCheck(id,params);
        enableCheck();
        String sid = id.getSession();
        SessionProperties sessionParms = SessionProperties.SDPget(sid);
        int rc = sessionParms.getAll(params);
        tracer.exit(id,CN,MN,rc);
        return rc;
    }

    /**
     * Converts text to a speech audio stream, which is sent to the recipient
     * of a voice call. The underlying resource that generates speech from text or
     * speech markup is not specified.
     *
     * @param id the synthesizer ID (session ID + request ID)
     * @param params a set of key-value pairs representing speech parameters
     * for this speak request.
     * @param data an array of SpeechData objects that represents the speech that
     * is to be synthesized. It must not be null.
     * @return the result of the speak request.
     * @throws SynthesizerError if a parameter provided is null, the synthesizer is not
     * enabled, or an internal error occurs in processing the request.
     */
    public boolean speak(ID id, HashMap params, SpeechData[] data) throws SynthesizerError{
        String MN = "speak";
        tracer.entry(id,CN,MN);
        nullCheck(id,params,data);
        enableCheck();
        boolean res = false;
        ResourcePool pool = ResourcePool.getPool();
        TTSBean bean = null;
        // Once the resource accepts the request, it stays held for the session after this method
        // returns. It is released here only when speak fails before acceptance.
        boolean accepted = false;
        String sid = id.getSession();
        try{
           bean = pool.allocateResource(sid);          
           res = bean.speak(id,params,data);               
           accepted = true;           
        } catch(ResourceException re){
           wrapResourceException(id,"SPEAK",re);
        } catch(IllegalArgumentException ie){
           throw new SynthesizerError(SynthesizerError.OPERATION_FAILED,ie.getMessage());
        } finally{
            if((!accepted) && (bean != null)){
               pool.releaseResource(sid);
            }            
        }
        tracer.exit(id,CN,MN,res);
        return res;
    }

    /**
     * Stops speech that is currently being rendered on the specified
     * session, and clears out any speech queued on the session.
     *
     * @param id the synthesizer ID (session ID + request ID)
     * @return the list of Ids for requests that were stopped.
     * @throws SynthesizerError if the ID is null, the synthesizer is not enabled
     * or the operation fails.
     */
    public ArrayList stop(ID id)throws SynthesizerError{
        String MN = "stop";
        tracer.entry(id,CN,MN,id);
        nullCheck(id);
        enableCheck();
        ResourcePool pool = ResourcePool.getPool();
        String sid = id.getSession();
        ArrayList terminatedIds = null;
        TTSBean bean = null;
        try{
           // When getResource returns null, nothing is stopped and an empty list is returned,
           // never null.
           bean = pool.getResource(sid);           
           if(bean != null){
               terminatedIds = bean.stop(id,null);
           }
        } catch(IllegalArgumentException ie){
            throw new SynthesizerError(SynthesizerError.OPERATION_FAILED,ie.getMessage());
        } finally{ 
            // Every non-null getResource result is paired with one releaseResource.
            if(bean != null)
                pool.releaseResource(sid);
        }
        if(terminatedIds == null)
            terminatedIds = new ArrayList();
        tracer.exit(id,CN,MN,terminatedIds);
        return terminatedIds;
    }
    
    /**
     * Stops speech that is currently being rendered on the specified
     * session, and clears out any speech queued on the session.
     *
     * @param id the synthesizer ID (session ID + request ID) of the interrupted request
     * @param activeRequests the list of active requests passed on to the resource
     * @return the list of Ids for requests terminated as a result of this interrupt
     * @throws SynthesizerError if the ID is null, the synthesizer is not enabled
     * or the operation fails.
     */
    public ArrayList stop(ID id, ArrayList activeRequests)throws SynthesizerError{
        String MN = "stop";
        // The argument array for the entry trace is built only when level-2 tracing is on.
        if(tracer.isLevel2())
           tracer.entry(id,CN,MN,new Object[]{id,activeRequests});
        nullCheck(id);
        enableCheck();
        ResourcePool pool = ResourcePool.getPool();
        String sid = id.getSession();
        ArrayList terminatedIds = null;
        TTSBean bean = null;
        try{
           bean = pool.getResource(sid);           
           if(bean != null){
               terminatedIds = bean.stop(id,activeRequests);
           }
        } catch(IllegalArgumentException ie){
            throw new SynthesizerError(SynthesizerError.OPERATION_FAILED,ie.getMessage());
        } finally{ 
            if(bean != null)
                pool.releaseResource(sid);
        }
        if(terminatedIds == null)
            terminatedIds = new ArrayList();
        tracer.exit(id,CN,MN,terminatedIds);
        return terminatedIds;
    }    

    /**
     * This is called when speech generation is stopped because a barge-in has
     * occurred.
     *
     * @param id the synthesizer ID (session ID + request ID) of the speak
     * request concerned.
     * @return the list of Ids for requests that were stopped.
     */
    public ArrayList bargeInOccurred(ID id)throws SynthesizerError{
        String MN = "bargeInOccurred";
        tracer.entry(id,CN,MN,id);
        nullCheck(id);
        enableCheck();        
        String sid = id.getSession();
        ResourcePool pool = ResourcePool.getPool();
        ArrayList terminatedReqIds = null;
        TTSBean bean = null;        
        try{
           bean = pool.getResource(sid);
           if(bean != null){
               terminatedReqIds = bean.bargeInOccurred(id);
           }
        } catch(IllegalArgumentException ie){
            throw new SynthesizerError(SynthesizerError.OPERATION_FAILED,ie.getMessage());
        }finally{
             if(bean != null)
                  pool.releaseResource(sid);           
        }                
        tracer.exit(id,CN,MN,terminatedReqIds);
        // Never returns null: no resource or no terminated requests gives an empty list.
        return (terminatedReqIds != null) ? terminatedReqIds : new ArrayList();
    }

    /**
     * Pausing speech is not supported.
     *
     * @param id the synthesizer ID (session ID + request ID)
     * @return never returns normally
     * @throws SynthesizerError always, with METHOD_NOT_ALLOWED (or if not enabled)
     */
    public long pause(ID id)throws SynthesizerError{
        String MN = "pause";        
        tracer.entry(id,CN,MN,id);
        // Always throws METHOD_NOT_ALLOWED once enabled, so the code after the throw is not
        // reached.
        enableCheck();        
        boolean notImplemented = true;
        if(notImplemented)
            throw new SynthesizerError(SynthesizerError.METHOD_NOT_ALLOWED);
        tracer.exit(id,CN,MN);        
        return id.getRequest();
    }    

    /**
     * Resuming speech is not supported.
     *
     * @param id the synthesizer ID (session ID + request ID)
     * @return never returns normally
     * @throws SynthesizerError always, with METHOD_NOT_ALLOWED (or if not enabled)
     */
    public long resume(ID id)throws SynthesizerError{
        String MN = "resume";
        tracer.entry(id,CN,MN,id);
        enableCheck();                
        boolean notImplemented = true;
        if(notImplemented)
           throw new SynthesizerError(SynthesizerError.METHOD_NOT_ALLOWED);
        tracer.exit(id,CN,MN);        
        return id.getRequest();
    }
    
    /**
     * <code>setup</code> stores the configured default session properties for the
     * session identified by the given ID.
     * @throws SynthesizerException if the synthesizer is not enabled or the session
     * properties cannot be stored.
     */    
    public void setup(ID id)throws SynthesizerException{
        String MN = "setup";
        tracer.entry(id,CN,MN);
        enableCheck(id);
        SessionProperties defaultProperties = null;
        try {
            String sid = id.getSession();

            // store the configured default properties for this session
            Config cfg = Config.getConfig();
            defaultProperties = cfg.getConfigAsProperties();
      
            // getParams later reads these through SDPget. A session without setup gets
            // OPERATION_FAILED there.
            SessionProperties.SDPput(id.getSession(),defaultProperties);
        } catch(SynthesizerError err) {
            tracer.exception(id,CN,MN,err);
            throw new SynthesizerException(err.getMessage());
        }
        tracer.exit(id,CN,MN);
    }

    /**
     * <code>tearDown</code> is invoked when synthesis operations for the specified session id are
     * stopped. The resource allocated to the session, if any, is torn down.
     *
     * @exception SynthesizerException if the synthesizer is not enabled or tearing down fails.
     */
    public void tearDown(ID id)throws SynthesizerException{
        String MN = "tearDown";
        tracer.entry(id,CN,MN);
        enableCheck(id);
        String sid = id.getSession();
        ResourcePool pool = ResourcePool.getPool();
        TTSBean bean = null;
        try{
             // A session that holds no resource is torn down without error.
             bean = pool.getResource(sid);
             if(bean != null)
                bean.tearDown(id);
        } catch(SynthesizerException se){
            tracer.exception(id,CN,MN,se);
            // Logged and rethrown unchanged, whereas an IllegalArgumentException is wrapped
            // instead.
            logger.msg(id,4L,CN,MN,"CWVSB0027E",se.getMessage());
            throw se;
        } catch(IllegalArgumentException ie){
            throw new SynthesizerException(ie);
        } finally{ 
            if(bean != null){
                pool.releaseResource(sid);
            }
        }                       
        tracer.exit(id,CN,MN);
    }

    
    /**
     * Always throws, so code after a call to this is never reached on a resource failure.
     */
    private void wrapResourceException(ID id,String MN, ResourceException re)throws SynthesizerError{
        tracer.exception(id,CN,MN,re);
        String emsg = re.getMessage();
        Object[] args = {MN, emsg};
        logger.msg(id,4L,CN,MN,"CWVSB0004E", args);
        throw new SynthesizerError(SynthesizerError.OPERATION_FAILED,emsg);
    }  
    
    /**
     * Arguments are checked left to right, and every failure gives the same message.
     */
    private final void nullCheck(Object arg1)throws SynthesizerError{
        if(arg1 == null)
            throw new SynthesizerError(SynthesizerError.OPERATION_FAILED,"Synthesizer received a null parameter");
    }
    
    private final void nullCheck(Object arg1, Object arg2)throws SynthesizerError{
        nullCheck(arg1);
        if(arg2 == null)
            throw new SynthesizerError(SynthesizerError.OPERATION_FAILED,"Synthesizer received a null parameter");
    }    
    
    private final void nullCheck(Object arg1, Object arg2, Object arg3)throws SynthesizerError{
        nullCheck(arg1,arg2);
        if(arg3 == null)
            throw new SynthesizerError(SynthesizerError.OPERATION_FAILED,"Synthesizer received a null parameter");
    }    
    
    private final void nullCheck(Object arg1, Object arg2, Object arg3, Object arg4)throws SynthesizerError{
        nullCheck(arg1,arg2,arg3);
        if(arg4 == null)
            throw new SynthesizerError(SynthesizerError.OPERATION_FAILED,"Synthesizer received a null parameter");
    }      
    
    /**
     * The flag is static and set only in init, so this check applies to every instance alike.
     */
    private final void enableCheck()throws SynthesizerError{
        if(!ttsEnabled){
            String emsg = "Synthesizer not enabled";
            throw new SynthesizerError(SynthesizerError.OPERATION_FAILED,"Synthesizer not enabled");
        }
    }
    
    private final void enableCheck(ID id)throws SynthesizerException{
        if(!ttsEnabled){
            String emsg = "Synthesizer not enabled"+" - sid: "+id.getSession();
            throw new SynthesizerException(emsg);
        }
    }
        
    private static boolean ttsEnabled = false;
    private static final String CN = "SynthesizerBase";
    private static final ITracer tracer = LogFactory.createTracer("IBM WVS","IBM WVS Synth");
    private static final ILogger logger = LogFactory.createLogger("IBM WVS","IBM WVS Synth","Synth");
}
