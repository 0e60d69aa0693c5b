package com.ibm.voice.server.synth.impl;

import com.ibm.voice.server.common.ID;
import com.ibm.voice.server.common.SDP;
import com.ibm.voice.server.synth.SpeechData;
import com.ibm.voice.server.synth.SynthesizerError;

import java.io.UnsupportedEncodingException;
import java.nio.charset.CharacterCodingException;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * A MRCP v2 speak message. This is a subclass of OutputMessage and holds the two parameters necessary
 * to perform an MRCP v2 SPEAK - the headers and the data to be spoken.
 */
public class SpeakOutputMessage extends OutputMessage{
    
    /**
     * Create a SpeakOutputMessage
     *
     *@param id the synthesizer ID.
     *@param headers the MRCP v2 SPEAK message headers.
     *@param data the speech data to be rendered.
     *@return a SpeakOutputmessage
     */
    static SpeakOutputMessage SPEAK(ID id, HashMap headers, SpeechData[] data){
        return new SpeakOutputMessage(id,headers,data);
    }
    
    /**
     * Creates the set-params message for the session's default voice from the
     * session properties and the headers of this message.
     *
     *@param sp the session properties.
     *@return an OutputMessage.
     */
    OutputMessage SETPARAMS(SessionProperties sp) throws UnsupportedEncodingException, CharacterCodingException{
        // Uses the default voice current at the time of the call, not one fixed when this message
        // was created.
        OutputMessage msg = OutputMessage.SETPARAMS(id,sp.getDefaultVoice(),sp,headers);
        return msg;      
    }
    
    /**
     * Performs an SDP get on the specified session, then creates the message for the
     * SPEAK request.
     *
     *@param rn the voice to use.
     *@param sp the session properties holding the default speech parameters.
     *@return an OutputMessage.
     *@throws SynthesizerError if the request properties could not be built.
     */
    OutputMessage SPEAK(String rn, SessionProperties sp) throws SynthesizerError, UnsupportedEncodingException, CharacterCodingException{
        RequestProperties rp = new RequestProperties(rn, headers, sp);
        // Codec and URIs are read from the session's table each time a speak message is built.
        Hashtable sdpProp = SDP.get(id.getSession());
        String codec = (String)sdpProp.get("output-codec");
        String curi = (String)sdpProp.get("tts-control-uri");
        String muri = (String)sdpProp.get("tts-media-uri");

        return OutputMessage.SPEAK(id,muri,curi,codec,rp,data);
    }

    /**
     * The header can only switch barge-in off. "false" in any case disables it, while any other
     * value keeps the configured default, so it cannot enable barge-in when the default is off.
     */
    boolean bargeInEnabled(){
        boolean bi = Config.DEFAULT_BARGE_IN_FOR_SPEAK;
        if(headers != null){
            String bih = (String)headers.get("kill-on-barge-in");
            if(bih != null && bih.equalsIgnoreCase(BARGE_IN_DISABLED))
                bi = false;
        }        
        return bi;
    }

    String getSpeechLanguage(){
        // Null when there are no headers or no speech-language header.
        return (headers != null)?(String)headers.get("speech-language"):null;
    }
    
    SpeakOutputMessage(ID id, HashMap headers, SpeechData[] data){
        super(id,5);
        this.headers = headers;
        this.data = data;        
    }
    
    private HashMap headers;
    private SpeechData[] data;    
    private static final String BARGE_IN_DISABLED = "false";
}
