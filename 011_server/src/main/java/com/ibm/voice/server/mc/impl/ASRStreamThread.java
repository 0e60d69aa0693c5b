/*
 * Bridges one call session's incoming RTP media to a speech recognizer and a DTMF listener. The
 * constructor opens a TCP server socket whose address it publishes in the session's SDP table, and
 * it takes the session's UDP socket from that table. run() then loops on that UDP socket, reading
 * each packet's header and routing audio or telephone-event payloads. Control events from the
 * recognizer and the prompt side set the turn flags (recognize, sendAudio, sendDTMF, saveAudio,
 * bargeinEnabled) that the receive loop reads, and turnDone() clears them when a turn ends.
 * teardown() ends the last turn and moves or deletes any saved waveform files.
 */
package com.ibm.voice.server.mc.impl;

import com.ibm.voice.server.common.ID;
import com.ibm.voice.server.common.SDP;
import com.ibm.voice.server.common.Work;
import com.ibm.voice.server.common.log.ILogger;
import com.ibm.voice.server.common.log.ITracer;
import com.ibm.voice.server.common.log.LogFactory;
import com.ibm.voice.server.mc.MediaConverterException;
import com.ibm.voice.server.rr.ResRequest;
import com.ibm.voice.server.rr.ResResolver;
import com.ibm.voice.server.rr.ResResponse;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.StringTokenizer;

public class ASRStreamThread implements Work, ASRControlListener, TTStoASREventListener {
	ID id = null;
	DatagramSocket dgsRTP = null;
	ServerSocketChannel sscASR = null;
	SocketChannel scASR = null;
	FileOutputStream fosIncomingRTP = null;
	FileChannel fcWaveForm = null;
	StreamListener dtmfStreamListener = null;
	StreamListener asrStreamListener = null;
	/**
	 * The DatagramPacket in run() wraps this same array, so processRTPPacket and processDtmf read
	 * the header and payload of the latest packet straight from here.
	 */
	byte[] rtpBuffer = new byte[3200];
	/**
	 * Every save-waveform file named during the session is collected here, and teardown()
	 * relocates or deletes each one.
	 */
	ArrayList waveFormFiles = new ArrayList();
	ASRtoTTSEventListener asrToTTSEventListener = null;
	int iPacketsReceived = 0;
	/**
	 * Holds the sequence number the next packet should carry; 0 means nothing has been received
	 * since the turn began.
	 */
	int iExpectedSeqNum = 0;
	/**
	 * RTP timestamp of the last end-of-event DTMF packet, used to report each digit once even when
	 * its end packet repeats.
	 */
	int iLastDTMFEventTimeStamp = 0;
	/**
	 * Audio bound for the recognizer gathers here until the next chunk would not fit or the turn's
	 * input ends, and only then is it written to the socket.
	 */
	ByteBuffer bbASRAudio = ByteBuffer.wrap(new byte[MediaConverterBase.ASR_BUFFER_SIZE]);
	/**
	 * Turn state made of NONE, ASR_RECOGNIZE, DTMF_RECOGNIZE or BOTH; the recognize events move it
	 * upward and turnDone() sets it back to NONE.
	 */
	int recognize = NONE;
	int rtpReceivingPort = -1;
	/**
	 * Counts every audio byte passed to sendAudio during the current turn, whether or not it has
	 * been written yet; the prompt events divide it by ONE_MS_AUDIO to get their time value.
	 */
	int iBufferedAudioBytes = 0;
	/**
	 * Counts bytes written to the recognizer socket; turnDone() leaves it unchanged, so it keeps
	 * growing over all turns.
	 */
	int iAudioBytesSent = 0;
	String recognitionMode = null;
	/**
	 * Divisor that turns a byte count into the time values sent to the recognizer: 8 by default,
	 * and 44 when the session's input codec is "linear".
	 */
	float ONE_MS_AUDIO = 8;
	/**
	 * Cleared once by teardown(); the receive loop stops on it and error logging checks it so that
	 * failures seen during shutdown are not logged.
	 */
	boolean running = true;
	boolean bargeinEnabled = false; // barge-in only enabled for specific period of time during TTS output
	/**
	 * Audio reaches the recognizer only while this is set, and DTMF digits reach their listener
	 * only while sendDTMF is set.
	 */
	boolean sendAudio = false;
	boolean sendDTMF = false;
	/**
	 * Set when a save-waveform URI is in force, so each buffer flush is also written to
	 * fcWaveForm.
	 */
	boolean saveAudio = false;

	/**
	 * The codes act as a small state set: starting ASR or DTMF recognition from NONE moves to that
	 * state, and starting the other one afterwards moves to BOTH.
	 */
	private static final int NONE = 0;
	private static final int ASR_RECOGNIZE = 1;
	private static final int DTMF_RECOGNIZE = 2;
	private static final int BOTH = 3;

	private static final int RTP_PACKET_HEADER_LEN = 12;
	private static final int RTP_BUF_SIZE = 3200;
	private static final String CRLF = "\r\n";
	/**
	 * Indexed by the event code in the first payload byte of a telephone-event packet; codes 17
	 * and above have no entry and are dropped.
	 */
	private static final char[] dtmfEncoding = {'0','1','2','3','4','5','6','7','8','9','*','#','A','B','C','D','f'};

	/**
	 * Receive buffer size for the UDP socket, read from the system property mc.rtp.receivebufsize,
	 * which defaults to 1048576 bytes.
	 */
	private static final int MC_RTP_RECEIVEBUFSIZE = Integer.getInteger("mc.rtp.receivebufsize", 1024*1024).intValue();
	/**
	 * A fixed 16-byte pattern written to the recognizer after an input waveform has been streamed;
	 * all instances share this static buffer, so it must be rewound before each write.
	 */
	private static final ByteBuffer BB_SAWTOOTH = ByteBuffer.wrap(new byte[]{0x00,0x01,0x02,0x03,0x04,0x05,0x06,0x07,0x00,0x01,0x02,0x03,0x04,0x05,0x06,0x07});
	private static final String CNAME = "ASRStreamThread";
	private static final ITracer tracer = LogFactory.createTracer("IBM WVS", "IBM WVS MediaConv");
	private static final ILogger logger =
	    LogFactory.createLogger("IBM WVS",
	                            "IBM WVS MediaConv",
	                            "MediaConv");

