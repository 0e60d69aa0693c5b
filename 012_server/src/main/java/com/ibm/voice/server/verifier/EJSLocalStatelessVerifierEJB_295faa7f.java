/*
 * Proxies local calls into the verifier bean through the EJB container, one method per bean
 * operation. Each method borrows an EJSDeployedSupport record and, only if the container asks,
 * packs its arguments for a JACC check. It then calls preInvoke with a method index, casts the
 * returned object to VerifierEJBBean and delegates. Exceptions are sorted onto the record:
 * RemoteException, RuntimeException and other throwables are stored as unchecked and not rethrown,
 * while other checked exceptions are stored as checked and rethrown. postInvoke always runs with
 * the same index, and the record is always handed back last.
 */
package com.ibm.voice.server.verifier;

import com.ibm.ejs.container.EJSDeployedSupport;
import com.ibm.ejs.container.EJSLocalWrapper;
import com.ibm.voice.server.common.ID;

import java.rmi.RemoteException;
import java.util.Map;

/**
 * Seventeen proxy methods share one pattern and differ only in the bean method called, the
 * argument list and the index, which runs from 0 to 16 with no two methods sharing one.
 */
public class EJSLocalStatelessVerifierEJB_295faa7f extends EJSLocalWrapper implements VerifierEJBLocal
{
   /**
    * EJB method proxy. 
    */
      public VerifierResult clearBuffer(ID id, Map map)
         throws java.lang.Exception
      {
         // s is fetched before the try, so the finally block always has a record to pass to
         // postInvoke and return. If this call throws, nothing has been borrowed and no cleanup
         // runs.
         EJSDeployedSupport s = container.getEJSDeployedSupport(this);

         Object ejb = null;
                    Object [] allArgs = null; 
                    
VerifierResult result = null;
         try
         {
            // allArgs stays null unless the container's JACC check needs the arguments. In that
            // case it holds id and map in parameter order, giving length 2.
            if (container.doesJaccNeedsEJBArguments(this))
            {
               allArgs = new Object[2];
                          allArgs[0] = id;
                          allArgs[1] = map;
            }              

           // The index given here must be the one given to postInvoke below. The returned object
           // is cast to VerifierEJBBean, so an object of another type fails with a
           // ClassCastException, which the RuntimeException branch records.
           ejb = container.preInvoke(this, 0, s, allArgs);

          result = (( VerifierEJBBean) ejb).clearBuffer(id, map);
         }
           catch (RemoteException ex )
           {
               // RemoteException is a checked exception, so it must be caught before the generic
               // Exception branch. Otherwise it would be rethrown to the local caller instead of
               // being recorded as unchecked.
               s.setUncheckedLocalException(ex);
           }
           catch( java.lang.RuntimeException ex )
           {
              // RuntimeException has to precede Exception because Java rejects a subclass catch
              // after its superclass. This order also keeps runtime failures out of the rethrow
              // path below.
              s.setUncheckedLocalException( ex ); 
           }
           catch (java.lang.Exception ex)
           {
               // Each remaining checked exception from the bean is recorded as checked and
               // rethrown unchanged, which the throws Exception clause allows.
               s.setCheckedException(ex);
               throw ex;     
           }
           catch (java.lang.Throwable th)
           {
               // Only Errors and other throwables that are not Exceptions reach this branch.
               s.setUncheckedLocalException(th);
           }
         finally
         {
            try {
               // A RemoteException from postInvoke is recorded on the same record and not
               // propagated. Any other exception from postInvoke escapes after the inner finally
               // runs.
               container.postInvoke(this, 0, s);
            }
            catch (RemoteException ex)
            {
               s.setUncheckedLocalException(ex);
            }
            finally {
               container.putEJSDeployedSupport(s);
            }
         }
        // result is null when the bean call did not complete, including when an unchecked
        // exception was recorded here and postInvoke did not throw.
        return result; 
      }

