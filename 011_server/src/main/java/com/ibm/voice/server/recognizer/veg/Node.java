package com.ibm.voice.server.recognizer.veg;

import java.io.Serializable;

import org.xml.sax.Attributes;

/**
 * <code>Node</code> is a tree representation of the elements in VEG.dtd.
 */

abstract class Node extends NodeType implements Serializable
{
   static final long SERIAL_UID = 61L;               // class / constant
   static final long serialVersionUID = SERIAL_UID;
   
   //  root/parent(p) and children(c) of the node
   int  uid;
   short type, clas;
   Node p;
   /**
    * Children are transient: a serialized node keeps its fields and parent link but loses its
    * subtree.
    */
   transient Node[] c = null; 
   
   /**
    * @param type of the Node
    * @param clas of the Node
    */
   
   protected Node( short type, short clas)
   {
      p = null;
      this.type = type;
      this.clas = clas;
      uid = 0;
   }
   
   protected Node() {
      this( (short) 0, (short) 0 );
   }
   
   /**
    * Adds a child to the node
    * @param node the <code>Node</code> to add
    */

   protected final void addChild(Node node)
   {
      // The array grows by exactly one slot per call, copying every existing child, so n additions
      // copy O(n²) references; order is insertion order, which toString follows.
      if ( c == null )
      {
         c = new Node[1];
         c[0]=node;
      }
      else
      {
         Node[] tmp = new Node[ c.length+1];
         System.arraycopy( c, 0, tmp, 0, c.length);
         c = null;
         c = tmp;
         c[c.length-1] = node;
      }
      
      // clear() reads this parent link, so a node must be added through addChild before it is
      // cleared.
      node.p = this;
   }
   
   /**
    * Empties the values that are at the Node and below it
    */
   
   protected final void clear( )
   {
      if ( c != null )
         for ( int i = 0; i < c.length; i++)
         {
            c[ i].clear( );
		 }
	
      // Removes this node from the parent's array by identity; the new array is one shorter, so
      // this node must appear in p.c exactly once. As the only child it leaves an empty array, not
      // null.
      if ( p.c != null )
      {
         Node[] tmp = new Node[p.c.length-1];
         for( int i = 0, pos=0; i< p.c.length; i++)
         {
            if ( p.c[i] != this )
            {
               System.arraycopy( p.c, i, tmp, pos, 1);
               pos++;
            }
         }
         p.c = tmp;
	  }

      // Drops both links so the detached node holds no references into the tree.
      c = null;
      p = null;
	  }
   
   /**
    * Gets the element name
    * 
    * @return the element name
    */
   
   protected String getElementName()
   {
      // Null means derive the tag from the class name; subclasses override when that gives the
      // wrong name, as one-of does.
      return null;
   }
   
   /**
    * Sets the attributes into the Node
    * 
    * @param attr
    *           the attributes of the element
    */
   
   void setAttributes( Attributes attr )
                      throws IllegalArgumentException
   {
   }
   
  /**
   * Gets the attributes
   * 
   * @return the attributes
   */
  
  Attr[] getAttributes( )
  {
     // Null means the element has no attributes to write.
     return null;
  }
   
  /**
   * Validates the attributes
   * 
   * <li> attribute existence checking
   */
  
  void validate() throws IllegalStateException
  {
  }
   
  /**
   * Gets the corresponding <code>int</code> attribute of interest given an identifier
   * 
   * @param nam
   *           - attribute identifier
   * @return
   *           - the value of the attribute
   * @throws IllegalArgumentException
   *            if the specified identifier does not correspond to an
   *            integral attribute, or if the value of the attribute
   *            identifier is invalid
   */
  int getAttributeAsInt( short nam )
                                 throws IllegalArgumentException
  {
     // Subclasses answer their own identifiers and defer here for the rest, so an identifier
     // nobody handles ends in this exception.
     throw new IllegalArgumentException( "Unsupported attribute:" +nam);
  }
   
  /**
   * Gets the corresponding <code>long</code> attribute of interest given an identifier
   * 
   * @param nam
   *           - attribute identifier
   * @return
   *           - the value of the attribute
   * @throws IllegalArgumentException
   *            if the specified identifier does not correspond to an
   *            long attribute, or if the value of the attribute
   *            identifier is invalid
   */
  long getAttributeAsLong( short nam )
                                  throws IllegalArgumentException
  {
     throw new IllegalArgumentException( "Unsupported attribute:" +nam);
  }