	/**
	 * Requires the session's SDP table to hold a "rtp-server-dgs" DatagramSocket and an
	 * "input-codec" string; if either entry is missing, the calls on it throw
	 * NullPointerException.
	 */
	ASRStreamThread(String sid) throws IOException {
		String MNAME = "constructor";

		if(tracer.isLevel2()) {tracer.entry(sid, CNAME, MNAME);}
		id = new ID(sid);
		if(tracer.isLevel1()) {
			// The raw incoming payload is captured to a file only when level-1 tracing is on at
			// construction time, and fosIncomingRTP stays null otherwise.
			fosIncomingRTP = new FileOutputStream(AudioFile.buildName(id, "asr"));
		}

		// get the SDP hashtable of this session
		Hashtable sdp = SDP.get(sid);
		// The table is created here if it is absent, so the put of "asr-media-uri" below always
		// has a table to write into.
		if(sdp == null) {
			// sid is not registered yet, create and store a new sdp hashtable
			sdp = new Hashtable();
			SDP.put(sid, sdp);
		}

		// open server socket for the ASR media stream
	    sscASR = ServerSocketChannel.open();
	    ServerSocket ssASR = sscASR.socket();
	    ssASR.setReuseAddress(true);
	    ssASR.bind(new InetSocketAddress(0));

	    // setup ASR media uri
	    StringBuffer sdpServerURI = new StringBuffer().append("tcp://")
	    					.append(MediaConverterBase.COMMON_HOSTADDRESS)
	    					.append(':').append(ssASR.getLocalPort());

	    // store asr-media-uri in the sdp hashtable
	    SDP.get(sid).put("asr-media-uri",sdpServerURI.toString());

		// This thread receives on a UDP socket created and stored by other session code, and it
		// only adjusts that socket's buffer size and address reuse.
		this.dgsRTP = (DatagramSocket)SDP.get(sid).get("rtp-server-dgs");

		this.rtpReceivingPort = dgsRTP.getLocalPort();
		// set receive buffer size of datagram socket to max configurable value
		dgsRTP.setReceiveBufferSize(MC_RTP_RECEIVEBUFSIZE);
		dgsRTP.setReuseAddress(true);
		String codec = (String)SDP.get(sid).get("input-codec");
		// The default divisor of 8 applies to every codec name except "linear", which uses 44.
		if(codec.equals("linear")) {
			ONE_MS_AUDIO = 44.0F;
		}
		if(tracer.isLevel2()) {tracer.exit(sid, CNAME, MNAME);}
	}

	/**
	 * Synchronized, and guarded by running so that only the first call does any work; later calls,
	 * including the one run() makes after a receive failure, just trace.
	 */
	public synchronized void teardown() {
		final String MNAME="teardown";
		if(tracer.isLevel2()) {tracer.entry(id, CNAME, MNAME + " running=" + running);}

		// The receive loop sees running as false only after its next receive() returns or throws.
		if (running) {
			running = false;

			// end the current turn and close the server socket of the ASR media stream
			turnDone();
			if(sscASR.isOpen()) {
				try {
					sscASR.close();
				} catch(IOException ignore) {

				}
			}
			// close all FileOutputStream
			if (fosIncomingRTP != null) {
				try {
					fosIncomingRTP.flush();
					fosIncomingRTP.close();
				} catch(IOException ignore) {

				}
			}
			// move or delete the saved wave form files
			File[] files = (File[])waveFormFiles.toArray(new File[waveFormFiles.size()]);
			// With level-1 tracing on, each saved file is moved under COMMON_WVS_LOG_ROOT. With it
			// off, each saved file is deleted.
			for(int i = 0; i < files.length; i++) {
				File file = files[i];
				if(tracer.isLevel1()) {
					String filename = MediaConverterBase.COMMON_WVS_LOG_ROOT + file.getName();
					File f = new File(filename);
					// If the rename fails, as it can across file systems, the data is copied into
					// a new file and the original is deleted.
					boolean rc = file.renameTo(f);
					if (!rc) {
						try {
							rc = f.createNewFile(); // create new file
							if (rc) {
								// if file successfully created, create new FileOutputStream for the file
								// and transfer binary data from the FileInputStream from the original file
								FileOutputStream fos = new FileOutputStream(f);
								try {
									FileChannel target = fos.getChannel();
									FileInputStream fis = new FileInputStream(file);
									try {
										FileChannel source = fis.getChannel();
										// One transferTo call copies the whole file from offset 0
										// into the new file.
										source.transferTo(0,source.size(),target);
										source.close();
										target.close();
									} finally {
										fis.close();
									}
								} finally {
									fos.close();
								}
								rc = true;
							} else {
								// file could not be created!
								tracer.trace(this.id,2048L,CNAME,MNAME,"unable to create new file=" + f);
							}
						} catch(Exception e) {
							// could not copy filedata to new file!
							tracer.exception(null,CNAME,MNAME + " f=" + f,e);
						}

						// delete the original file
						rc = file.delete();
						// Deleting the original runs even when the copy failed, so on that path
						// the captured data can be lost.
						if (!rc) {
							tracer.trace(this.id,2048L,CNAME,MNAME,"unable to delete file=" + file);
						}
					}
					// rc holds the result of whichever step ran last: the rename, or the delete
					// that followed a copy.
					if(rc) {
						tracer.trace(this.id,2048L,CNAME,MNAME,
							new StringBuffer()
								.append(" codec=").append((String)SDP.get(id.getSession()).get("input-codec"))
								.append(" captured audio filename=")
								.append(filename.substring(MediaConverterBase.COMMON_WAS_LOG_ROOT.length())).toString());
					}
				} else {
					// delete the captured file
					file.delete();
				}
			}
			// Clearing the list keeps a later call from handling the same files again.
			waveFormFiles.clear();
		}
		if(tracer.isLevel2()) {tracer.exit(id, CNAME, MNAME);}
	}

