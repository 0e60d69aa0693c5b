package com.ibm.voice.server.common.comm;

import com.ibm.voice.server.common.Work;
import com.ibm.voice.server.common.WorkException;
import com.ibm.voice.server.common.WorkManagerFactory;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;

/** 
 * Listener in reading for data coming from the control channels registered on its selector.
 * A single thread runs the select loop and hands every selected channel to its
 * ControlChannel ("selected" method), until the listener is destroyed.
 */
 
public final class ControlChannelListener implements Work 
{
    /*-------------------------------------------------------------------------
     *  Private fields
     *-------------------------------------------------------------------------*/
    /**  The selector instance used to synchronously wait the available channels are ready */
    Selector selector;
    
    /*-------------------------------------------------------------------------
     *  Private constants
     *-------------------------------------------------------------------------*/
    private static final int SELECTOR_TIMEOUT =  50;
    /**
     * Class name passed to every trace call from this listener.
     */
    private static final String CN  = "ControlChannelListener";
    
    /*-------------------------------------------------------------------------
     *  Constructors
     *-------------------------------------------------------------------------*/
     /** This constructor creates the selector and schedules the selector thread
    */
    public ControlChannelListener() throws java.io.IOException, WorkException
    {
        // The running field initializer executes before this constructor body, so the flag is
        // already true when the work is scheduled.
        selector = Selector.open();
        // The select loop starts immediately on a work manager thread.
        WorkManagerFactory.getInstance().scheduleWork(this); // go
    }
    /*-------------------------------------------------------------------------
     *  METHODS
     *-------------------------------------------------------------------------*/
    /**
     *  Asynchronous means to stop the Selector. The flag is checked by the
     *  selector thread, which then closes the selector and exits.
     */
    public void destroy() 
    {
        // The selector thread sees the change at its next loop check. That thread, not this
        // method, closes the selector.
        running = false;
    }

    public void run()
    {
        final String MN = "run";
        int           selected = 0;
        Object ID = null;

        RAS.enter(ID, CN, MN);

        String threadName = Thread.currentThread().getName();
        try {
            // Renamed with the hash code so several listeners can be told apart. The original name
            // is restored in the finally block.
            Thread.currentThread().setName("ControlChannel@"+Integer.toHexString(hashCode()));

            // Main thread loop. The thread runs until destroyed, waiting for the selecting operation
            // to finish with the selected key set being populated.
            while(running) 
            {
                // The 50 ms limit bounds how long a stop request or a channel registration waits
                // on select.
                selected = selector.select(SELECTOR_TIMEOUT);
                if (selected > 0) 
                {
                    for (Iterator i = selector.selectedKeys().iterator(); i.hasNext();) 
                    {
                        SelectionKey chKey = (SelectionKey) i.next();
                        ControlChannel cchannel = (ControlChannel)chKey.attachment();
                        
                        // "selected" expected to always read the input buffer and process the incoming
                        // messages to the requester

                        cchannel.selected();
                        // Keys stay in the selected set until removed, so each one is removed
                        // after it is handled.
                        i.remove();         // Removed from the selector key set
                    }
                } 
                else 
                {
                    // Short pause when nothing was selected.
                    Thread.sleep(20);
                }
            }
        } 
        catch(Exception ex) 
        {
            // Any exception, including one from selected(), ends the loop for all channels on this
            // listener.
            RAS.error(ID, CN, MN, "CWVCC0002E", "Severe error, leaving thread: {0}", ex, ex);
            RAS.log.exception(ID, 4L, CN, MN, ex);
        } 
        finally 
        {
            RAS.l1(ID, CN, MN, "Selector thread finished");

            Thread.currentThread().setName(threadName);

            // The selector is closed only here, when the thread exits.
            try { selector.close(); } catch(IOException ioe) { } // ignore
            selector = null;
        }        
        RAS.exit(ID, CN, MN);
    }
    
    /*-------------------------------------------------------------------------
     *  Private fields
     *-------------------------------------------------------------------------*/
    private volatile boolean     running = true;
}
