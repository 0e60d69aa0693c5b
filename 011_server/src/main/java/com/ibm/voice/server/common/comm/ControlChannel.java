package com.ibm.voice.server.common.comm;

import com.ibm.voice.server.common.ID;
import com.ibm.voice.server.common.Work;
import com.ibm.voice.server.common.WorkException;
import com.ibm.voice.server.common.WorkManagerFactory;

import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.Vector;

/**
 * The ControlChannel class provides the consumer with a interface to use sockets (namely channels) for outbound
 * request. The interface is used to perform the request, waiting for the response and dispatching asynchronously 
 * the all other messages coming in the channel.
 *
 * The interface for the consumer is: 
 * <ul>
 *  <li>connect and disconnect.
 *  <li>write a request synchronously and wait for the result. A timeout can be set for the result waiting wait.
 * </ul>
 *
 * Note that only ONE thread at a time can perform a write operation (request) and waiting for the result.
 *
 */

/* 
 * Unlike what happen in reading (call-back) the writing operation is synchronous, since it is requested from 
 * a caller originated by a thread that perform also the waiting (with timeout) for the result. 
 * Asynchronous messages are passed to the consumer through a callback mechanism using a dedicated thread.
 */

abstract public class ControlChannel 
{
    /*-------------------------------------------------------------------------
     *  Private fields
     *-------------------------------------------------------------------------*/
    /** This boolean is set to true when the connect method is called and it in turn connect calls the connect
     *  abstract method. The disconnect method calls disconnect abstract method only if it was previously connected
     */
    private boolean             connected = false;
    
    /** The single channel to be used for all the request (and possible asynchrnous response) */
    private SocketChannel       channel = null;
    
    /** An instance of a SelectionKey expected by the NIO socket appearence within the "Selector" */
    private SelectionKey        selKey;
    
    /** Request identifier */
    private ID                  reqID;
    /**
     * ID of the last request whose message returned true from saveID(). Every asynchronous message
     * queued afterwards is passed to _process with it, and it stays until another such request
     * replaces it.
     */
    private ID                  eventID;
    
    /** This is the object used to dispatch the asynchronous messages from the ControlChannelListener selector 
     *  thread to another thread that uses the callback mechanism. To be able to dispatch messages asynchronously
     *  the class implements the Work interface to be independently run by a thread dedicated to dispatch
     *  the asynchronus messages from the open channel to the consumer layer interface.
     */
    private AsyncMessageQueue   asyncQueue = new AsyncMessageQueue();
    
    /** The object used to implement the synchronous behavior of the request and response. When a write is
     *  executed a call to wait is issued, and a timeout can be attached to the wait like in the Object wait
     *  method. When a synchronous message (the response) arrives the notifyAll is called in the selector
     *  thread and the wait terminates with success.
     */
    private Object              responseSema = new Object();
    /**
     * Written by the selector thread and read by the requesting thread, always while holding
     * responseSema. Each request resets it to null before writing.
     */
    private Message             responseMsg;
    /**
     * Set by selected() when reading or parsing fails. The waiting request rethrows it.
     */
    private Exception           responseExc;
    /**
     * Replies still owed to requests that timed out. Replies come in request order, so that many
     * synchronous messages are dropped before the next one is stored. Held under responseSema.
     */
    private int                 lateResponses;

    /**
     * When true, asynchronous messages are only traced and then dropped, not queued.
     */
    private boolean             ignoreAsyncMessages = false;
    
    /*-------------------------------------------------------------------------
     *  Private constants
     *-------------------------------------------------------------------------*/
    /** Object used to lock a single request at one time */
    private Object  request_lock = new String("ControlChannel.request_lock");
    /** Object used to lock the connect/disconnect operations */
    private Object  connect_lock = new String("ControlChannel.connect_lock");
    /** This is the buffer (ByteBuffer) used to read the encoded messages from the channel. An instance
     *  of this is also passed to the _parse implementation of the abstract class.
     */ 
    private ByteBuffer  bb;

