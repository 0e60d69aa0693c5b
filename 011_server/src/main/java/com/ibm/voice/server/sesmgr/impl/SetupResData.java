/*
 * Result of a setup or describe call: the session id, the server RTP port as text, and the answer
 * SDP bytes.
 */
package com.ibm.voice.server.sesmgr.impl;

import java.io.Serializable;

public class SetupResData implements Serializable{
    public   String RTPServerPort = null;
    public   String sid = null;
    public   byte[] SDP;

    public byte[] getSDP() {
        return SDP;
    }

    public String getRTPServerPort() {
        return RTPServerPort;
    }

    public String getsid() {
        return sid;
    }
    
}
