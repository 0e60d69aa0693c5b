package com.ibm.voice.server.dispatcher;

import javax.ejb.EJBLocalObject;

/**
 * A local interface for the SpeechListenerMgrEJB
 */
public interface SpeechListenerMgrEJBLocal extends SpeechListenerMgr, EJBLocalObject {
}