    private static final String CN = "ControlChannel";
    private static final String ICN = "ControlChannel$AsyncMessageQueue";
    
    /*-------------------------------------------------------------------------
     *  Protected method to be implemented
     *-------------------------------------------------------------------------*/
    /** Implementation of the connect via sockets of the implemented channel. This method must obtain the
     *  SocketChannel object and do the connection. The remote connection information is up to the subclass.
     *  The timeout argument is used to set the socket read timeout (if not already connected, connect timeout too)
     *
     *  @param timeout between read (and connect) in milliseconds
     *  @return instance of the socket connected to the prescribed address.
     */
    protected abstract SocketChannel _connect(int timeout) throws IOException;
    
    /** Implementation of disconnection from the channel socket. This method is executed when a connected
     *  channel is disconnected, or when the channel could not be registered with the selector on connect.
     *
     *  @param nice if true the socket is left to linger before close. If false
     *              the the socket is abruptly closed.
     */
    protected abstract void _disconnect(boolean nice);
    
    /** Implementation of the message construction method. This function should be implemented to perform the 
     *  creation of a "Message" object from the data in the input buffer (to be read from the channel). This method
     *  is executed when data from the channel is read. 
     *  
     *  The implementation is expected to read from the buffer and assemble one message, or return null
     *  if no complete message is available.
     *
     *  Note that the data in the buffer can be an encoded byte array meaningful for the many message to be parsed.
     *
     *  @param buffer is the input buffer to be used to create the message
     *  @return assembled Message built from the data in the buffer
     *  @throws MessageException if a problem occurs in generating the message from the buffer
     */
    protected abstract Message _parse(ByteBuffer buffer) throws MessageException;
    
    /** Implementation of message processing. This function, executed by the separate asynchronous processing thread, is
     *  used to process the asynchronous messages: that is all the messages that are not a response to
     *  a request. The implementation of this method should react on the implemented subclass as chosen by the developers.
     *
     *  @param reqID identifier of the request relative to the message if not null (the identifier of the last
     *               request whose message signalled that it must be saved: see Message.saveID)
     *  @param msg received from the channel (asynchronous one)
     */
    protected abstract void _process(ID reqID, Message msg);
    
    /**
     * Called from request() when writing fails with an IOException, and from selected() when
     * reading fails. For a read failure seen by a waiting request it runs twice: once in
     * selected() and again in request(). The default does nothing.
     */
    protected void _error(ID reqID, Exception ex) 
    {
    	// meant to be overridden
    }
    
    /*-------------------------------------------------------------------------
     *  Constructors
     *-------------------------------------------------------------------------*/
    protected ControlChannel(int buffsize) 
    {
        // This is only the starting capacity. read() doubles the buffer whenever it fills, and it
        // never shrinks. A negative size makes allocate throw IllegalArgumentException.
        bb = ByteBuffer.allocate(buffsize);
    }
    
    protected ControlChannel() 
    {
        // Starts with an 8192-byte read buffer.
        this(8192);
    }