   /**
    * EJB method proxy. 
    */
      public VerifierResult deleteVoicePrint(ID id, Map map)
         throws java.lang.Exception
      {
         // The record belongs to this call from here until putEJSDeployedSupport in the innermost
         // finally, which runs whether postInvoke returns or throws.
         EJSDeployedSupport s = container.getEJSDeployedSupport(this); 
         
         Object ejb = null;
                    Object [] allArgs = null; 
                    
VerifierResult result = null;
         try
         {
            if (container.doesJaccNeedsEJBArguments(this))
            {
               allArgs = new Object[2];
                          allArgs[0] = id;
                          allArgs[1] = map;
            }              

           // This index is passed to both preInvoke and postInvoke, and no other method in the
           // class uses it.
           ejb = container.preInvoke(this, 1, s, allArgs);

          result = (( VerifierEJBBean) ejb).deleteVoicePrint(id, map);
         }
           catch (RemoteException ex )
           {
               s.setUncheckedLocalException(ex);
           }
           catch( java.lang.RuntimeException ex )
           {
              s.setUncheckedLocalException( ex ); 
           }
           catch (java.lang.Exception ex)
           {
               s.setCheckedException(ex);
               throw ex;     
           }
           catch (java.lang.Throwable th)
           {
               s.setUncheckedLocalException(th);
           }
         finally
         {
            try {
               container.postInvoke(this, 1, s);
            }
            catch (RemoteException ex)
            {
               s.setUncheckedLocalException(ex);
            }
            finally {
               container.putEJSDeployedSupport(s);
            }
         }
        // Returns the bean's deleteVoicePrint result, or null if the bean threw an unchecked
        // exception and postInvoke raised none.
        return result; 
      }

   /**
    * EJB method proxy. 
    */
      public VerifierResult endBuffering(ID id)
         throws java.lang.Exception
      {
         EJSDeployedSupport s = container.getEJSDeployedSupport(this); 
         
         Object ejb = null;
                    Object [] allArgs = null; 
                    
VerifierResult result = null;
         try
         {
            // endBuffering takes only id, so the array has length 1 with id at index 0, unlike the
            // two-slot arrays built by the id-and-map methods.
            if (container.doesJaccNeedsEJBArguments(this))
            {
               allArgs = new Object[1];
                          allArgs[0] = id;
            }              

           ejb = container.preInvoke(this, 2, s, allArgs);

          result = (( VerifierEJBBean) ejb).endBuffering(id);
         }
           catch (RemoteException ex )
           {
               s.setUncheckedLocalException(ex);
           }
           catch( java.lang.RuntimeException ex )
           {
              s.setUncheckedLocalException( ex ); 
           }
           catch (java.lang.Exception ex)
           {
               s.setCheckedException(ex);
               // setCheckedException runs before the rethrow, so the record already carries the
               // exception when postInvoke runs in the finally block.
               throw ex;     
           }
           catch (java.lang.Throwable th)
           {
               s.setUncheckedLocalException(th);
           }
         finally
         {
            try {
               container.postInvoke(this, 2, s);
            }
            catch (RemoteException ex)
            {
               s.setUncheckedLocalException(ex);
            }
            finally {
               container.putEJSDeployedSupport(s);
            }
         }
        return result; 
      }

   /**
    * EJB method proxy. 
    */
      public VerifierResult endSession(ID id, Map map)
         throws java.lang.Exception
      {
         EJSDeployedSupport s = container.getEJSDeployedSupport(this); 
         
         Object ejb = null;
                    Object [] allArgs = null; 
                    
VerifierResult result = null;
         try
         {
            if (container.doesJaccNeedsEJBArguments(this))
            {
               allArgs = new Object[2];
                          allArgs[0] = id;
                          allArgs[1] = map;
            }              

           // ejb is assigned only here. If preInvoke throws, the cast and bean call are skipped, a
           // catch below records the exception, and postInvoke still runs with the same record.
           ejb = container.preInvoke(this, 3, s, allArgs);

          result = (( VerifierEJBBean) ejb).endSession(id, map);
         }
           catch (RemoteException ex )
           {
               s.setUncheckedLocalException(ex);
           }
           catch( java.lang.RuntimeException ex )
           {
              s.setUncheckedLocalException( ex ); 
           }
           catch (java.lang.Exception ex)
           {
               s.setCheckedException(ex);
               throw ex;     
           }
           catch (java.lang.Throwable th)
           {
               s.setUncheckedLocalException(th);
           }
         finally
         {
            try {
               container.postInvoke(this, 3, s);
            }
            catch (RemoteException ex)
            {
               s.setUncheckedLocalException(ex);
            }
            finally {
               container.putEJSDeployedSupport(s);
            }
         }
        // Returns the bean's endSession result, or null when an unchecked failure was recorded and
        // postInvoke did not throw.
        return result; 
      }

