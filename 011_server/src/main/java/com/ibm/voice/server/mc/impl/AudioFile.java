package com.ibm.voice.server.mc.impl;

import com.ibm.voice.server.common.ID;
import com.ibm.voice.server.common.log.ILogger;
import com.ibm.voice.server.common.log.ITracer;
import com.ibm.voice.server.common.log.LogFactory;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A generic audio file output class. Used primarily to write audio samples (in
 * the form of a <code>byte</code> array) to a file.
 */
class AudioFile {
	/** The current class name. */
	static final String CNAME = "AudioFile";
	private static final ITracer tracer = LogFactory.createTracer(
			"IBM WVS",
			"IBM WVS MediaConv");
	private static final ILogger logger = LogFactory.createLogger(
			"IBM WVS",
			"IBM WVS MediaConv",
			"MediaConv");

	/**
	 * The Output stream for this object.
	 */
	private BufferedOutputStream bos = null;

	/**
	 * The caller specific object id
	 */
	private ID id;

	/**
	 * Build an audio file name
	 * 
	 * @param id
	 *            object id.
	 * @param subsystem
	 *            subsystem name (e.g., TTS)
	 * @return the audio file name.
	 */
	public static String buildName(ID id,
			String subsystem) {
		StringBuffer name = new StringBuffer();
		name.append(MediaConverterBase.COMMON_WVS_LOG_ROOT);
		name.append(id.getSession());
		name.append('.');
		// A turn id of -1 leaves out the turn part. For example, session abc, turn 3 and subsystem
		// TTS give <root>abc.3.mc.TTS.pcm.
		if (id.getTurnId() != -1L) {
			name.append(id.getTurnId());
			name.append('.');
		}
		name.append("mc.");
		name.append(subsystem);
		name.append(".pcm");
		return name.toString();
	}

	/**
	 * Open this output stream with a given name.
	 * 
	 * @param id
	 *            caller specific object id
	 * @param fname
	 *            the name of the file to open.
	 * 
	 * @throws FileNotFoundException
	 *             if the file cannot be found.
	 */
	public final void open(ID id, String fname)
			throws FileNotFoundException {
		if (tracer.isLevel2())
			tracer.entry(id, CNAME, "open", fname);
		this.id = id;
		// Passing false truncates any existing file instead of appending to it.
		bos = new BufferedOutputStream(
				new FileOutputStream(fname, false));
		if (tracer.isLevel2())
			tracer.exit(id, CNAME, "open");
	}

	/**
	 * Close this output stream.
	 */
	public final void close() {
		// This does nothing before open, and close errors are ignored.
		if (bos != null) {
			try {
				bos.close();
			} catch (Exception x) {
			}
		}
	}

	/**
	 * Write an audio sample to this output stream.
	 * 
	 * @param buf
	 *            the buffer holding the audio sample.
	 * @param offset
	 *            the position to start reading from.
	 * @param numBytes
	 *            the number of bytes to write.
	 * @throws IOException
	 *             If an I/O error occurs writing the file.
	 */
	public final void write(byte[] buf, int offset, int numBytes)
			throws IOException {
		if (tracer.isLevel2())
			tracer.entry(id, CNAME, "write");
		// Writing before open fails here with an IOException instead of a NullPointerException.
		if (bos == null) {
			throw new IOException("Audio file output stream not open for writing.");
		}
		bos.write(buf, offset, numBytes);
		if (tracer.isLevel2())
			tracer.exit(id, CNAME, "write");
	}

	/**
	 * Release resources
	 */
	@Override
	protected void finalize() throws Throwable {
		id = null;
		bos = null;
		super.finalize();
	}
}