    /*-------------------------------------------------------------------------
     *  METHODS
     *-------------------------------------------------------------------------*/
    /**
     * Connects using the abstract method implementation _connect to the socket as defined by the
     * subclass implementing the control channel. If already connected it behaves as a no-op
     * 
     * @param io_timeout the read timeout of the socket. Also the connect timeout if the socket
     * is not already connected
     * @param listener the ControlChannelListener used to wait select-operation on
     * @exception IOException if a problem occurs opening the socket or it happen in the _connect implementation
     *            (like for a non existence of the server)
     **/
    public void connect(final int io_timeout, ControlChannelListener listener) throws IOException
    {
        final String MN = "connect";
        Object id = null;
        
        RAS.enter(id, CN, MN);
        
        // Serializes connect against disconnect, so that channel, selKey and connected change
        // together.
        synchronized(connect_lock) 
        {
            if (!connected) 
            {
                channel = _connect(io_timeout);
                // The channel must be non-blocking before it can be registered with a selector. It
                // also means write() may send only part of a buffer, which is why write() retries.
                channel.configureBlocking(false);

	            if (RAS.isL3())
                {
	                RAS.l3(id, CN, MN, "ReceiveBufferSz=" + channel.socket().getReceiveBufferSize());
                }
                                
                // Discards any bytes left over from a previous connection.
                bb.clear();
                synchronized(responseSema) { lateResponses = 0; }
                
                try 
                {
                    // The attachment is this instance, so the listener thread can call selected()
                    // on it. Registration may block while the selector is inside select();
                    // SELECTOR_TIMEOUT limits how long that lasts.
                    selKey = channel.register(listener.selector, SelectionKey.OP_READ, this);
                    // Set only after registration succeeds. On failure it stays false, so a later
                    // connect attempts the whole sequence again.
                    connected = true;
               } 
                catch (ClosedChannelException ex) 
                {
    	            // On a failed registration the socket is closed and _disconnect(true) runs,
    	            // but no exception reaches the caller. The failure only shows up later, when
    	            // request() is called and checkState throws.
    	            String trc = "Failed to register control channel. Port number: {0}";
    	            Socket lsock = channel.socket();
    	            int port = (lsock != null) ? lsock.getLocalPort() : -1;
                    RAS.error(id, CN, MN, "CWVCC0001E", trc, new Integer(port), ex);
                    channel.close();
                    _disconnect(true);
               }
            }
        }
        RAS.exit(id, CN, MN);
    }

    /**
     * Disconnect the client channel from the server. It uses "_disconnect" ( abstract method implemented by
     * the subclass implementing the control channel) to handle the socket disconnection.
     * If it is already done it behaves as a no-op 
     * 
     * @param nice if true the socket is set to linger before close
     **/
    public final void disconnect(boolean nice)
    {
        final String MN = "disconnect";
        Object id = null;
        
        RAS.enter(id, CN, MN);
        
        // there is the need to let the Selector never try to read the channel while
        // it is being closed
        
        if (connected) 
        {
            // The first check skips the lock when already disconnected. The check is repeated
            // under the lock because another thread may have disconnected in between.
            synchronized(connect_lock) {
                if (connected) 
                {
                    // Cleared before the channel is closed. A read failure that selected() hits
                    // during the close is then traced at level 1 instead of being logged as an
                    // error.
                    connected = false;
                    
                    if (selKey != null) 
                    {
                        // Cancelled before close so the selector stops returning this channel.
                        selKey.cancel();
                    }

                    try 
                    {
                        if (channel != null) 
                        {
                            channel.close();
                            if (RAS.isL1())
                            {
                                RAS.l1(id, CN, MN, "Channel closed:" + channel);
                            }
                        }
                    }
                    catch(IOException ioe)
                    {
                        RAS.l1(id, CN, MN, "Error closing channel", ioe);
                    }
	                                       
                    // Runs even if channel.close() threw.
                    _disconnect(nice); // implemented by subclasses
                }
            }
        }

        RAS.exit(id, CN, MN);
    }
    