   /**
    * EJB method proxy. 
    */
      public VerifierResult getIntermediateResult(ID id, Map map)
         throws java.lang.Exception
      {
         EJSDeployedSupport s = container.getEJSDeployedSupport(this); 
         
         Object ejb = null;
                    Object [] allArgs = null; 
                    
VerifierResult result = null;
         try
         {
            if (container.doesJaccNeedsEJBArguments(this))
            {
               allArgs = new Object[2];
                          allArgs[0] = id;
                          allArgs[1] = map;
            }              

           ejb = container.preInvoke(this, 4, s, allArgs);

          // The bean's result object is returned as the same reference, with no conversion in this
          // proxy.
          result = (( VerifierEJBBean) ejb).getIntermediateResult(id, map);
         }
           catch (RemoteException ex )
           {
               s.setUncheckedLocalException(ex);
           }
           catch( java.lang.RuntimeException ex )
           {
              s.setUncheckedLocalException( ex ); 
           }
           catch (java.lang.Exception ex)
           {
               s.setCheckedException(ex);
               throw ex;     
           }
           catch (java.lang.Throwable th)
           {
               // An Error from the bean is recorded and not rethrown here, so
               // getIntermediateResult can return null even though its throws clause names only
               // Exception.
               s.setUncheckedLocalException(th);
           }
         finally
         {
            try {
               container.postInvoke(this, 4, s);
            }
            catch (RemoteException ex)
            {
               s.setUncheckedLocalException(ex);
            }
            finally {
               container.putEJSDeployedSupport(s);
            }
         }
        return result; 
      }

   /**
    * EJB method proxy. 
    */
      public VerifierResult getParams(ID id, Map map)
         throws java.lang.Exception
      {
         EJSDeployedSupport s = container.getEJSDeployedSupport(this); 
         
         Object ejb = null;
                    Object [] allArgs = null; 
                    
VerifierResult result = null;
         try
         {
            if (container.doesJaccNeedsEJBArguments(this))
            {
               // id and map go into allArgs as the same references later passed to the bean; this
               // method copies neither.
               allArgs = new Object[2];
                          allArgs[0] = id;
                          allArgs[1] = map;
            }              

           ejb = container.preInvoke(this, 5, s, allArgs);

          result = (( VerifierEJBBean) ejb).getParams(id, map);
         }
           catch (RemoteException ex )
           {
               s.setUncheckedLocalException(ex);
           }
           catch( java.lang.RuntimeException ex )
           {
              s.setUncheckedLocalException( ex ); 
           }
           catch (java.lang.Exception ex)
           {
               s.setCheckedException(ex);
               throw ex;     
           }
           catch (java.lang.Throwable th)
           {
               s.setUncheckedLocalException(th);
           }
         finally
         {
            try {
               // postInvoke receives index 5 to match the preInvoke call above, together with the
               // record that now holds any exception from getParams.
               container.postInvoke(this, 5, s);
            }
            catch (RemoteException ex)
            {
               s.setUncheckedLocalException(ex);
            }
            finally {
               container.putEJSDeployedSupport(s);
            }
         }
        return result; 
      }