	/*
	 * read RTP packets and write them to stream over socket
	 */
	public void run() {
		final String MNAME="run";
		if(tracer.isLevel2()) {tracer.entry(id, CNAME, MNAME);}

		Thread currentThread = Thread.currentThread();
		final String currentThreadName = currentThread.getName();
		// The thread name gains the session id for the duration of the loop and gets its old name
		// back in the finally block; the priority is raised to maximum in the same way.
		currentThread.setName(new StringBuffer().append(currentThreadName).append(": session=")
													.append(id).toString());
		currentThread.setPriority(Thread.MAX_PRIORITY);

		// A single packet object is reused for every receive, and payloads longer than 3200 bytes
		// are cut off by DatagramPacket.
		DatagramPacket dpRTP = new DatagramPacket(rtpBuffer, rtpBuffer.length);
		try {
			while(running) {
				// read RTP packet from UDP socket and send on to ASR/DTMF clients
				if(tracer.isLevel3()) {
					tracer.trace(this.id, 8192L,CNAME,MNAME,
					new StringBuffer().append("entering RTP receive loop. last packet=")
							.append(iPacketsReceived)
							.append(" recognize=").append(recognize)
							.append(" sendAudio=").append(sendAudio)
							.append(" sendDTMF=").append(sendDTMF)
							.toString());
				}
				// Blocks until a datagram arrives; an IOException here leaves the loop and is
				// handled by the outer catch.
				dgsRTP.receive(dpRTP);
				iPacketsReceived++;

				// parse RTP packet and process audio or DTMF payload
				try {
					// A failure while handling a single packet, such as a broken recognizer
					// socket, is traced and the loop carries on with the next packet.
					processRTPPacket(dpRTP);
				} catch(Exception e) {
					if(tracer.isLevel1() && running) {
						tracer.trace(this.id,
									 2048L,
									 CNAME,
									 MNAME,
									 new StringBuffer()
									 	.append("encountered IOException session=")
										.append(id).append(' ')
										.append(iPacketsReceived)
										.append(" packets received.")
										.toString());
					}
				}
			}
		} catch(IOException e) {
			// Socket errors that arrive after teardown has cleared running are expected at
			// shutdown, so the message is logged and teardown runs only while the session is still
			// active.
			if(running) {
				logger.msg(id, 4L, CNAME, MNAME, "CWVMC0014E",
						new Object[]{new Integer(iPacketsReceived), new Integer(iBufferedAudioBytes), new Integer(iAudioBytesSent)});
				teardown();
			}
		} finally {
			// Runs on every exit path, so the pooled thread always gets its original name and
			// normal priority back.
			Thread currThread = Thread.currentThread();
			currThread.setName(currentThreadName);
			currThread.setPriority(Thread.NORM_PRIORITY);
		}
		if(tracer.isLevel2()){tracer.exit(id, CNAME, MNAME);}
	}

	/*
	 * parse the RTP header and dispatch the payload by payload type
	 */
	private void processRTPPacket(DatagramPacket dpRTP) throws IOException {
		// A packet is handled only if it has at least the 12-byte fixed header, and any CSRC list
		// or extension that follows is counted as payload.
		int nbytes = dpRTP.getLength();
		if (nbytes < RTP_PACKET_HEADER_LEN) {
			// packet too short to hold an RTP header ... discard packet
			return;
		}

		// byte 1
		int iTmp = rtpBuffer[1] & 0xff;
		int iMarker = (iTmp & 0x80) >> 7;
		// Byte 1 holds the marker bit in its top bit and the 7-bit payload type below it, which
		// selects the handler.
		int iPayloadType = iTmp & 0x7f;

		// bytes 2,3
		int iSeqNum = (rtpBuffer[2] & 0xff) << 8;
		// Bytes 2 and 3 form a big-endian sequence number; for example, 0x12 0x34 gives 4660.
		iSeqNum |= (rtpBuffer[3] & 0xff);

		// check whether the packet has the expected sequence number
		if(iExpectedSeqNum != 0 && iExpectedSeqNum != iSeqNum) {
			// A mismatch is only counted and traced, and the packet is processed anyway. Because 0
			// also means "not set", the packet after number 65535, whose expected number wraps to
			// (65535+1) & 0xffff = 0, is not checked.
			MediaConverterDataCollector.updateAsrNumRTPOutOfSequence();
			// RTP packet dropped in transmission OR arrived at ASR Recognizer out of order
			// If sequence number of this incoming packet is greater than expected sequence number,
			// then a packet was dropped.
			// If sequence number of this incoming packet is less than the last processed
			// RTP packet then the packet must have been delayed.
			if (tracer.isLevel3())
			{
				tracer.trace(this.id,8192L,CNAME,"processRTPPacket",
						new StringBuffer().append("expected RTP packet seqnum=")
							.append(iExpectedSeqNum)
							.append(" and received seqnum=")
							.append(iSeqNum)
							.toString());
			}
		}

		// set iExpectedSeqNum for next packet
		iExpectedSeqNum = (iSeqNum + 1) & 0xffff;

		// Payload types 0, 8 and 97 are handled as audio, 101 as a telephone event, and every
		// other type is ignored.
		switch(iPayloadType) {
			case 0:
			case 8:
			case 97:
				processAudio(rtpBuffer, RTP_PACKET_HEADER_LEN, nbytes - RTP_PACKET_HEADER_LEN);
				break;
			case 101:
				// A telephone event needs at least the event byte and the flags byte after the
				// header, so 14 bytes is the minimum.
				if (nbytes >= RTP_PACKET_HEADER_LEN + 2) {
					processDtmf(rtpBuffer);
				}
				break;
			default:
				// payload type not recognized ... discard packet
		}
	}

