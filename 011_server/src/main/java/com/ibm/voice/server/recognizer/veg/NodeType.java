/*
 * Short codes for node kinds, stored in Node.type and compared when searching children. Emeta,
 * Eoneof, Erule and Etag all pass SRGS_ITEM as their class.
 */
package com.ibm.voice.server.recognizer.veg;

/**
 * Node type for VEG element definitions.
 */

class NodeType 
{
   //  major categories
   static final short  GRAMMAR  = 0x01;   
   static final short  META     = 0x02;   
   static final short  TOKEN    = 0x03;
   static final short  TAG      = 0x04;
   static final short  ONEOF    = 0x05;
   static final short  ITEM     = 0x06;
   static final short  RULE     = 0x07;
   static final short  LEXICON  = 0x08;
   static final short  CDATA    = 0x63;
   
   static final short SRGS_ITEM  = 0x0100;
   
}
