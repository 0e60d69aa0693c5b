package com.ibm.voice.server.utils;

import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.EventObject;

/**
 * Queue whose consumers block in firstElement while it is empty or paused. An optional listener
 * hears when the high-water mark moves.
 */
public class BlockingQueue 
{    
    protected int                  mode;
    protected int                  timeout;
    protected ArrayList            queue;

    /**
     * Event listener for this queue
     */
    protected CapacityListener     capListener;

    /**
     * Parameters to tune enqueue section for given type of BlockingQueue
     */

    /** relation between current capacity and the high water mark above */    
    protected int                  capFactor;  
    /** default initial capacity */
    protected int                  capInitial; 
    /** high (or shrinkage) water mark for the queue */
    protected int                  capHighWaterMark; 

    /**
     * BlockingQueue constructor
     *
     * @param initialCapacity
     *        specify the capacity of the queue
     * @param timeout
     *        specify the timeout of the waiting for new input
     */
  public BlockingQueue (int initialCapacity, int timeout)
  {
      capInitial      = initialCapacity;
      capHighWaterMark= initialCapacity;
      capFactor       = 1; // default initial factor
      capListener     = null;
      queue           = new ArrayList (initialCapacity);
      setTimeout (timeout);
      setMode (RESUME_MODE);
  } // BlockingQueue()

  /**
   * BlockingQueue constructor
   *
   * @param initialCapacity
   *        specify the capacity of the queue
   */
  public BlockingQueue (int initialCapacity)
  {
      this (initialCapacity, DEFAULT_TIMEOUT);
  } // BlockingQueue()

  /**
   * BlockingQueue default constructor
   */
  public BlockingQueue ()
  {
      this (DEFAULT_SIZE, DEFAULT_TIMEOUT);
  } // BlockingQueue()

  /**
   * adds element to the end of the queue
   *
   * @param element
   *        element to be added
   */
  public void addElement (Object element)
  {
      int event = 0;
      int capNew= -1;

      // The new mark is captured under the lock, but the listener is called after the lock is
      // released.
      synchronized (this) {
          queue.add (element);
          event = checkCapacityChanged ();
          capNew= capHighWaterMark;
          // Wakes one waiting consumer per added element.
          notify ();
      }
      if(event == CapacityEvent.CAPACITY_INCREASED)
          sendCapacityEvent(capNew, event);
  } // addElement()

  /**
   * adds element to the front of the queue
   *
   * @param element
   *        element to be added
   */
  public void addElementToFront (Object element)
  {
      int event = 0;
      int capNew= -1;
      synchronized (this) {
          // Front insertion lets an element jump ahead of those already waiting.
          queue.add (0, element);
          event = checkCapacityChanged ();
          capNew= capHighWaterMark;
          notify ();
      }
      if(event == CapacityEvent.CAPACITY_INCREASED)
          sendCapacityEvent(capNew, event);
  } // addElementToFront()

  /** 
   * clear the queue
   */
  public synchronized void clear ()
  {
      // Fires no capacity event and leaves the high-water mark as it was.
      queue.clear ();
  } // clear()
    
  /**
   * returns the first element from the queue, waiting while the queue
   * is empty or paused
   */
  public Object firstElement () throws InterruptedIOException
  {
      int     event = 0;
      Object  obj   = null;

      synchronized (this) {
          boolean waiting = true;
          while (waiting) {
                  // With timeout < 0 the consumer waits until notified. Otherwise it wakes every
                  // timeout ms to re-check. The loop exits only when not paused and not empty, so
                  // a timeout never yields an empty result.
                  if (queue.isEmpty () || (mode == PAUSE_MODE) ) {
                      int last = mode;
                      try {
                          if (timeout < 0)
                              wait ();
                          else wait (timeout);
                      } 
                      catch (Exception e) { }
                      if (PAUSE_MODE == mode) { }
                      else {
                          if (!queue.isEmpty ())
                              waiting = false;
                      }
                  } else waiting = false;
           }// while(waiting)
           obj = queue.remove (0);
           event= checkCapacityChanged ();
      }
      if(event == CapacityEvent.CAPACITY_DECREASED)
          sendCapacityEvent(capHighWaterMark, event);
      return obj;
  } // firstElement()

  public int getSize ()
  {
      return queue.size ();
  } // getSize()

  public int getTimeout ()
  {
      return timeout;
  } // getTimeout()