	/*
	 * handle an RTP telephone event packet; a digit is reported once at the end of its event
	 */
	private void processDtmf(byte[] buffer) throws IOException
	{
		// The first payload byte is the event code, which is looked up in dtmfEncoding.
		int event = buffer[12] & 0xFF;
		if (event >= dtmfEncoding.length) {
			// event code not recognized ... discard packet
			return;
		}

		// Only packets whose second payload byte has its top bit set trigger a report, so the
		// digit is reported once, when its event ends.
		int E = buffer[13] & 0xFF;
		// Bytes 4 to 7 are the big-endian RTP timestamp, which stays the same in every packet of
		// one event.
		if (E >= 128) {
			int iTimeStamp = (rtpBuffer[4] & 0xff) << 24;
			iTimeStamp |= (rtpBuffer[5] & 0xff) << 16;
			iTimeStamp |= (rtpBuffer[6] & 0xff) << 8;
			iTimeStamp |= (rtpBuffer[7] & 0xff);

			// Repeated end packets for the same event carry the same timestamp and are skipped. A
			// new digit has a new timestamp and is reported.
			if (iTimeStamp != iLastDTMFEventTimeStamp) {
				char digit = dtmfEncoding[event];

				if (sendDTMF) {
					StringBuffer message = new StringBuffer("command:dtmf-detected").append(CRLF)
										   .append("digit:").append(digit).append(CRLF)
										   .append(CRLF);
					// The digit goes out as a CRLF-separated header block ended by an empty line,
					// for example "command:dtmf-detected", then "digit:5", then a blank line.
					dtmfStreamListener.sendMessage(message.toString());

					// if dtmf recognized event, then that means bargein was successful!
					if(bargeinEnabled) {
						// A digit detected while barge-in is enabled counts as speech barge-in,
						// and bargeinEnabled is then cleared so the prompt is interrupted only
						// once.
						bargeinSpeech();
						bargeinEnabled = false;
					}
				}
				if (tracer.isLevel3()) {
					tracer.trace(id, 8192L,CNAME, "processDtmfPacket","digit=" + digit);
				}
			}
			// The timestamp is recorded even when sendDTMF is off, so a digit whose end packets
			// arrive before and after DTMF recognition starts is still reported only once.
			iLastDTMFEventTimeStamp = iTimeStamp;
		}
	}

	/**
	 * Audio payload is sent on only while sendAudio is set, but it is captured to the trace file
	 * whenever that file is open.
	 */
	private void processAudio(byte[] bIn, int index, int iLen) throws IOException {
		if (sendAudio) {
			sendAudio(bIn, index, iLen);
		}

		if (fosIncomingRTP != null) {
			fosIncomingRTP.write(bIn, index, iLen);
		}
	}

	/*
	 * @param bIn complete or partial RTP packet
	 */
	private void sendAudio(byte[] bIn, int index, int iLen) throws IOException {
		// determine if asrAudioBuffer is full
		if ((iLen + bbASRAudio.position()) > bbASRAudio.limit()) {
			// The buffer is flushed first whenever appending iLen bytes would pass its limit; a
			// chunk bigger than the whole buffer could not be put even after the flush.
			writeBufferedAudio();
		}
		//append to asrAudioBuffer
		bbASRAudio.put(bIn,index, iLen);
		// This counter grows at append time, so the prompt time values include audio still waiting
		// in the buffer.
		iBufferedAudioBytes += iLen;
	}

	/*
	 * Writes the buffered audio to the ASR socket channel (and to the saved waveform) and empties
	 * the buffer.
	 */
	private void writeBufferedAudio() throws IOException {
		// The position marks the number of buffered bytes and is read before flip() changes it.
		int pos = bbASRAudio.position();
		// write asrAudioBuffer into socket channel
		bbASRAudio.flip();
		// After flip() the limit already equals pos; setting it again leaves exactly the buffered
		// bytes to write.
		bbASRAudio.limit(pos);
		scASR.write(bbASRAudio);
		iAudioBytesSent += pos;

		// rewind() moves back to the start without touching the limit, so the waveform file
		// receives the same bytes just sent.
		if (saveAudio) {
			bbASRAudio.rewind();
			fcWaveForm.write(bbASRAudio);
			fcWaveForm.force(false);
		}
		// clear() restores the full capacity so appending can start again from position 0.
		bbASRAudio.clear();
	}

	/**
	 * Sends barge-in to the prompt side only while barge-in is enabled and the recognition mode is
	 * "hotword"; it is called on an ASR or DTMF recognition match.
	 */
	void bargeinHotword() {
		if(tracer.isLevel2()) {tracer.entry(id, CNAME, "bargeinHotword" + " bargeinEnabled=" + bargeinEnabled);}

		if(bargeinEnabled && recognitionMode.equals("hotword")) {
			if(asrToTTSEventListener != null) {
				asrToTTSEventListener.bargeInDetectedEvent();
			} else {
				logger.msg(id, 2L, CNAME, "bargeinHotword",  "CWVMC0010W");
			}
		}
		if(tracer.isLevel2()) {tracer.exit(id, CNAME, "bargeinHotword");}
	}