    /**
     * Request performed on the channel by writing on the socket and waiting for the response until the 
     * prescribed timeout.
     * 
     * @param id identifier of the request that identify the call
     * @param req Message to be written in the socket through the channel
     * @param timeout time in milliseconds to wait for the response; if not positive no wait is done
     * @return the response message
     **/
    public final Message request(ID id, Message req, int timeout) 
    throws SocketException, MessageException 
    {
        final String MN = "request";
        
        RAS.enter(id, CN, MN);
        // Throws SocketException("not connected") before any lock is taken.
        checkState(); // Check if there's a valid channel to operate against

	    try 
        {
	        // Allows only one outstanding request per channel. reqID and eventID are changed only
	        // while this lock is held.
	        synchronized(request_lock) 
            {
                reqID = id;
                if (req.saveID()) 
                {
                    eventID = id;
                }

	            // The lock is held across both the write and the wait. The selector thread needs
	            // this monitor to store a response, so a reply that arrives right after the write
	            // cannot be delivered before wait() releases the lock.
	            synchronized(responseSema) 
                {
                    // Clears the result of the previous request so it is not returned by mistake.
                    responseMsg = null;
                    responseExc = null;
	            
                    write(id, req.toBuffer());
                
	                // With timeout <= 0 the lock is never released. No response can be stored, so
	                // the method returns null once the write succeeds.
	                if (timeout > 0) 
                    {
	                    if (RAS.isL1())
                        {
	                        RAS.l1(id, CN, MN, "Waiting for response");
                        }
	                    // Returns on notify, on timeout, or spuriously. The checks below tell
	                    // these apart only by looking at responseExc and responseMsg.
	                    responseSema.wait(timeout);
	                    if (RAS.isL1())
                        {
	                        RAS.l1(id, CN, MN, "Response thread awake");
                        }
	                }
	            
	                // either the response exception or the response waiting came to an orderly end
                    if (responseExc != null)
                    {
                        RAS.trc.exception(id, CN, MN, responseExc);
                        // The catch clauses below map this exception. SocketException and
                        // MessageException pass through unchanged, an IOException calls _error and
                        // is wrapped, and anything else is wrapped as "runtime exception".
                        throw responseExc;
                    }
	        
	                // this must be such a case that the wait ended for timeout on the response 
	                if (timeout > 0 && responseMsg == null) 
                    {
	                    lateResponses++;
	                    // The message includes the local port when it can be determined.
	                    int channelPort = getChannelPort();
	                    if (channelPort != -1) 
                        {
	                        throw new SocketException("read response timeout: port=" + channelPort);
	                    }
                        else
                        {
	                        throw new SocketException("read response timeout");
                        }
	                }
	                
	                // reqID is kept: the selector thread may still need it for processing
	                RAS.exit(id, CN, MN);
                    return responseMsg;
                }
	        }
        } 
        catch(SocketException se) 
        {
	        // Rethrown here so the generic Exception clause below does not wrap it.
	        throw se;
        }
        catch(MessageException me)
        {
            throw me;
        }
	    catch(IOException ioe) 
        {
	        // Only I/O failures (from write or a stored read error) reach _error here.
	        _error(id, ioe);
	        throw new SocketException("IOException", ioe);
	    }
	    catch(InterruptedException ie) 
        {
	        // wait() clears the thread's interrupt status when it throws, and it is not set again
	        // here.
	        throw new SocketException("wait interrupted", ie);
	    } 
        catch (Exception ex) 
        {
	        // Also covers exceptions thrown by req.toBuffer().
	        throw new SocketException("runtime exception", ex);
        }
    }
    
    /**
     * Set the flag for avoiding asynchronous messages to be processed even when they have no reason to
     * (no request and no accepting process)
     */
    protected final synchronized void ignoreAsyncMsgs(boolean ignr)
    {
    	// Guarded by this instance's monitor, which is separate from request_lock, connect_lock
    	// and responseSema.
    	ignoreAsyncMessages = ignr;
    }
    
    /**
     * Obtain the local port used by the socket
     */
    protected final int getChannelPort() 
    {
        // Returns -1 when there is no channel, no socket, or when anything is thrown.
        try 
        {
            if (channel == null) 
            {
                return -1;
            }
            Socket sock = channel.socket();
            if (sock == null) 
            {
                return -1;
            }
            return sock.getLocalPort();
        } catch (Throwable t) 
        {
            return -1;
        }
    }

    /*-------------------------------------------------------------------------
     *  PRIVATE METHODS
     *-------------------------------------------------------------------------*/
    
