package com.ibm.voice.server.siv;

import java.io.Serializable;

/**
 * The ConnectionFactory is used by a Siv client to provide
 * connections to the SIV control channel.
 */
public interface SivConnectionFactory extends Serializable {  
  
  /**
   * getConnection is used to obtain SIV control channel connection to the
   * underlying Siv Resource Adapter
   *
   * @param    ckey connection key
   * @return   A  Control channel connection to Siv RA
   * @exception Exception If the connection is not available 
   * @see #releaseConnection
   */
  public SivConnection getConnection(String ckey) throws Exception;

  /**
   * releaseConnection is used to release an existing connection,  obtained with getConnection call
   *
   * @param    ckey connection key
   * @see #getConnection
   */
  public SivConnection releaseConnection(String ckey);

} // end interface SivConnectionFactory