	/**
	 * The "speech" counterpart of bargeinHotword, called when the recognizer reports start of
	 * speech or a DTMF digit arrives.
	 */
	void bargeinSpeech() {
		if(tracer.isLevel2()) {tracer.entry(id, CNAME, "bargeinSpeech" + " bargeinEnabled=" + bargeinEnabled);}

		if(bargeinEnabled && recognitionMode.equals("speech")) {
			if(asrToTTSEventListener != null) {
				asrToTTSEventListener.bargeInDetectedEvent();
			} else {
				logger.msg(id, 2L, CNAME, "bargeinSpeech",  "CWVMC0011W");
			}
		}
		if(tracer.isLevel2()) {tracer.exit(id, CNAME, "bargeinSpeech");}
	}

	/**
	 * Ends the current turn: it may warn, sends END-OF-TURN if audio is still flowing, closes the
	 * recognizer connection and resets the per-turn state. The server socket stays open for the
	 * next turn's connection.
	 */
	synchronized void turnDone() {
		final String MNAME="turnDone";
		if(tracer.isLevel2()) {tracer.entry(id, CNAME, MNAME);}

		// Warns when recognition was active for the turn but no RTP packet arrived on the
		// receiving port.
		if (recognize != ASRStreamThread.NONE && iPacketsReceived == 0) {
			logger.msg(id, 2L, CNAME, MNAME, "CWVMC0012W",
					new Object[]{new Integer(rtpReceivingPort), new Integer(recognize)}) ;
		}

		// Warns when ASR was requested but the recognizer never connected.
		if (((recognize == ASR_RECOGNIZE) || (recognize == BOTH)) && scASR == null) {
			logger.msg(id, 2L, CNAME, MNAME,  "CWVMC0013W",
					new Object[]{new Integer(recognize), new Integer(iBufferedAudioBytes)});
		}

		// send final utterance to speech recognizer
		if (sendAudio) {
			sendEndOfTurn();
		}

		// scASR is closed but not set to null, so the next asrRecognizeEvent replaces it with a
		// new accepted connection.
		if (scASR != null) {
			try {
				scASR.close(); // close socket connection to ASR recognizer
			} catch(IOException ignore) {
			}
		}

		// recognitionMode and iAudioBytesSent are not reset here and carry over into the next
		// turn.
		recognize = NONE;
		sendAudio = false;
		saveAudio = false;
		sendDTMF = false;
		bargeinEnabled = false;
		iPacketsReceived = 0;
		iExpectedSeqNum = 0;
		iBufferedAudioBytes = 0;
		bbASRAudio.clear();
		if(tracer.isLevel2()) {tracer.exit(id, CNAME, MNAME);}
	}

	public StreamListener getAsrStreamListener() {
		return asrStreamListener;
	}

	public StreamListener getDtmfStreamListener() {
		return dtmfStreamListener;
	}

	public void setAsrStreamListener(StreamListener listener) {
		this.asrStreamListener = listener;
	}

	public void setDtmfStreamListener(StreamListener listener) {
		this.dtmfStreamListener = listener;
	}

	public ASRtoTTSEventListener getASRtoTTSEventListener() {
		return asrToTTSEventListener;
	}

	public void setASRtoTTSEventListener(ASRtoTTSEventListener listener) {
		asrToTTSEventListener = listener;
	}

	/**
	 * Clearing sendAudio first means turnDone() does not send a second END-OF-TURN after the one
	 * sent explicitly here.
	 */
	public void asrRecognitionMatchEvent() {
		if(tracer.isLevel2()) {tracer.entry(id, CNAME, "asrRecognitionMatchEvent");}
		// recognition match for hotword must trigger a barge-in operation
		sendAudio = false;
		bargeinHotword();
		sendEndOfTurn();
		turnDone();
		if(tracer.isLevel2()) {tracer.exit(id, CNAME, "asrRecognitionMatchEvent");}
	}