    /**
     *  Write the buffer in the channel synchronously. It return only when all bytes were wrote in the channel
     *  or an error that impeaded this happened.
     *
     *  @param id of the request
     *  @param buffer to be wrote
     *  @return number of bytes wrote
     */
    private final int write(Object id, ByteBuffer buffer) throws IOException
    {
        final String MN = "write";
        
        if (RAS.isL3())
        {	        
	        RAS.l3(id, CN, MN, "port:" + getChannelPort() + " buffer:" + buffer);
	    }
        
        // One initial write plus at most 10 retries. A retry sleeps only when it wrote 0 bytes.
        // The sleeps grow as 20 * (10 - tries): 20 ms, 40 ms, up to 200 ms, at most 1100 ms in
        // total.
        int tries = 10, rc = channel.write(buffer), wrote = rc;
        while (buffer.hasRemaining() && tries > 0) 
        {  
        	if (RAS.isL1())
                RAS.l1(id, CN, MN, "writing again. last rc=" + rc);
            rc = channel.write(buffer);
            wrote += rc;
            tries--;
            if (rc == 0 && buffer.hasRemaining()) 
            {  // Unable to write
                long w = 20 * (10 - tries);
                RAS.l1(id, CN, MN, "port:" + getChannelPort() + ": wrote 0 bytes, waiting " + w + "ms, retries left: " + tries);
                // An interrupt only shortens the pause; the interrupt status is cleared and the
                // loop continues.
                try { Thread.sleep(w);} catch (InterruptedException e) 
                { }
            }
        }
        
        // Throws only after all retries are used and bytes still remain.
        if (tries == 0 && buffer.hasRemaining()) 
        {	            
            RAS.l1(id, CN, MN, "port:" + getChannelPort() + ": error writing bytes: " + rc);
            throw new IOException("could not write remaining bytes: " + buffer.remaining());
        }
        
        if (RAS.isL3())
        {
            RAS.l3(id, CN, MN, "wrote:" + wrote); 
        }
        return wrote;
    }    

    /**
     * Method called by the ControlChannelListener Selector thread when a data is arriving to
     * be parsed. This is the reasons for selection. Data is decoded from the byte array read
     * through the abstract method "_parse" and: if synchronous passed to the request waiting
     * thread if asynchronous handed to the asynchronous message queue ("process" method)
     */
    void selected() 
    {
        final String MN = "selected";
        // Snapshot of the current request ID, used for tracing and passed to _error. The field
        // itself may change while this runs.
        ID id = reqID;
        RAS.enter(id, CN, MN);
        try 
        {
            // read() may return a larger buffer. Assigning it back to the field keeps the growth
            // for later reads.
            bb = read(id, bb);
            if (RAS.isL3())
            {
                StringBuffer trc = new StringBuffer("read:").append(bb.remaining());
                trc.append(" port:").append(getChannelPort()).append(" buffer:").append(bb);
                trc.append('\n').append(new String(bb.array(), 0, bb.remaining()));
                RAS.l3(id, CN, MN, trc.toString());
            }
            
            // Parses as many complete messages as the buffer holds. A null from _parse means only
            // a partial message is left.
            boolean keepParsing = bb.hasRemaining();
            while (keepParsing) 
            {
                Message msg = _parse(bb);
                if (msg != null) 
                {
                    process(id, msg);
                    keepParsing =  bb.hasRemaining();
                } 
                else 
                {
                    keepParsing =  false;
                }
            }
        } catch (IOException ex) 
        {
            if (connected) 
            {
                RAS.error(id, CN, MN, "CWVCC0003E", "IOException reading message: {0}", ex, ex);
            } 
            else 
            {
                if (RAS.isL1()) 
                {
                    RAS.l1(id, CN, MN, ex.getClass().getName(), ex);
                }
            }
            // Only the key is cancelled. The channel stays open and connected is unchanged; only
            // disconnect closes it.
            selKey.cancel();
            bb.clear();
            _error(id, ex);                // this allows error recovery
            // Wakes a waiting request, which then throws ex. If no request is waiting, the next
            // request resets the field to null.
            synchronized(responseSema) 
            {
            	responseExc = ex;
	            responseSema.notify();
	        }
        } 
        catch (MessageException ex) 
        {
            // The key stays registered here. The finally block keeps whatever bytes _parse did not
            // consume.
            RAS.error(id, CN, MN, "CWVCC0004E", "Error parsing message: {0}", ex);
            RAS.trc.exception(id, CN, MN, ex);
            synchronized(responseSema) 
            {
                responseExc = ex;
                responseSema.notify();
            }
        }
        catch (Exception ex) 
        {
            RAS.log.exception(id, 4L, CN, MN, ex);
            synchronized(responseSema) 
            {
                responseExc = ex;
                responseSema.notify();
            }
        } 
        finally 
        {
            // compact() moves unread bytes to the front and leaves the buffer ready for the next
            // read. Example: after 100 bytes are read and 60 are parsed, the 40 remaining bytes
            // move to index 0 and position becomes 40.
            if (bb.hasRemaining()) 
            { // keep the unparsed data for the next read
	            bb.compact();
	        } 
            else 
            {
                bb.clear();
            }
        }

        RAS.exit(reqID, CN, MN);
    }

