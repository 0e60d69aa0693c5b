/*
 * Queues Runnable work through invokeLater; QUIT is one shared Runnable whose run does nothing.
 */
package com.ibm.voice.server.utils;

interface BasicDispatcher {
  public static final Runnable QUIT = new Quitter();
  
  class Quitter implements Runnable {
    public void run() {}
  }

  public void invokeLater(Runnable event);
}