   /**
    * EJB method proxy. 
    */
      public VerifierResult queryVoicePrint(ID id, Map map)
         throws java.lang.Exception
      {
         EJSDeployedSupport s = container.getEJSDeployedSupport(this); 
         
         Object ejb = null;
                    Object [] allArgs = null; 
                    
VerifierResult result = null;
         try
         {
            if (container.doesJaccNeedsEJBArguments(this))
            {
               allArgs = new Object[2];
                          allArgs[0] = id;
                          allArgs[1] = map;
            }              

           ejb = container.preInvoke(this, 6, s, allArgs);

          // Delegates to queryVoicePrint on the bean instance chosen by the container in
          // preInvoke. This proxy holds no state of its own between calls.
          result = (( VerifierEJBBean) ejb).queryVoicePrint(id, map);
         }
           catch (RemoteException ex )
           {
               s.setUncheckedLocalException(ex);
           }
           catch( java.lang.RuntimeException ex )
           {
              s.setUncheckedLocalException( ex ); 
           }
           catch (java.lang.Exception ex)
           {
               s.setCheckedException(ex);
               // A checked exception from queryVoicePrint reaches the caller only after this
               // rethrow, and the finally block still runs postInvoke and returns the record
               // first.
               throw ex;     
           }
           catch (java.lang.Throwable th)
           {
               s.setUncheckedLocalException(th);
           }
         finally
         {
            try {
               container.postInvoke(this, 6, s);
            }
            catch (RemoteException ex)
            {
               s.setUncheckedLocalException(ex);
            }
            finally {
               container.putEJSDeployedSupport(s);
            }
         }
        return result; 
      }

   /**
    * EJB method proxy. 
    */
      public VerifierResult setParams(ID id, Map map)
         throws java.lang.Exception
      {
         EJSDeployedSupport s = container.getEJSDeployedSupport(this); 
         
         Object ejb = null;
                    Object [] allArgs = null; 
                    
VerifierResult result = null;
         try
         {
            if (container.doesJaccNeedsEJBArguments(this))
            {
               allArgs = new Object[2];
                          allArgs[0] = id;
                          allArgs[1] = map;
            }              

           ejb = container.preInvoke(this, 7, s, allArgs);

          // setParams passes the caller's map reference straight through to the bean, so any
          // changes the bean makes to that map are visible to the caller.
          result = (( VerifierEJBBean) ejb).setParams(id, map);
         }
           catch (RemoteException ex )
           {
               s.setUncheckedLocalException(ex);
           }
           catch( java.lang.RuntimeException ex )
           {
              s.setUncheckedLocalException( ex ); 
           }
           catch (java.lang.Exception ex)
           {
               s.setCheckedException(ex);
               throw ex;     
           }
           catch (java.lang.Throwable th)
           {
               s.setUncheckedLocalException(th);
           }
         finally
         {
            try {
               container.postInvoke(this, 7, s);
            }
            catch (RemoteException ex)
            {
               s.setUncheckedLocalException(ex);
            }
            finally {
               // The record goes back to the container here even if postInvoke threw, so every
               // successful getEJSDeployedSupport is matched by exactly one put.
               container.putEJSDeployedSupport(s);
            }
         }
        return result; 
      }

   /**
    * EJB method proxy. 
    */
      public VerifierResult startBuffering(ID id)
         throws java.lang.Exception
      {
         EJSDeployedSupport s = container.getEJSDeployedSupport(this); 
         
         Object ejb = null;
                    Object [] allArgs = null; 
                    
VerifierResult result = null;
         try
         {
            if (container.doesJaccNeedsEJBArguments(this))
            {
               // startBuffering takes only id, so the array has one slot. For example, with JACC
               // arguments required, allArgs is [id].
               allArgs = new Object[1];
                          allArgs[0] = id;
            }              

           ejb = container.preInvoke(this, 8, s, allArgs);

          result = (( VerifierEJBBean) ejb).startBuffering(id);
         }
           catch (RemoteException ex )
           {
               // As in the other proxies, RemoteException is recorded as unchecked, so
               // startBuffering returns null rather than propagating it unless postInvoke throws.
               s.setUncheckedLocalException(ex);
           }
           catch( java.lang.RuntimeException ex )
           {
              s.setUncheckedLocalException( ex ); 
           }
           catch (java.lang.Exception ex)
           {
               s.setCheckedException(ex);
               throw ex;     
           }
           catch (java.lang.Throwable th)
           {
               s.setUncheckedLocalException(th);
           }
         finally
         {
            try {
               container.postInvoke(this, 8, s);
            }
            catch (RemoteException ex)
            {
               s.setUncheckedLocalException(ex);
            }
            finally {
               container.putEJSDeployedSupport(s);
            }
         }
        return result; 
      }

