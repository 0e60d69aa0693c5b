package com.ibm.voice.server.common.af;

import com.ibm.voice.server.common.log.ILogger;
import com.ibm.voice.server.common.log.ITracer;
import com.ibm.voice.server.common.log.LogFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * A filter output stream that writes AU or WAVE data, converting
 * between a-law and mu-law when needed.
 */

abstract class G711OutputStream extends AudioFilterOutputStream implements G711Constants {
	private static final String CNAME = "G711OutputStream";
	public static final ITracer   tracer      = LogFactory.createTracer( "IBM WVS", "Common");
	public static final ILogger   logger      = LogFactory.createLogger( "IBM WVS", "Common", "Common");
	
	OutputStream out = null;
	String mediaType = null;
	
	boolean headerParsed = false;
	ByteBuffer headerBuffer = null;
	int chunkIDdataPos = -1;
	int encodingFilter = -1;    //6 = a-law, 7 = mu-law
	boolean convertEncoding = false;

	public G711OutputStream(OutputStream out, String mediaType, int encodingFilter) {
		super(out, mediaType);
		
		if (tracer.isLevel2()) {
		    tracer.entry( null, CNAME, "constructor", "out="+out.hashCode() + " mediaType=" + mediaType + " encodingFilter=" + encodingFilter);
	    }
		this.out = out;
		this.mediaType = mediaType;
		this.encodingFilter = encodingFilter;
		
		//If we are using the alaw codec and the output is supposed to be mulaw
		//then convert to mulaw 
		if (encodingFilter == 6 && mediaType != null && mediaType == AudioMedia.MEDIA_AUDIO_BASIC) {
			convertEncoding = true;
		}
		//If we are using the mulaw codec and the output is supposed to be a-law, 
		//then convert to a-law
		else if (encodingFilter == 7 && mediaType != null && mediaType == AudioMedia.MEDIA_AUDIO_BASICX) {
			convertEncoding = true;
		}

		if (tracer.isLevel2()) {
		    tracer.exit( null, CNAME, "constructor", "out="+out.hashCode() + " mediaType=" + mediaType + " encodingFilter=" + encodingFilter);
	    }
		
	}
	
	/**
	 * Writes the specified byte to this output stream. 
	 * @param      b   the <code>int</code> to write.
	 * @exception  IOException  if an I/O error occurs. In particular,
	 *             an <code>IOException</code> is thrown if the output
	 *             stream is closed.
	 */
	public void write(int b) throws IOException{
		if (mediaType==AudioMedia.MEDIA_AUDIO_BASIC || mediaType==AudioMedia.MEDIA_AUDIO_BASICX) {
			//oddly, both audio/basic and audio/x-alaw-basic are the same file format
			//it will be interpreted as such- AU sound
			b = convertEncoding(b);
			out.write(b);
			
		}
		else {
			//WAV output: buffer the header until the data chunk is found
			if (!headerParsed) {
				boolean full = headerBuffer != null && !headerBuffer.hasRemaining();
				if (parseWAVHeader(b)){
					//if true, then write out the headerBuffer which contains the fmt chunk
					while (headerBuffer.hasRemaining()) {
						out.write(headerBuffer.get());
					}
					if (full) {
						out.write(convertEncoding(b));
					}
				}
			}
			else {
				b = convertEncoding(b);
				out.write(b);
			}
		}
	}
	
	/**
	 * Writes b.length bytes from the specified byte array 
	 * to this output stream. 
	 * @param      b   the data.
	 * @exception  IOException  if an I/O error occurs.
	 * @see        java.io.FilterOutputStream#write(byte[], int, int)
	 */
	public void write(byte[] b) throws IOException{
		write(b, 0, b.length);
	}
	
	/**
	 * Writes <code>len</code> bytes from the buffer, starting at
	 * <code>off</code>, one at a time through <code>write(int)</code>.
	 * @param b        Input buffer
	 * @param off      Offset in buffer
	 * @param len      Number of bytes to write, len + off <= b.length
	 */
	public void write(byte b[], int off, int len) throws IOException{
		  int i;
	
		  //header bytes are also passed through write(int)
		  for (i=off; i < len+off; i++)
		  	write(b[i]);		  
	}	

	/**
	 * Handles encoding conversion of packet if needed
	 * @param the byte to convert
	 * @return the converted byte, or the original byte if
	 * encoding does not need conversion
	 */	
	int convertEncoding(int b) {
		if (convertEncoding) {
			switch (encodingFilter) {
				case 6:
					b = (int)u8toa8_lut[(byte)b&0xff];
					break;
				case 7:
					b = (int)a8tou8_lut[(byte)b&0xff];
					break;				
			}
		}
		return b;
	}

	/**
	 * Parse the header buffer to find RIFF ChunkID 'data' to denote the start and
	 * corresponding length of data.
	 * @param b int value byte to browse in stream to look for RIFF ChunkID data
	 * @return boolean true once header parsing has finished, else false.
	 */
	boolean parseWAVHeader(int b) {
		if (headerBuffer == null) {
		   headerBuffer = ByteBuffer.wrap(new byte[Integer.getInteger("wavheader.size",100).intValue()]);
		}
		
		if (headerBuffer.hasRemaining()) {
			//headerBuffer contains: RIFF chunkSize waveIDfmtIDsubchunkSize
			//TODO analyze format chunk for codec type and sample rate
			byte b1 = (byte)b;
			headerBuffer.put( b1 );
			int pos = headerBuffer.position();
			if (pos >= 35) {  //subchunk2ID = 36th, chunkSize 4th, skip chunkID
				 if (chunkIDdataPos == -1) {
				 	byte b4 = headerBuffer.get(pos - 4);
					byte b3 = headerBuffer.get(pos - 3);
					byte b2 = headerBuffer.get(pos - 2); 
				 	if (b4=='d' && b3=='a' && b2=='t' && b1=='a') {
					 chunkIDdataPos = pos;
	  				 }
				}
				 else if (pos == chunkIDdataPos + 4) {
					 //data chunk size has been read; the header ends here
					 int compressionCode;
					 compressionCode =  headerBuffer.get(20) | headerBuffer.get(21);
					 if (compressionCode != encodingFilter) {
						 convertEncoding = true;
					 }
					 
					 headerBuffer.limit(pos);                  
					 headerBuffer.position(0);
					 headerParsed = true;
				 }
			}
		}
		
		else {
			headerBuffer.flip();
			headerParsed = true;
			logger.textMessage(null, 4L ,CNAME,"parseWAVHeader","in="+out.hashCode() + " mediaType=" + mediaType + " encodingFilter=" + encodingFilter);
		}				
		return headerParsed;
	}	
}