    /**
     * Reads until the channel returns 0 (nothing more for now) or -1 (end of stream), then flips
     * the buffer for parsing. Whenever the buffer fills, its capacity doubles, for example 8192 to
     * 16384.
     */
    private ByteBuffer read(ID id, ByteBuffer bb) throws IOException
    {
        int rc= channel.read(bb);
        while ( rc > 0 )
        {
            if ( bb.hasRemaining() )
            {
                rc = channel.read(bb);
            }
            else
            {
                //expand buffer
                bb.flip();
                ByteBuffer tmp = ByteBuffer.allocate(bb.capacity() * 2);
                tmp.put(bb);
                bb = null;
                bb = tmp;
                rc = channel.read(bb);
            }
        }
        
        bb.flip();
        
        // At end of stream, bytes already read are still returned for parsing. The end is reported
        // as an IOException only on a later call where nothing was read.
        if (rc == -1)
        {
            RAS.l1(id, CN, "read", "Reached end of stream, process has exited.");
            if ( !bb.hasRemaining() )
            {
                throw new IOException("end of stream");
            }
        }
        return bb;
    }
    
    /*-------------------------------------------------------------------------
     *  Private close check methods
     *-------------------------------------------------------------------------*/
    /** This method check the connection state, throwing an exception if not yet connected */
    private final void checkState() throws SocketException 
    {
        // Reads connected without taking connect_lock.
        if (!connected) 
        {
            throw new SocketException("not connected", null);
        }
    }

    /** Returns the channel in use, or null if none was obtained yet
     */
    protected final SocketChannel getChannel() 
    {
        return channel;
    }

    /*-------------------------------------------------------------------------
     *  ProcessQueue thread implementation
     *-------------------------------------------------------------------------*/
     private void process(Object id, Message msg) throws WorkException 
     {
        final String MN = "process";
        RAS.trc.entry(id, CN, MN);
        long timer = System.currentTimeMillis();

        // Runs on the listener's selector thread, like everything called from selected().
        if (msg.isSynchronous()) 
        {
            synchronized(responseSema) 
            {
                // The late reply of a request that timed out is not the answer to the one now
                // waiting.
                if (lateResponses > 0)
                {
                    lateResponses--;
                    RAS.l1(id, CN, MN, "Dropping late response: " + msg.toString());
                    RAS.trc.exit(id, CN, MN);
                    return;
                }
                responseMsg = msg;
                if (RAS.isL1())
                {
                    RAS.l1(id, CN, MN, "notifying response");
                }
                // If no request is waiting, the message stays stored until the next request clears
                // it.
                responseSema.notifyAll();
            }
        } 
        else if (!ignoreAsyncMessages) 
        {
        	// Uses eventID, not the current request ID, so asynchronous messages go to the last
        	// request that called saveID().
        	asyncQueue.process(eventID, msg);
        }
        else
        {
        	if (RAS.isL1())
                RAS.l1(id, CN, MN, "Ignoring async message: " + msg.toString());
        }
        
        timer = System.currentTimeMillis() - timer;
        // Time spent here holds up the single select loop, which serves every channel registered
        // on the listener.
        if (timer > 50)
        {
            RAS.l1(id, CN, MN, "Performance warning: method took (ms)"+timer);
        }
        RAS.trc.exit(id, CN, MN);
    }