   /**
    * EJB method proxy. 
    */
      public VerifierResult startInputTimers(ID id, Map map)
         throws java.lang.Exception
      {
         EJSDeployedSupport s = container.getEJSDeployedSupport(this); 
         
         Object ejb = null;
                    Object [] allArgs = null; 
                    
VerifierResult result = null;
         try
         {
            if (container.doesJaccNeedsEJBArguments(this))
            {
               allArgs = new Object[2];
                          allArgs[0] = id;
                          allArgs[1] = map;
            }              

           // startInputTimers uses index 9 for both preInvoke and postInvoke; the two calls must
           // stay in step if this method is renumbered.
           ejb = container.preInvoke(this, 9, s, allArgs);

          result = (( VerifierEJBBean) ejb).startInputTimers(id, map);
         }
           catch (RemoteException ex )
           {
               s.setUncheckedLocalException(ex);
           }
           catch( java.lang.RuntimeException ex )
           {
              s.setUncheckedLocalException( ex ); 
           }
           catch (java.lang.Exception ex)
           {
               s.setCheckedException(ex);
               throw ex;     
           }
           catch (java.lang.Throwable th)
           {
               s.setUncheckedLocalException(th);
           }
         finally
         {
            try {
               container.postInvoke(this, 9, s);
            }
            catch (RemoteException ex)
            {
               s.setUncheckedLocalException(ex);
            }
            finally {
               // Cleanup order is fixed: postInvoke first, then returning the record, so
               // postInvoke never runs against a record already handed back.
               container.putEJSDeployedSupport(s);
            }
         }
        return result; 
      }

   /**
    * EJB method proxy. 
    */
      public VerifierResult startSession(ID id, Map map)
         throws java.lang.Exception
      {
         EJSDeployedSupport s = container.getEJSDeployedSupport(this); 
         
         Object ejb = null;
                    Object [] allArgs = null; 
                    
VerifierResult result = null;
         try
         {
            if (container.doesJaccNeedsEJBArguments(this))
            {
               allArgs = new Object[2];
                          allArgs[0] = id;
                          allArgs[1] = map;
            }              

           // preInvoke for startSession also receives allArgs, which is null when the container's
           // JACC check does not need arguments.
           ejb = container.preInvoke(this, 10, s, allArgs);

          result = (( VerifierEJBBean) ejb).startSession(id, map);
         }
           catch (RemoteException ex )
           {
               s.setUncheckedLocalException(ex);
           }
           catch( java.lang.RuntimeException ex )
           {
              s.setUncheckedLocalException( ex ); 
           }
           catch (java.lang.Exception ex)
           {
               s.setCheckedException(ex);
               throw ex;     
           }
           catch (java.lang.Throwable th)
           {
               s.setUncheckedLocalException(th);
           }
         finally
         {
            try {
               container.postInvoke(this, 10, s);
            }
            catch (RemoteException ex)
            {
               s.setUncheckedLocalException(ex);
            }
            finally {
               container.putEJSDeployedSupport(s);
            }
         }
        // Returns the session result from the bean, or null when the bean failed with an unchecked
        // exception and postInvoke did not throw.
        return result; 
      }

