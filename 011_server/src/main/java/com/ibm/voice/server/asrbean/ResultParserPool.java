/*
 * Keeps a stack of idle ResultParser objects so callers can reuse parsers instead of building one
 * per parse; every access to the list is synchronized on it.
 */
package com.ibm.voice.server.asrbean;

import java.util.ArrayList;

final class ResultParserPool {
   /**
    * Adds parsers only until the pool holds initialSize and returns the total pool size, so a pool
    * that is already that large is left unchanged.
    */
   static int initPool(final int initialSize) {
      synchronized (pool) {
         for (int m = pool.size(), i = m; i < initialSize; i++) {
            try {
               final ResultParser rp = new ResultParser();
               pool.add(rp);
            } catch (Exception e) {
               throw new ASRBeanException("can't create ResultParser", e);
            }
         }
      }
      return pool.size();
   }

   /**
    * Takes the most recently returned parser, or builds a new one when the pool is empty; a
    * creation failure becomes an ASRBeanException.
    */
   static ResultParser getParser() {
      synchronized (pool) {
         if (pool.size() == 0) {
            try {
               return new ResultParser();
            } catch (Exception e) {
               throw new ASRBeanException("can't create ResultParser", e);
            }
         } else {
            return (ResultParser) pool.remove(pool.size() - 1);
         }
      }
   }

   static void returnParser(final ResultParser parser) {
      synchronized (pool) {
			pool.add(parser);
      }
   }

   private static ArrayList pool = new ArrayList();
}