	/**
	 * Requires "request-id" and "turn-id" in params as decimal strings, since Long.parseLong
	 * throws on null or non-numeric values. It blocks the calling thread until the recognizer
	 * connects to the published media URI.
	 */
	public void asrRecognizeEvent(Map params) {
		final String MNAME = "asrRecognizeEvent";
		if(tracer.isLevel2()) {tracer.entry(id, CNAME, MNAME + " params=" + params);}

		// set request-id
		id.setRequest(Long.parseLong((String)params.get("request-id")));
		// set turn-id
		id.setTurnId(Long.parseLong((String)params.get("turn-id")));
		// The mode stored here decides which of bargeinHotword and bargeinSpeech may raise a
		// barge-in.
		recognitionMode = (String)params.get("recognition-mode");

		String saveWaveFormMediaType = (String)params.get("save-waveform-media-type");
		String saveWaveFormURI = (String)params.get("save-waveform-uri");
		String inputWaveFormURI = (String)params.get("input-waveform-uri");

		if (tracer.isLevel1() ) {
			// With level-1 tracing on and no URI given, the utterance is still saved, to a file
			// under COMMON_HTTPSERVER named <session>.<turn>.mc.asr.pcm.
			if (saveWaveFormURI == null) {
				// if tracing is turned on and save-waveform-uri contains a null value, then tell MC to save the utterance
				StringBuffer sb = new StringBuffer("file:");
				if(!MediaConverterBase.COMMON_HTTPSERVER.startsWith("/")) {sb.append('/');}
				String common_httpserver = MediaConverterBase.COMMON_HTTPSERVER;
				saveWaveFormURI = sb.append(common_httpserver).append(id.getSession()).append('.')
											   .append(id.getTurnId()).append(".mc.asr.pcm").toString();
			}
		}
		// Any failure in this block is traced and logged, and the method goes on to accept the
		// recognizer connection anyway.
		if(saveWaveFormURI != null) {
			saveAudio = true;
			try {
				URI uri = encodeURI(saveWaveFormURI);
				// check scheme of saveWaveFormURI, if not a "file" URI then throw exception
				if(!uri.getScheme().equals("file")) {
					throw new MediaConverterException("unsupported URI scheme specified in save-waveform-uri:" + saveWaveFormURI);
				}
				File file = new File(uri);
				// The file is added to the list before its media type is checked, so teardown()
				// handles it even when the type is rejected.
				this.waveFormFiles.add(file);
				// A missing media type, "audio/basic" or "audio/x-alaw-basic" opens the file for
				// writing, which truncates any existing content, and every other type is rejected.
				if(saveWaveFormMediaType == null || (saveWaveFormMediaType.equals("audio/basic") || saveWaveFormMediaType.equals("audio/x-alaw-basic"))) {
					fcWaveForm = new FileOutputStream(file).getChannel();
				} else {
					throw new MediaConverterException("unsupported save-waveform-media-type:" + saveWaveFormMediaType);
				}
			} catch(Exception e) {
				tracer.exception(id,CNAME,MNAME,e);
				if(running) {logger.msg(id, 4L, CNAME, MNAME, "CWVMC0016E", e.getMessage());}
			}
		}

		if(tracer.isLevel3()) {tracer.trace(this.id,8192L,CNAME,MNAME,"waiting on ASR media stream connection...");}

		try {
			// blocks until the ASR client connects to the media stream
			scASR = sscASR.accept();
			// Blocking mode means each later write to the recognizer waits until the socket
			// accepts the data.
			scASR.configureBlocking(true);
			scASR.finishConnect();
			scASR.socket().setKeepAlive(true);

			if(tracer.isLevel3()) {tracer.trace(this.id,8192L, CNAME, MNAME, "ASR media stream connected");}

			// if input-waveform-uri present, then don't send the incoming RTP audio to the recognizer
			if(inputWaveFormURI != null) {
				// With an input waveform, the recognizer gets the fetched file's audio followed by
				// a NOTIFY message carrying the completion reason and message, and sendAudio stays
				// off so live RTP audio is not mixed in.
				String[] reason_msg = processInputWaveFormURI(inputWaveFormURI,params);
				StringBuffer message = new StringBuffer("COMMAND:NOTIFY").append(CRLF);
				message.append("waveform-complete-reason:").append(reason_msg[0]).append(CRLF)
					   .append("waveform-complete-message:").append(reason_msg[1]).append(CRLF);
				asrStreamListener.sendMessage(message.append(CRLF).toString());
			} else {
				sendAudio = true;
			}

			// If accept or the waveform handling throws, this state change is skipped and
			// recognize keeps its old value.
			switch (recognize) {
				case NONE:
					recognize = ASR_RECOGNIZE;
					break;
				case DTMF_RECOGNIZE:
					recognize = BOTH;
					break;
			}
		} catch(Exception e) {
			tracer.exception(id,CNAME,MNAME,e);
		}

		if(tracer.isLevel2()) {tracer.exit(id, CNAME, MNAME);}
	}

	/**
	 * The recognizer's start-of-speech signal becomes a barge-in if barge-in is enabled and the
	 * mode is "speech".
	 */
	public void asrStartOfSpeechEvent() {
		if(tracer.isLevel2()) {tracer.entry(id, CNAME, "asrStartOfSpeechEvent");}
		bargeinSpeech();
		if(tracer.isLevel2()) {tracer.exit(id, CNAME, "asrStartOfSpeechEvent");}
	}

	public void asrStopEvent() {
		if(tracer.isLevel2()) {tracer.entry(id, CNAME, "asrStopEvent");}
		sendAudio = false;
		sendEndOfTurn();
		// The turn ends here only if DTMF recognition is not running; otherwise dtmfStopEvent or a
		// DTMF match ends it later.
		if (!sendDTMF) {
			turnDone();
		}
		if(tracer.isLevel2()) {tracer.exit(id, CNAME, "asrStopEvent");}
	}

	/**
	 * sendDTMF is cleared before turnDone() so no further digits are sent after the match.
	 */
	public void dtmfRecognitionMatchEvent() {
		if(tracer.isLevel2()) {tracer.entry(id, CNAME, "dtmfRecognitionMatchEvent");}
		sendDTMF = false;
		bargeinHotword();
		turnDone();
		if(tracer.isLevel2()) {tracer.exit(id, CNAME, "dtmfRecognitionMatchEvent");}
	}

	/**
	 * Requires a numeric "turn-id" in params, and the recognition mode it sets replaces the one
	 * set by any earlier ASR request.
	 */
	public void dtmfRecognizeEvent(Map params) {
		String turnId = (String)params.get("turn-id");
		id.setTurnId(Long.parseLong(turnId));
		String recognitionMode = (String)params.get("recognition-mode");
		if(tracer.isLevel2()) {tracer.entry(id, CNAME, "dtmfRecognizeEvent" + " params=" + params);}
		this.recognitionMode = recognitionMode;
		// Moves NONE to DTMF_RECOGNIZE and ASR_RECOGNIZE to BOTH; other states stay the same.
		switch (recognize) {
		case NONE:
			recognize = DTMF_RECOGNIZE;
			break;
		case ASR_RECOGNIZE:
			recognize = BOTH;
			break;
		}
		sendDTMF = true;
		if(tracer.isLevel2()) {tracer.exit(id, CNAME, "dtmfRecognizeEvent");}
	}

	public void dtmfStopEvent() {
		if(tracer.isLevel2()) {tracer.entry(id, CNAME, "dtmfStopEvent");}
		sendDTMF = false;
		// The turn ends here only if no audio is flowing to the recognizer; otherwise the ASR stop
		// or match event ends it.
		if (!sendAudio) {
			turnDone();
		}
		if(tracer.isLevel2()) {tracer.exit(id, CNAME, "dtmfStopEvent");}
	}

