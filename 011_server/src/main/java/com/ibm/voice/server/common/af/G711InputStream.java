package com.ibm.voice.server.common.af;

import com.ibm.voice.server.common.log.ILogger;
import com.ibm.voice.server.common.log.ITracer;
import com.ibm.voice.server.common.log.LogFactory;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * A filter input stream that skips the header of a G.711 AU / RIFF WAVE file
 * and converts the data between a-law and mu-law when needed.
 */
abstract class G711InputStream extends AudioFilterInputStream implements G711Constants {
	private static final String CNAME = "G711InputStream";
	public static final ITracer   tracer      = LogFactory.createTracer( "IBM WVS", "Common");
	public static final ILogger   logger      = LogFactory.createLogger( "IBM WVS", "Common", "Common");

    private InputStream in;	
    private String mediaType; 
    private boolean headerParsed;
    private ByteBuffer headerBuffer;
    private int chunkIDdataPos;
    private int encodingFilter;    //6 = a-law, 7 = mu-law
    private int sampleDataSize = -1;    //from wav header, or -1 if no wav header
    private int bytesRead;		//count of bytes read
    private boolean convertEncoding;
    private int auHeaderSize = -1; 

	public G711InputStream(InputStream in, String mediaType, int encodingFilter) {
		super(in, mediaType);
		
	    if (tracer.isLevel2()) {
		    tracer.entry( null, CNAME, "constructor", "in="+in.hashCode() + " mediaType=" + mediaType + " encodingFilter=" + encodingFilter);
	    }
		this.in = in;
		this.mediaType = mediaType;
		this.encodingFilter = encodingFilter;
		this.chunkIDdataPos = -1;
		auHeaderSize = -1;
		headerParsed = false;
		convertEncoding = false;
		bytesRead = 0;
		
		//If we are using the alaw codec and the input stream supposedly
		//is mu-law data, then remember to convert to a-law.
		if (encodingFilter == 6 && mediaType != null && mediaType == AudioMedia.MEDIA_AUDIO_BASIC) {
			convertEncoding = true;
		}
		//If we are using the mulaw codec and the input stream supposedly
		//is a-law data, then remember to convert to mu-law.
		else if (encodingFilter == 7 && mediaType != null && mediaType == AudioMedia.MEDIA_AUDIO_BASICX) {
			convertEncoding = true;
		}
		//buffer for the header bytes, sized by the wavheader.size property
	    headerBuffer = ByteBuffer.wrap(new byte[Integer.getInteger("wavheader.size",100).intValue()]);
	    
	    if (tracer.isLevel2()) {
		    tracer.exit( null, CNAME, "constructor", "in="+in.hashCode() + " mediaType=" + mediaType + " encodingFilter=" + encodingFilter);
	    }
	}

	/**
	 * Reads the next byte of data from the input stream. the value
	 * byte is returned as a <code>int</code> in the range 0 to
	 * 255. If no byte is available because the end of the stream
	 * has been reached, the value -1 is returned. This method
	 * blocks until input data
	 * is available, the end of the stream is detected, or an exception is thrown.
	 * @return     the next byte of data, or <code>-1</code> if the end of the
	 *             stream is reached.
	 */
	public int read() throws IOException {
		//skip AU and WAV headers on the first read and convert data if needed
		int b = -1;
		
		if (!headerParsed) {
			if ( mediaType == AudioMedia.MEDIA_AUDIO_BASICX || mediaType == AudioMedia.MEDIA_AUDIO_BASIC ) {
				while (!parseAUHeader((b = in.read())));
				b = in.read(); //use in.read() since headerParser would return -1 now
			}
			else if (mediaType == AudioMedia.MEDIA_AUDIO_WAV ) {
				while (!parseWAVHeader((b = in.read())));
				b = in.read(); //use in.read() since headerParser would return -1 now
			}
			else {
				//Unknown media type: sniff the first four bytes for an AU or
				//WAV header, otherwise treat the data as raw.
				b = sniff(); 
			}
		}		
		else if (headerBuffer.hasRemaining())
			b = (int)headerBuffer.get() & 0xff;
		else {
			b = in.read();
			
		}
		
		//only if we know the sampleDataSize not equal to -1
		if (sampleDataSize != -1) {
			if (++bytesRead > sampleDataSize) b =	-1;
		}
		
		switch(b) {
		case -1:
			break; //EOF
		default:
			//encodingFilter here is alaw or ulaw
			b = convertEncoding(b);
		}		
		return b;
	}	 
	
	/**
	 * Reads up to <code>b.length</code> bytes from the input stream into
	 * the buffer array <code>b</code>.
	 *
	 * @param      b     the buffer into which the data is read.
	 * @return     the total number of bytes read into the buffer, or
	 *             <code>-1</code> if no byte was read.
	 * @exception  IOException  if an I/O error occurs.
	 */	
	public int read(byte b[]) throws IOException {
		return read(b, 0, b.length);
	}	 
	
