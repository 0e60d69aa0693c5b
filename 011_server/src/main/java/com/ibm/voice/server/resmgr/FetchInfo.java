package com.ibm.voice.server.resmgr;

import com.ibm.voice.server.cachemgr.CacheObject;

import java.util.Hashtable;

/**
 * Data and properties of one fetch. Getters throw FetchStateException when the fetch is not in a
 * state that carries them.
 */
public interface FetchInfo {

   //The info or state flavors ...
   public static final int FLAVOR_SERIALIZABLE = 0;
   /**
    * Together with FLAVOR_SERIALIZABLE (0), these values tell a caller how to treat the object
    * from getData().
    */
   public static final int FLAVOR_BYTES = 1;
   public static final int FLAVOR_STREAM = 2;
   public static final int FLAVOR_UNKNOWN = 3;

   //Place a URI on the fetch event ...
   public void setURI(String uri);
   public String getURI();

   //Place the data from the fetched uri on the fetch event ...
   public void setData(Object data, int dataFlavor);
   public Object getData() throws FetchStateException;
   public int getDataFlavor() throws FetchStateException;

   //Place a specific property on the fetch event ...
   public void setProperty(String propertyName, String propertyObj);
   public Object getProperty(String propertyName) throws FetchStateException;

   public void setProperties(Hashtable properties);
   public Hashtable getProperties() throws FetchStateException;
   
   /** If the FetchInfo object is put into the the FetchInfo 
    *  directly as a data object, this value indicates that the 
    *  FetchManager should cache the response (and 'Cache-Control' headers) only.
    */
   public static final byte[] CACHE_DIRECTIVES_ONLY = CacheObject.CACHE_DIRECTIVES_ONLY;

   
}