  /**
   * Gets the corresponding <code>float</code> attribute of interest given an identifier
   * 
   * @param nam
   *           - attribute identifier
   * @return
   *           - the value of the attribute
   * @throws IllegalArgumentException
   *            if the specified identifier does not correspond to an
   *            float attribute, or if the value of the attribute
   *            identifier is invalid
   */
  
  float getAttributeAsFloat( short nam )
                                    throws IllegalArgumentException
  {
     throw new IllegalArgumentException( "Unsupported attribute:" +nam);
  }
  
  /**
   * Gets the corresponding String attribute of interest given an identifier
   * 
   * @param nam
   *           - attribute identifier
   * @return
   *           - the value of the attribute
   * @throws IllegalArgumentException
   *            if the specified identifier does not correspond to an
   *            string attribute, or if the value of the attribute
   *            identifier is invalid
   */
  String getAttributeAsString( short nam )
               throws IllegalArgumentException
  {
     throw new IllegalArgumentException( "Unsupported attribute:" +nam);
  }

  /**
   * Gets the corresponding <code>boolean</code> attribute of interest given an identifier
   * 
   * @param nam
   *           - attribute identifier
   * @return
   *           - the value of the attribute
   * @throws IllegalArgumentException
   *            if the specified identifier does not correspond to an
   *            Boolean attribute, or if the value of the attribute
   *            identifier is invalid
   */
  
  boolean getAttributeAsBoolean( short nam )
                                        throws IllegalArgumentException
  {
     throw new IllegalArgumentException( "Unsupported attribute:" +nam);
  }
  
   /**
    * Returns a string representation of the Node and its children
    */
   
   public String toString( )
   {
       // The top level starts with no indentation.
       return toString( 0 );
   }
   
   /**
    * Returns a string representation of the <code>Node</code> and its children
    * 
    * @param indent
    *           - used for formatting
    * @return
    *           - string representation
    */
   
   String toString( int indent )
   {
	   StringBuffer sb = new StringBuffer( pad(indent));
	   String ename = null;
      
      ename = this.getElementName();
      if ( ename == null )
      {
         ename = this.getClass( ).getName();
         // The +2 drops the dot and first letter, then the suffix after '_' is cut: Etag gives
         // tag, Erule_Enroll gives rule.
         ename = ename.substring( ename.lastIndexOf( '.')+2);
		if ( ename.indexOf( '_' ) > -1 )
	        ename = ename.substring(0,ename.lastIndexOf('_'));
      }
      
      sb.append( "<").append( ename);
      
      Attr[] a = getAttributes( );
      
      String pv = null;
      
      if ( a != null )
         for( int i = 0; i < a.length; i++) 
         {
            pv = a[i].toString( );
            if ( pv !=null )
               sb.append( ' ').append( a[i]);
         }
      sb.append( '>' )
        .append( '\n');
      
      // Each level of children is indented two more spaces than its parent.
      if ( c != null)
         for( int i = 0; i < c.length; i++)
            sb.append( c[i].toString( indent+2));
      
      sb.append( pad(indent))
        .append( "</").append( ename).append( ">\n");
      
      return sb.toString( );
   }

  /**
   * Returns a string representation of the <code>Node</code> and its children
   * 
   * @param tBuf StringBuffer
   * @return
   *           - string representation
   */
  
  public StringBuffer toString( StringBuffer tBuf )
  {
     
     String ename = null;
     
     ename = this.getElementName();
     if ( ename == null )
     {
        ename = this.getClass( ).getName();
        // As in toString(int), the suffix after '_' is cut here, so Erule_Enroll gives
        // rule; no indentation or newlines are written.
        ename = ename.substring( ename.lastIndexOf( '.')+2);
        if ( ename.indexOf( '_' ) > -1 )
           ename = ename.substring(0,ename.lastIndexOf('_'));
     }
     
     tBuf.append( "<").append( ename);
     
     Attr[] a = getAttributes( );
     
     String pv = null;
     
     if ( a != null )
        for( int i = 0; i < a.length; i++) 
        {
           pv = a[i].toString( );
           if ( pv !=null )
              tBuf.append( ' ').append( a[i]);
        }
     tBuf.append( '>' );
     
     if ( c != null)
        for( int i = 0; i < c.length; i++)
           c[i].toString( tBuf);
     
     // Appends into the caller's buffer and returns that same buffer.
     tBuf.append( "</").append( ename).append( ">");
     
     return tBuf;
  }
   
  final static String pad( int indent )
  {
	  // indent must lie between 0 and the length of this blank literal; a negative or larger value
	  // throws StringIndexOutOfBoundsException.
	  return ("                                                              "+
	  		"                                      ").substring( 0, indent );
  }
  
}