   /**
    * EJB method proxy. 
    */
      public VerifierResult stop(ID id, Map map)
         throws java.lang.Exception
      {
         EJSDeployedSupport s = container.getEJSDeployedSupport(this); 
         
         Object ejb = null;
                    Object [] allArgs = null; 
                    
VerifierResult result = null;
         try
         {
            if (container.doesJaccNeedsEJBArguments(this))
            {
               allArgs = new Object[2];
                          allArgs[0] = id;
                          allArgs[1] = map;
            }              

           ejb = container.preInvoke(this, 11, s, allArgs);

          // Delegates stop with the same id and map the caller supplied.
          result = (( VerifierEJBBean) ejb).stop(id, map);
         }
           catch (RemoteException ex )
           {
               s.setUncheckedLocalException(ex);
           }
           catch( java.lang.RuntimeException ex )
           {
              s.setUncheckedLocalException( ex ); 
           }
           catch (java.lang.Exception ex)
           {
               s.setCheckedException(ex);
               throw ex;     
           }
           catch (java.lang.Throwable th)
           {
               // Errors thrown inside stop are stored on the record as unchecked local exceptions,
               // like RemoteException and RuntimeException.
               s.setUncheckedLocalException(th);
           }
         finally
         {
            try {
               container.postInvoke(this, 11, s);
            }
            catch (RemoteException ex)
            {
               s.setUncheckedLocalException(ex);
            }
            finally {
               container.putEJSDeployedSupport(s);
            }
         }
        return result; 
      }

   /**
    * EJB method proxy. 
    */
      public VerifierResult verify(ID id, Map map)
         throws java.lang.Exception
      {
         EJSDeployedSupport s = container.getEJSDeployedSupport(this); 
         
         Object ejb = null;
                    Object [] allArgs = null; 
                    
VerifierResult result = null;
         try
         {
            if (container.doesJaccNeedsEJBArguments(this))
            {
               allArgs = new Object[2];
                          allArgs[0] = id;
                          allArgs[1] = map;
            }              

           ejb = container.preInvoke(this, 12, s, allArgs);

          // verify returns the bean's VerifierResult unchanged; the exception handling around it
          // is identical to every other proxy in the class.
          result = (( VerifierEJBBean) ejb).verify(id, map);
         }
           catch (RemoteException ex )
           {
               s.setUncheckedLocalException(ex);
           }
           catch( java.lang.RuntimeException ex )
           {
              s.setUncheckedLocalException( ex ); 
           }
           catch (java.lang.Exception ex)
           {
               s.setCheckedException(ex);
               throw ex;     
           }
           catch (java.lang.Throwable th)
           {
               s.setUncheckedLocalException(th);
           }
         finally
         {
            try {
               container.postInvoke(this, 12, s);
            }
            catch (RemoteException ex)
            {
               s.setUncheckedLocalException(ex);
            }
            finally {
               container.putEJSDeployedSupport(s);
            }
         }
        // A null here means either that the bean returned null or that an unchecked failure was
        // recorded and swallowed; callers cannot tell these apart from the return value alone.
        return result; 
      }

   /**
    * EJB method proxy. 
    */
      public VerifierResult verifyFromBuffer(ID id, Map map)
         throws java.lang.Exception
      {
         EJSDeployedSupport s = container.getEJSDeployedSupport(this); 
         
         Object ejb = null;
                    Object [] allArgs = null; 
                    
VerifierResult result = null;
         try
         {
            if (container.doesJaccNeedsEJBArguments(this))
            {
               allArgs = new Object[2];
                          allArgs[0] = id;
                          allArgs[1] = map;
            }              

           ejb = container.preInvoke(this, 13, s, allArgs);

          // Delegates to verifyFromBuffer on the bean under index 13, which the finally block
          // passes to postInvoke as well.
          result = (( VerifierEJBBean) ejb).verifyFromBuffer(id, map);
         }
           catch (RemoteException ex )
           {
               s.setUncheckedLocalException(ex);
           }
           catch( java.lang.RuntimeException ex )
           {
              s.setUncheckedLocalException( ex ); 
           }
           catch (java.lang.Exception ex)
           {
               s.setCheckedException(ex);
               throw ex;     
           }
           catch (java.lang.Throwable th)
           {
               s.setUncheckedLocalException(th);
           }
         finally
         {
            try {
               container.postInvoke(this, 13, s);
            }
            catch (RemoteException ex)
            {
               s.setUncheckedLocalException(ex);
            }
            finally {
               container.putEJSDeployedSupport(s);
            }
         }
        return result; 
      }