	/**
	 * Reads up to <code>len</code> bytes from the input stream into the
	 * buffer array <code>b</code>, starting at <code>b[off]</code>, by calling
	 * <code>read()</code> repeatedly. The number of bytes actually read is
	 * returned, or <code>-1</code> if no byte was read (this includes a
	 * <code>len</code> of zero).
	 */	
	public int read(byte b[], int off, int len) throws IOException {
		int i,bB;
		int ct=0;
		
		for ( i=off; i < len+off; i++) {
			bB = read();	

			if(bB  == -1 ) {  //EOF
				break;
			}
			b[i] = (byte)bB;

			ct++;
		}
		
		ct = (ct == 0) ? -1: ct;		//no data -> EOF!
		
		return ct;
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
		growFullHeaderBuffer(b);
		if (headerBuffer.hasRemaining()) {
			//headerBuffer contains: RIFF chunkSize waveIDfmtIDsubchunkSize
			//TODO analyze format chunk for codec type and sample rate
			byte b1 = (byte)b;
			headerBuffer.put( b1 );
			int pos = headerBuffer.position();
			if (pos >= 35) {  //subchunk2ID = 36th, chunkSize 4th, skip chunkID
				byte b4 = headerBuffer.get(pos - 4);
				byte b3 = headerBuffer.get(pos - 3);
				byte b2 = headerBuffer.get(pos - 2);
				if (chunkIDdataPos == -1) {
					 if (b4=='d' && b3=='a' && b2=='t' && b1=='a') {
						chunkIDdataPos = pos;
	 				 }
				}
				else if (pos == chunkIDdataPos + 4) {
					 /**
					  * The data chunk size is stored little endian.
					  */
					 sampleDataSize = ((int)b1&0xff)<<24 | ((int)b2&0xff)<<16
					 | ((int)b3&0xff)<<8 | (int)b4&0xff;	
					 
					 int compressionCode;
					 compressionCode =  headerBuffer.get(20) | headerBuffer.get(21);
					 if (compressionCode != encodingFilter) {
						 convertEncoding = true;
					 }
					 
					 headerBuffer.limit(pos);                  
					 headerBuffer.position(pos);
					 headerParsed = true;
				}
			}
		}
		else {
			headerBuffer.flip();
			headerParsed = true;
		}				
		return headerParsed;
	}

	/**
	  * Parse the au header buffer
	  * @param b read-in int to parse
	  * @return headerParsed true if the parsing finished.
	  */
	 boolean parseAUHeader(int b) {
	 	growFullHeaderBuffer(b);
	 	if (headerBuffer.hasRemaining()) {
			byte b1 = (byte)b;
	 		headerBuffer.put( b1 );   //read 24 bytes header
	 		int pos = headerBuffer.position();
	 		
			if (pos == 24) {
				byte bb0 = headerBuffer.get(pos - 24);
				byte bb1 = headerBuffer.get(pos - 23);
				byte bb2 = headerBuffer.get(pos - 22);
				byte bb3 = headerBuffer.get(pos - 21);
				if (bb0=='.' && bb1=='s' && bb2=='n' && bb3=='d') {
					auHeaderSize = ((int)headerBuffer.get(pos - 20) & 0xff)<<24 | ((int)headerBuffer.get(pos - 19) & 0xff)<<16
					 | ((int)headerBuffer.get(pos - 18) & 0xff)<<8 | (int)headerBuffer.get(pos - 17) & 0xff;
					//get the frame encoding right, if not equal to filter's, then convert needed
					int encoding = ((int)headerBuffer.get(pos - 12) & 0xff)<<24 | ((int)headerBuffer.get(pos -11)  & 0xff)<< 16
						         | ((int)headerBuffer.get(pos - 10)  & 0xff)<<8 | (int)headerBuffer.get(pos - 9) & 0xff;
					if ((encodingFilter==7 && encoding==27) || (encodingFilter==6 && encoding==1)) {
						convertEncoding = true;						 
					}
					if (auHeaderSize == 24) {
						 headerBuffer.limit(pos);                  
						 headerBuffer.position(pos);
						headerParsed = true;
					}
				}
			}
			else if (auHeaderSize != -1 && pos == auHeaderSize){
				 headerBuffer.limit(pos);                  
				 headerBuffer.position(pos);
				headerParsed = true;
			}							
		}
		else {
			headerBuffer.flip();
			headerParsed = true;
		}
			
		return headerParsed;
	}

	/**
	 * A header longer than the buffer (extra WAV chunks before 'data', or a long AU header) doubles
	 * the buffer, keeping what was read, so the header is still skipped. At end of stream it stays
	 * full.
	 */
	private void growFullHeaderBuffer(int b) {
		if (!headerBuffer.hasRemaining() && b != -1) {
			int size = headerBuffer.capacity();
			headerBuffer = ByteBuffer.wrap(Arrays.copyOf(headerBuffer.array(), size * 2));
			headerBuffer.position(size);
		}
	}

	 /**
	 * Smart reading if media is unknown. Checks the header buffer of
	 * the input stream for either a RIFF 'RIFF' or 24 byte au '.snd header.
   	 * If neither of these exist, then the data is returned as read,
   	 * assumed to be either mulaw or alaw audio.
	 */
	int sniff() throws IOException{
		int b = -1;
		byte[] buf = new byte[4];
		for(int i=0; i<4; i++) {
			buf[i] = (byte)in.read();
		}
		headerBuffer.put(buf);	
		
		//can be AU sound or RIFF WAVe file
		if ( buf[0]=='.' && buf[1]=='s' && buf[2]=='n' && buf[3]=='d') {
			while (!parseAUHeader((b = in.read())));
			b = in.read(); //use in.read() since headerParser would return -1 now
		}
		else if (buf[0]=='R' && buf[1]=='I' && buf[2]=='F' && buf[3]=='F') {					
			while (!parseWAVHeader((b = in.read())));
			b = in.read(); //use in.read() since headerParser would return -1 now
		}
		else {
						//don't parse header- this means it is neither and is raw.
						//return what we have received, and
						//set the limit to 4, since that is how many bytes we read
						headerBuffer.flip();
						headerBuffer.limit(4);
						headerParsed = true;	
						b = (int)headerBuffer.get()&0xff;
					}
		
		return b;
	}	
}