	public void endOfPromptEvent() {
		if(tracer.isLevel2()) {tracer.entry(id, CNAME, "endOfPromptEvent" + " bargeinEnabled=" + bargeinEnabled);}
		if(bargeinEnabled) {
			if(sendAudio) {
				// The time value is the per-turn byte count divided by ONE_MS_AUDIO; for example,
				// 16000 bytes with the default divisor of 8 gives "time:2000.0".
				StringBuffer message = new StringBuffer().append("COMMAND:END-OF-PROMPT").append(CRLF)
												.append("time:").append(iBufferedAudioBytes/ONE_MS_AUDIO).append(CRLF)
												.append(CRLF);
				String msg = message.toString();
				try {
					asrStreamListener.sendMessage(msg);
				} catch (IOException ioe) {
					if(running) {
						logger.msg(id, 4L, CNAME, "endOfPromptEvent", "CWVMC0018E", ioe.getMessage());
					}
				}
			}
		}
		// Barge-in is disabled at the end of every prompt, even when no message was sent.
		bargeinEnabled = false;
		if(tracer.isLevel2()) {tracer.exit(id, CNAME, "endOfPromptEvent");}
	}

	/**
	 * Records whether barge-in is allowed during this prompt and, if so and audio is flowing,
	 * sends the current time value; for example, 44000 bytes with the "linear" divisor of 44 gives
	 * "time:1000.0".
	 */
	public void startOfPromptEvent(boolean isBargeInEnabled) {
		if(tracer.isLevel2()){tracer.entry(id, CNAME, "startOfPromptEvent" + " isBargeinEnabled=" + isBargeInEnabled);}
		bargeinEnabled = isBargeInEnabled;
		if(isBargeInEnabled) {
			if(sendAudio) {
				StringBuffer message = new StringBuffer().append("COMMAND:START-OF-PROMPT").append(CRLF)
													 	.append("time:").append(iBufferedAudioBytes/ONE_MS_AUDIO).append(CRLF)
													 	.append(CRLF);
				String msg = message.toString();
				try {
					asrStreamListener.sendMessage(msg);
				} catch (IOException ioe) {
					if(running) {
						logger.msg(id, 4L, CNAME, "startOfPromptEvent", "CWVMC0019E", ioe.getMessage());
					}
				}
			}
		}
		if(tracer.isLevel2()) {tracer.exit(id, CNAME, "startOfPromptEvent");}
	}

	// returns the completion reason and message
	private String[] processInputWaveFormURI(String inputWaveFormURI, Map params) {
		// Starts with reason "000" and message "end of file", and these are returned unless the
		// fetch times out or fails.
		final String MNAME = "processInputWaveFormURI";
		String reason = "000";
		String msg = "end of file";
		InputStream is = null;

		int ct = -1;
		int length = 0;


		ResResponse response = null;
		try {
			response = fetchInputWaveFormURI(encodeURI(inputWaveFormURI), params);
			if(response != null) {
				// Response states -1 and 2 give reason "009" with a timeout message. State 1 opens
				// the resource either as a byte array (flavor 1) or as an InputStream (flavor 2).
				// Any other state leaves no stream and keeps the default reason.
				switch(response.getResponseState()) {
				  case -1:
				  case 2: reason = "009"; msg = "Fetch Timeout:Code=" + response.getErrorCode() + ":URI=" + inputWaveFormURI; break;

				  case 1: if(response.getResourceFlavor() == 1) {
							byte[] buf = (byte[])response.getResource();
							is = new ByteArrayInputStream(buf);
						}
						else if(response.getResourceFlavor() == 2) {
							is = (InputStream)response.getResource();
						}
						break;
				  default:
						break;
				}
			}
		} catch(Exception e) {
			// Any exception during the fetch, including bad URI syntax or a bad cache-control
			// value, gives reason "009" with a fixed error message that carries code 409.
			tracer.exception(this.id, CNAME, MNAME, e);
			logger.msg(this.id, 4L, CNAME, MNAME, "CWVMC0017E", e.getMessage());
			reason = "009"; msg = "Fetch Error:Code=409:URI=" + inputWaveFormURI;
		}

		try {
			if (is != null) {
				byte[] temp = new byte[MediaConverterBase.ASR_BUFFER_SIZE];
				// write input-waveform-uri data to socket
				while((ct = is.read(temp)) != -1) {
					// Reads chunks of at most ASR_BUFFER_SIZE bytes, so each chunk fits into the
					// recognizer buffer once it has been flushed.
					sendAudio(temp,0,ct);	// normal sendAudio method buffers data in loop and sends to ASR

					if (fosIncomingRTP != null) {
						fosIncomingRTP.write(temp,0,ct);
					}
					length += ct;
				}
				// write remaining buffered audio
				writeBufferedAudio();
				// write sawtooth
				BB_SAWTOOTH.rewind();
				// The pattern goes straight to the socket after the final flush, so it follows the
				// audio but does not appear in the saved waveform file.
				scASR.write(BB_SAWTOOTH);
				is.close();
			} else {
				// Without a stream, only the response state is traced, and the NOTIFY message
				// carries whatever reason was set above.
				tracer.trace(this.id, 2048L,CNAME,MNAME,
					new StringBuffer()
						.append("Resource resolution response=")
						.append(response.getResponseState())
						.append(" was not valid for the specified input-waveform-uri:")
						.append(inputWaveFormURI)
						.toString());
			}
		}
		catch(Exception e) {
			tracer.exception(id, CNAME, MNAME, e);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch(IOException ignore) {
				}
			}
		}