   /**
    * EJB method proxy. 
    */
      public VerifierResult verifyRollBack(ID id, Map map)
         throws java.lang.Exception
      {
         EJSDeployedSupport s = container.getEJSDeployedSupport(this); 
         
         Object ejb = null;
                    Object [] allArgs = null; 
                    
VerifierResult result = null;
         try
         {
            if (container.doesJaccNeedsEJBArguments(this))
            {
               allArgs = new Object[2];
                          allArgs[0] = id;
                          allArgs[1] = map;
            }              

           ejb = container.preInvoke(this, 14, s, allArgs);

          // verifyRollBack is forwarded like verify, with id and map passed unchanged.
          result = (( VerifierEJBBean) ejb).verifyRollBack(id, map);
         }
           catch (RemoteException ex )
           {
               s.setUncheckedLocalException(ex);
           }
           catch( java.lang.RuntimeException ex )
           {
              s.setUncheckedLocalException( ex ); 
           }
           catch (java.lang.Exception ex)
           {
               s.setCheckedException(ex);
               throw ex;     
           }
           catch (java.lang.Throwable th)
           {
               s.setUncheckedLocalException(th);
           }
         finally
         {
            try {
               container.postInvoke(this, 14, s);
            }
            catch (RemoteException ex)
            {
               s.setUncheckedLocalException(ex);
            }
            finally {
               // The record is handed back last, after postInvoke for index 14 has run.
               container.putEJSDeployedSupport(s);
            }
         }
        return result; 
      }

   /**
    * EJB method proxy. 
    */
      public void setup(ID id)
         throws java.lang.Exception
      {
         EJSDeployedSupport s = container.getEJSDeployedSupport(this); 
         
         Object ejb = null;
                    Object [] allArgs = null; 
                    
         // setup returns nothing, so no result variable is kept. The caller sees a failure only as
         // a rethrown checked exception or as an exception escaping from postInvoke.
         try
         {
            if (container.doesJaccNeedsEJBArguments(this))
            {
               allArgs = new Object[1];
                          allArgs[0] = id;
            }              

           // Index 15 belongs to setup alone and is reused by postInvoke below.
           ejb = container.preInvoke(this, 15, s, allArgs);

          (( VerifierEJBBean) ejb).setup(id);

         }
           catch (RemoteException ex )
           {
               s.setUncheckedLocalException(ex);
           }
           catch( java.lang.RuntimeException ex )
           {
              s.setUncheckedLocalException( ex ); 
           }
           catch (java.lang.Exception ex)
           {
               s.setCheckedException(ex);
               throw ex;     
           }
           catch (java.lang.Throwable th)
           {
               s.setUncheckedLocalException(th);
           }
         finally
         {
            try {
               container.postInvoke(this, 15, s);
            }
            catch (RemoteException ex)
            {
               s.setUncheckedLocalException(ex);
            }
            finally {
               container.putEJSDeployedSupport(s);
            }
         }
      }

   /**
    * EJB method proxy. 
    */
      public void tearDown(ID id)
         throws java.lang.Exception
      {
         EJSDeployedSupport s = container.getEJSDeployedSupport(this); 
         
         Object ejb = null;
                    Object [] allArgs = null; 
                    
         try
         {
            if (container.doesJaccNeedsEJBArguments(this))
            {
               allArgs = new Object[1];
                          allArgs[0] = id;
            }              

           // tearDown, at index 16, follows the same bracket as setup: it takes one id argument
           // and produces no result.
           ejb = container.preInvoke(this, 16, s, allArgs);

          (( VerifierEJBBean) ejb).tearDown(id);

         }
           catch (RemoteException ex )
           {
               s.setUncheckedLocalException(ex);
           }
           catch( java.lang.RuntimeException ex )
           {
              s.setUncheckedLocalException( ex ); 
           }
           catch (java.lang.Exception ex)
           {
               s.setCheckedException(ex);
               throw ex;     
           }
           catch (java.lang.Throwable th)
           {
               s.setUncheckedLocalException(th);
           }
         finally
         {
            try {
               container.postInvoke(this, 16, s);
            }
            catch (RemoteException ex)
            {
               s.setUncheckedLocalException(ex);
            }
            finally {
               // Even when tearDown throws a checked exception that is rethrown, this finally
               // returns the record before the exception leaves the method.
               container.putEJSDeployedSupport(s);
            }
         }
      }

}
