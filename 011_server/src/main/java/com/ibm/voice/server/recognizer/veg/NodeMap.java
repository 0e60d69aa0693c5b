/*
 * Maps each grammar element keyword to the Node class that models it and creates a fresh node for
 * a keyword by reflection. One map is built in the static initializer, and every getMap variant
 * returns it or null.
 */
package com.ibm.voice.server.recognizer.veg;

import java.util.HashMap;

import org.xml.sax.SAXException;

/**
 * <code>NodeMap</code> is a map of allowed elements in a VEG.dtd.
 */

final class NodeMap extends HashMap
{
  
   /**
    * Matches the seven entries put in the static block.
    */
   private final static int MAP10_SIZE = 7;
   
   private NodeMap( int size )
   {
      super( size);
   }
   

   public  Node makeNode( String keyword) throws SAXException
   {
      Node n  = null;

      try
      {
          // The keyword must be one of the mapped names. The class is built with its no-argument
          // constructor, so meta gives a plain Emeta, never a subclass.
          n  = (Node) ((Class) get( keyword)).newInstance();
      }
      catch( InstantiationException ie)
      {
        // Reflection failures become SAXException, so a parser caller sees them as a parse error.
        throw new SAXException( "NodeMap::failed to create element <"+
                                 keyword+">", ie);
      }
      catch ( IllegalAccessException iae)
      {
        throw new SAXException( "NodeMap::failed to create element <"+
                                keyword+">", iae);
      }

      return n;
   }
   
   public final static NodeMap getMap( int version)
   {
      if ( version == 10 ) return ( map10 );
      return null;
   }
   
   public final static NodeMap getMap( String version)
   {
      if ( version !=null)
      {
         if ( version.equals( "1.0"))
            return ( map10 );
         return null;
      }
      // A null version selects the default map, and any version other than 1.0 gives null.
      return (map10);
   }
   
   //  Grammar elements map.
   
   public final static NodeMap getMap( )
   {
      return ( map10 );
   }
   
   private final static NodeMap map10 = new NodeMap( MAP10_SIZE);
   
   final static String $grammar = "grammar";
   final static String $meta = "meta";
   final static String $tag  = "tag";
   final static String $oneof = "one-of";
   final static String $item = "item";
   final static String $rule = "rule";
   final static String $lexicon = "lexicon";
   
   static 
   {
      map10.put( $grammar, Egrammar.class);
      map10.put( $meta,    Emeta.class);
      map10.put( $tag,     Etag.class);
      map10.put( $oneof,   Eoneof.class);
      map10.put( $item,    Eitem.class);
      map10.put( $rule,    Erule.class);
      map10.put( $lexicon, Elexicon.class);
   }
   
}