     /*-------------------------------------------------------------------------
      *  Nested classes
      *-------------------------------------------------------------------------*/
    private class AsyncMessageQueue implements Work 
    {
    	/**
    	 * Queue of {ID, Message} pairs in arrival order. Vector makes each add and remove
    	 * synchronized.
    	 */
    	private Vector asyncMsgs = new Vector();
    	private Object  sessionID;
    	private Object  lock = new Object();
    	/**
    	 * True while a worker is scheduled or running. It is checked first without the lock and
    	 * again under it.
    	 */
    	private boolean processing = false;
    	
    	void process(ID asyncId, Message msg) throws WorkException
    	{
    		// The message is added before processing is checked. Either a running worker sees it
    		// when it re-checks size under the lock, or this thread finds processing false and
    		// schedules a new worker.
    		asyncMsgs.add( new Object[] { asyncId, msg });
    		
    		if ( !processing )
    		{
    			synchronized( lock )
    			{
    				if ( !processing )
		    		{
		    			processing = true;
		    			// Taken from the first message of each run and used only in the worker
		    			// thread's name. It is null when the ID is null.
		    			sessionID = (asyncId != null) ? asyncId.getSession() : asyncId;
		    			try
		    			{
		    				WorkManagerFactory.getInstance().scheduleWork(this);
		    			}
		    			catch(WorkException we)
		    			{
		    				// If scheduling fails, every pending message is discarded and the
		    				// state is reset before the exception reaches the caller.
		    				processing = false;
		    				sessionID = null;
		    				asyncMsgs.clear();
		    				throw we;
		    			}
		    		}
    			}
    		}
    	}

		public void run()
		{
            Thread thread = Thread.currentThread();
            String tname = thread.getName();
            try
            {
                // The pooled thread is renamed for diagnostics. The finally block restores its
                // name.
                thread.setName(tname + ": session=" + sessionID);
                RAS.l1(sessionID, CN + "$AsyncMessageQueue", "run", "event thread started");
                while( processing )
                {
    				if ( asyncMsgs.size() > 0 )
    				{
    				    Object[] _elem = (Object[]) asyncMsgs.remove(0);
    				    ID _id = (ID) _elem[0];
    				    Message _msg = (Message) _elem[1];
    				    
                        RAS.l1(_id, CN + "$AsyncMessageQueue", "run", "processing async message");
                        if (_msg != null) 
    					{
    					    // Messages are handled one at a time on this worker thread, in queue
    					    // order.
    					    try
    					    {
    					        _process(_id, _msg);
    					    }
    					    catch (RuntimeException re)
    					    {
    					        RAS.log.exception(_id, 4L, ICN, "run", re);
    					    }
    					}
    				}
    				//if there are no more messages, 
    				//check if other processes added messages
    				synchronized( lock )
                    {
    				    // Decides under the lock whether to continue, which pairs with the check
    				    // in process().
    				    processing = ( asyncMsgs.size() > 0 );
                        if (!processing)
                        {
                            sessionID = null;
                        }
    			    }
                }
            }
            finally
            {
                thread.setName(tname);
            }
		}
    }
}