  /**
   * set the timeout 
   *
   * @param timeout
   *        the timeout in millisecond as parameter of wait method
   */
  public synchronized void setTimeout (int timeout)
  {
      this.timeout = timeout;
  } // setTimeout()

  /**
   * set the mode
   *
   * @param mode
   *        change from pause to resume, or vice versa
   */
  public synchronized void setMode (int mode)
  {
      // Notifies only on a real change, and then wakes every waiter, since elements added while
      // paused may wait for several consumers.
      if(this.mode != mode) {
          this.mode = mode;
          notifyAll ();
      }
  } // setMode()

  /**
   * return the mode
   */
  public int getMode ()
  {
      return mode;
  } // getMode()

  /**
   * Receive participation in event mechanism
   *
   * @param cl listener notified of capacity changes
   */
  public void setCapacityListener(CapacityListener cl) { 
      capListener = cl;
  } // setCapacityListener()

  /**
   * Set capacity tuneable parameter - queue capacity expansion/preservation factor
   *
   * @exception IllegalArgumentException 
   *            capacity factor must > 0
   */
  public void setCapacityFactor(int capacityFactor) throws IllegalArgumentException 
  {
      // The factor is a divisor in checkCapacityChanged, so zero would throw ArithmeticException
      // there.
      if(capacityFactor > 0) {
          capFactor = capacityFactor;
      } else throw new IllegalArgumentException ("capacity factor must > 0");             
  } // setCapacityFactor()

   /**
    * This method encapsulates logic making decision if
    * new queue capacity should by observable by event source
    *
    * @return 0 - capacity unchanged
    *         1 - capacity increased
    *         2 - capacity decreased
    */
   private final int checkCapacityChanged()
   {
      int rc = CapacityEvent.CAPACITY_UNCHANGED;
      int sz= queue.size ();
      int fct= (capInitial * capFactor);
      if(sz % fct== 0) {  // time to check - filter out noise in one line of code
          if(sz > capHighWaterMark) { // over filling event
              capHighWaterMark= sz ;
              rc = CapacityEvent.CAPACITY_INCREASED;
          } else if(sz < capHighWaterMark && sz >= capInitial) {
              capHighWaterMark = sz ;
              rc = CapacityEvent.CAPACITY_DECREASED;
          } else // not reached HWM since initial size
              rc = CapacityEvent.CAPACITY_UNCHANGED;
      } else  rc = CapacityEvent.CAPACITY_UNCHANGED;
      return rc;
   } // checkCapacityChanged()

    /**
     * Send event to the capacity listener, if any
     */
   private final void sendCapacityEvent(int newCapacity, int evType)
   {
       if(capListener != null) {
           CapacityEvent ce = new CapacityEvent (
               this, 
               evType,
               (evType == CapacityEvent.CAPACITY_INCREASED ? (newCapacity - capInitial) : (newCapacity + capInitial)),
               newCapacity);
           capListener.capacityChanged (ce);
       }
   } // sendCapacityEvent()

   /**
    * Class encapsulating capacity change notification
    */
  public static class CapacityEvent extends EventObject {
      public static final int CAPACITY_UNCHANGED= 0;
      public static final int CAPACITY_INCREASED= 1;
      public static final int CAPACITY_DECREASED= 2;
      
      private int id;
      private int oldCapacity;
      private int newCapacity;

      public CapacityEvent (Object source, int id, int oldCap, int newCap) {
          super(source);
          this.id = id;
          oldCapacity = oldCap;
          newCapacity = newCap;
      }

      public int getOldCapacity() 
      {
          return oldCapacity;
      } // getOldCapacity()

      public int getNewCapacity() 
      {
          return newCapacity;
      } // getNewCapacity()

      public int getId() 
      {
          return id;
      } // getId()

      public String toString() 
      {
          return "[ CapacityEvent (id = " + id + ") " +
              "(oldCapacity = " + oldCapacity + ") " +
              "(newCapacity = " + newCapacity + ") ]";
      } // toString()
  } // CapacityEvent

    public static interface CapacityListener extends EventListener 
    { 
        public void capacityChanged(CapacityEvent event);
    }

    public static final int PAUSE_MODE    = 0x2;
    public static final int RESUME_MODE   = 0x1;
    /**
     * A negative timeout means wait without a limit.
     */
    public static final int DEFAULT_TIMEOUT = -1; 
    public static final int DEFAULT_SIZE  = 10;
}
