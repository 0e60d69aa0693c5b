/*
 * Produces Synthesizer instances by creating them from a local EJB home found through JNDI. The
 * home is looked up once and kept in a static field shared by every factory instance. _init fills
 * that field under a class lock before calling the superclass's _init, and createInstance asks the
 * cached home for a new bean on each call. _destroy runs the superclass's teardown and then clears
 * the field, so a later _init repeats the lookup; createInstance therefore needs _init to have run
 * first.
 */
package com.ibm.voice.server.synth;

import com.ibm.voice.server.common.log.ILogger;
import com.ibm.voice.server.common.log.ITracer;
import com.ibm.voice.server.common.log.LogFactory;

import javax.naming.InitialContext;

public class SynthesizerFactoryJ2EE extends SynthesizerFactory
{
    public static final String COPYRIGHT = "Licensed Materials - Property of IBM\n\n" + "\"Restricted Materials of IBM\"\n\n" + "%PRODUCT%ID\n\n" + "(C) Copyright IBM Copr. 2003, 2007u  All rights reserved.\n" + "US Government Users Restricted Rights - "
            + "Use, duplication or\n" + "disclosure restricted by GSA ADP Schedule Contract with\n" + "IBM Corp.";
    private static final String CNAME = "SynthesizerFactoryJ2EE";
    private static final ITracer tracer = LogFactory.createTracer("IBM WVS", "IBM WVS Synth");
    private static final ILogger logger = LogFactory.createLogger("IBM WVS", "IBM WVS Synth", "Synth");
    /**
     * Shared by all factory instances; it is null before _init and again after _destroy.
     */
    private static SynthesizerEJBLocalHome home;

    private static final String EJB_REF_PREFIX = "java:comp/env/";
    private static final String EJB_REF_NAME = "ejb/SynthesizerEJB";

    protected Synthesizer createInstance() throws SynthesizerException
    {
        Synthesizer bean = null;
        if (tracer.isLevel2())
            tracer.entry(null, CNAME, "createInstance");
        try
        {
            // If home is null, this throws NullPointerException. The catch
            // below turns that into a SynthesizerException.
            bean = home.create();
        }
        catch (Exception e)
        {
            tracer.trace(null, 8L, CNAME, "createInstance", "Failed to create EJB: " + EJB_REF_NAME);
            logger.msg(null, 4L, CNAME, "createInstance", "CWVSB1001E", EJB_REF_NAME);
            throw new SynthesizerException(e);
        }
        if (tracer.isLevel2())
            tracer.exit(null, CNAME, "createInstance", bean);
        return bean;
    }

    /**
     * Builds the name java:comp/env/ejb/SynthesizerEJB, which resolves against the calling
     * component's environment naming context.
     */
    private final static SynthesizerEJBLocalHome getHome()
    {
        if (tracer.isLevel2())
            tracer.entry(null, CNAME, "getHome");
        SynthesizerEJBLocalHome home = null;
        try
        {
            InitialContext initCtx = new InitialContext();
            String lookup = EJB_REF_PREFIX + EJB_REF_NAME;
            home = (SynthesizerEJBLocalHome) initCtx.lookup(lookup);
        }
        catch (Exception e)
        {
            tracer.trace(null, 8L, CNAME, "getHome", "Unable to get EJB home: " + EJB_REF_NAME);
            // The failure is logged and rethrown with its cause so that _init fails.
            logger.msg(null, 4L, CNAME, "getHome", "CWVSB1000E", EJB_REF_NAME);
            throw new IllegalStateException("Unable to get EJB home: " + EJB_REF_NAME, e);
        }
        if (tracer.isLevel2())
            tracer.exit(null, CNAME, "getHome", home);
        return home;
    }

    @Override
    protected void _init() throws Exception
    {
        // The unlocked check skips the lock once the home is cached; the second check under the
        // class lock stops two threads that both saw null from each doing a lookup.
        if (home == null)
        {
            synchronized (SynthesizerFactoryJ2EE.class)
            {
                if (home == null)
                {
                    home = getHome();
                }
            }
        }
        super._init();
    }

    @Override
    protected void _destroy() throws Exception
    {
        // The finally block clears the cached home even when super._destroy throws, so the next
        // _init looks it up again.
        try
        {
            super._destroy();
        }
        finally
        {
            if (home != null)
            {
                synchronized (SynthesizerFactoryJ2EE.class)
                {
                    home = null;
                }
            }
        }
    }
}
