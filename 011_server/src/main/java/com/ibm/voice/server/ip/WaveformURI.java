package com.ibm.voice.server.ip;

import com.ibm.voice.server.common.ID;
import com.ibm.voice.server.recognizer.Config;

import java.io.Serializable;

/** Represents the URIs to the waveform files produced by the media converter
  * after recognition. This information is used by the application layer
  * to save recognition results to HTTP.
  */
public class WaveformURI implements Serializable{

	/**
	 * Class constructor.
	 */
	public WaveformURI(){
	}

	/** Constructor that sets the mc waveform URI data
	 * @param uri		full path to the file on the MC
	 * @param size		size of the file
	 * @param duration	duration of the file
	 */
	public WaveformURI(String uri, String size, String duration){
		this.uri = uri;
		this.size = size;
		this.duration = duration;
	}

    /** Constructor that sets the mc waveform URI
     * @param uri	full path to the file on the MC
     */
    public WaveformURI(String uri){
        this.uri = uri;
    }

	/**
	 * @return	the size of the generated waveform
	 */
	public String getSize() {
		return size;
	}

	/**
	 * @param string
	 */
	public void setSize(String string) {
		size = string;
	}

	/**
	 * @return the duration of the waveform
	 */
	public String getDuration() {
		return duration;
	}

	/**
	 * @param string
	 */
	public void setDuration(String string) {
		duration = string;
	}

	/**
	 * @return the full path to the waveform as seen by the MC
	 */
	public String getURI() {
		return uri;
	}

	/**
	 * @param string
	 */
	public void setURI(String string) {
		uri = string;
	}

    /** Method that assembles the waveform URI based on the waveform properties.
     * @return URI to the waveform file with its size and duration
     */
    public String toString(){
        if (uri != null){
			// The format is "<url>;size=S;duration=D". A size or duration that was never set is
			// written as "null".
			return new StringBuffer().append("<" + toUrlString())
									 .append(">;size=" + size)
									 .append(";duration=" + duration).toString();
        }
        else
            return null;
    }

    /** Method that takes the local waveform URI and returns the partial HTTP URI that
      * is visible by the application layer (starts at the HTTP root).
      * @return  HTTP Url suffix as seen by the app.layer (starting at root)
      */
    public String toUrlString(){
        if (uri != null){
            String baseURL = httpBase;
            // Only the file name after the last "/" is kept and appended to httpBase. "/a/b/x.pcm"
            // gives httpBase + "x.pcm". A uri with no "/" is used whole, because lastIndexOf
            // returns -1.
            String URL = uri.substring(uri.lastIndexOf("/")+1,uri.length());
            return baseURL.concat(URL);
        }
         else
            return null;
	}

    public String toUriString(){
        return toString();
    }

	/** Method that assembles the URI for saving waveforms to HTTP
	  * @param id	the unique recognition id
	  * @return	URI pointing to the file to be saved on the local drive
	  */
	public static String getSaveWaveformName(ID id){
		StringBuffer name = new StringBuffer();
		name.append("file:");

		//assume the directory path is absolute if it starts with a slash
		if(!directory.startsWith("/"))
			name.append('/');

		//add the directory path from the configuration file
		name.append(directory);

		//append the unique id and extension
		name.append(id.getSession()).append(".");
		// A turn id of -1 leaves the turn out. With directory "/tmp/" and session "S1", turn 3
		// gives "file:/tmp/S1.3.mc.asr.pcm" and -1 gives "file:/tmp/S1.mc.asr.pcm".
		if(id.getTurnId()!=-1)
			name.append(id.getTurnId()).append(".");
		
		name.append("mc.asr.pcm");
		
		return name.toString();
	}

	private String size = null;
	private String uri = null;
	private String duration = null;
	/**
	 * Both values are read once, when the class loads. Later configuration changes are not seen.
	 */
	private static String directory = Config.getHttpServerDirectory();
	private static String httpBase = Config.getHttpServerBase();
}