		if(tracer.isLevel1()) {tracer.entry(id,CNAME,MNAME,"reason=" + reason + " msg=" + msg + " inputWaveFormURI=" + inputWaveFormURI + " length=" + length);}
		return new String[]{reason,msg};
	}

	/**
	 * Builds a resource request from the URI, the "fetch-timeout" param and any cache-control
	 * directives, and returns whatever the resolver gives back.
	 */
	private ResResponse fetchInputWaveFormURI(URI inputWaveFormURI, Map params) {
		ResResolver resResolver = ResResolver.getResResolver();
		ResRequest request = new ResRequest();

		request.setSourceURI(inputWaveFormURI);
		// "fetch-timeout" must be present as a decimal string, or parsing throws and the caller
		// reports a fetch error.
		request.setFetchTimeout(Long.parseLong((String)params.get("fetch-timeout")));
		// Caching is turned off for file URIs only.
		if(inputWaveFormURI.getScheme().equals("file")) {
			request.setCachingEnabled(false); // don't cache speech recognition utterances
		}

		// set cache-control parameters specified in cache-control attribute
		String cache_control = (String)params.get("cache-control");
		if(cache_control != null) {
			StringTokenizer st = new StringTokenizer(cache_control, ",");
			int ct = st.countTokens();
			// The tokenizer yields zero tokens only for an empty or all-comma string, and in that
			// case the whole string is treated as one directive.
			String directives[] = new String[ct == 0 ? 1 : ct];
			if(ct == 0) {
				directives[0] = cache_control;
			} else {
				// Tokens are stored back to front, so they are applied in reverse order and the
				// first of any repeated directive wins; for example, "max-age=10,max-age=20" sets
				// 20 and then 10.
				while(st.hasMoreTokens()) {
					ct--;
					directives[ct] = st.nextToken();
				}
			}
			for(int i = 0; i < directives.length; i++) {
				String directive = directives[i];
				// The value is the text after the first '='; a directive with no '=' makes the
				// whole directive the number text, which throws NumberFormatException.
				long value = Long.parseLong(directive.substring(directive.indexOf('=') + 1));
				if(directive.startsWith("max-age")) {
					request.setMaxAge(value);
				}
				if(directive.startsWith("max-stale")) {
					request.setMaxStale(value);
				}
				if(directive.startsWith("min-fresh")) {
					request.setMinFresh(value);
				}
			}
		}
		return resResolver.resolve(this.id, request);
	}

	void sendEndOfTurn() {
		final String MNAME = "sendEndOfTurn";
		if(tracer.isLevel2()) {tracer.entry(id, CNAME, MNAME);}

	    // define StringBuffer to hold MIME response
	    StringBuffer message = new StringBuffer();
	    message.append("COMMAND:END-OF-TURN").append(CRLF);

	    // send back waveform-size
	    if (saveAudio && fcWaveForm != null) {
	    	// Size and duration are reported only when a waveform file is open for this turn; for
	    	// example, 24000 bytes with a divisor of 8 gives waveform-duration 3000.
	    	try {
				long size = fcWaveForm.size();
				message.append("waveform-size:").append(size).append(CRLF);
				message.append("waveform-duration:").append(Math.round(size/ONE_MS_AUDIO)).append(CRLF);
				// close save-waveform FileChannel stream
				fcWaveForm.close();
			} catch(IOException e) {
				tracer.exception(id,CNAME,MNAME,e);
				if(running) {
					logger.msg(id, 4L, CNAME, MNAME, "CWVMC0015E", e.getMessage());
				}
			}
	    }

	    // terminate the MIME message
	    message.append(CRLF);
	    try {
			// The message always goes out, even when the waveform size could not be read.
			asrStreamListener.sendMessage(message.toString());
		} catch (IOException e) {
			tracer.exception(id,CNAME,MNAME,e);
			if(running) {
				logger.msg(id, 4L, CNAME, MNAME,  "CWVMC0015E", e.getMessage());
			}
		}
		if(tracer.isLevel2()) {tracer.exit(id, CNAME, MNAME);}
	}

	/**
	 * File URIs are normalized by encodeURIString before parsing, so Windows paths and paths with
	 * spaces can become valid URIs.
	 */
	protected URI encodeURI(String uri) throws URISyntaxException{
		uri = encodeURIString(uri);
		return new URI(uri);
	}

	protected String encodeURIString(String uri) {
		// convert file URIs
		if(uri != null) {
			// Only "file:" URIs are changed: backslashes become slashes and each whitespace
			// character becomes %20. For example, "file:C:\my dir\a.pcm" becomes
			// "file:C:/my%20dir/a.pcm". All other strings are returned as they are.
			if(uri.startsWith("file:")) {
				uri = uri.replace('\\','/');
				StringBuffer res = new StringBuffer();
				for(int i = 0; i < uri.length(); i++) {
					char c = uri.charAt(i);
					if(Character.isWhitespace(c)) {
						res.append("%20");
					} else {
						res.append(c);
					}
				}
				return res.toString();
			}
		}
		return uri;
	}

	/**
	 * Only clears flags and drops references; no socket, channel or stream is closed here, so
	 * closing them is left to teardown() and turnDone().
	 */
	@Override
	protected void finalize() throws Throwable {
		running = false; 		// signals that the thread has terminated
		recognize = NONE;
		sendAudio = false;
		saveAudio = false;
		sendDTMF = false;
		bargeinEnabled = false;
		iPacketsReceived = 0;
		iExpectedSeqNum = 0;

		id = null;
		dgsRTP = null; 			// datagram socket to receive RTP packets from network
		sscASR = null; 			// server socket for the ASR media stream
		scASR = null; 			// socket channel used to write ASR audio to recognizer
		fosIncomingRTP = null; 		// incoming RTP file stream
		fcWaveForm = null; 		// FileChannel of the saved wave form
		waveFormFiles = null;
		dtmfStreamListener = null;
		asrStreamListener = null;

		asrToTTSEventListener = null;

		rtpBuffer = null;
		waveFormFiles = null;
		bbASRAudio = null; 	// asr audio buffered
		super.finalize();
	}
}
