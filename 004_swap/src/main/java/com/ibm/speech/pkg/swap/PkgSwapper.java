package com.ibm.speech.pkg.swap;

import com.ibm.speech.pkg.PkgException;
import com.ibm.speech.pkg.swap.filter.Filter;
import com.ibm.speech.pkg.swap.filter.PKGFilter;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PkgSwapper {
	/**
	 * The output byte order for this PkgSwapper
	 */
	protected ByteOrder outBO;
	
	/**
	 * The input byte order for this PkgSwapper
	 */
	protected ByteOrder inBO;
	
	private DefaultFilter defaultFilter;
	private PKGFilter pkgFilter;
	
	private ByteBuffer accumulator;
	
	/**
	 * DefaultFilter is an identity filter, without copying the data.
	 * <p>A size of 1 is used, allowing data to pass through at the finest granularity possible
	 * without buffering. Processing is negligible, but not zero.</p>
	 */
	protected class DefaultFilter extends Filter {
		public DefaultFilter(ByteOrder littleEndian) {
			super(littleEndian,1);
		}

		public ByteBuffer filter(ByteBuffer bb) {
			ByteBuffer result = bb.asReadOnlyBuffer();
			result.order(bb.order());
			int len = result.remaining();
			// Moving the source to its limit marks all bytes as consumed, so the caller's compact
			// discards them.
			bb.position(bb.position()+len);
			// There are 3 alternatives here for result... 
			// 1) Use the received buffer. Use of the received buffer is dangerous because it could 
			//    happen that a buffer was passed that wasn't a duplicate, shallow copy, etc but rather 
			//    the original buffer. If the original buffer was then compacted, etc then the returned
			//    buffer would get corrupted. 
			// 2) Use a copy of the received buffer. Since we are already streaming, this is an extra 
			//    copy operation that potentially can be avoided.
			// 3) Use a read-only duplicate - use either slices or possibly asReadOnly
			return result;
		}
	}
	
	interface ByteStreamer {
		void streamBytes(ByteBuffer bb) throws IOException;
	}

	/**
	 * Probe the beginning of a PKG stream to determine its byte order
	 * @param bytes the first bytes of the stream; at least 8 are needed
	 * @return the detected byte order, or null if fewer than 8 bytes are given
	 * @throws PkgException if the bytes do not start with the PKG magic
	 */
	static public ByteOrder detectByteOrder(byte[] bytes) throws PkgException {
		if (bytes.length < 8)
			return null;
		
		// If bytes starts with "PKG1", then we know we have a PKG stream
		String hdr = null;
		try {
			hdr = new String(bytes,0,4,"US-ASCII");
		} catch (UnsupportedEncodingException e) {
			// If there is not US-ASCII then we're hosed
			throw new PkgException("Not a PKG File");
		}
		if (0 != "PKG1".compareTo(hdr))
			throw new PkgException("Not a PKG File");
		
		int bo = 0;
		int boc = 0;
		
		// By definition it's a PKG file. Now we read the next four bytes as an integer both big and little endian. 
		ByteBuffer bb = ByteBuffer.wrap(bytes,4,4);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		int lIntval = bb.getInt();
		bb = ByteBuffer.wrap(bytes,4,4);
		bb.order(ByteOrder.BIG_ENDIAN);
		int bIntval = bb.getInt();
		
		ByteOrder result = ByteOrder.BIG_ENDIAN;
		
		// The order in which the following tests are performed is very important. 
        // If the little-endian reading is negative, the stream is big-endian; similarly if the
        // big-endian reading is negative, the stream is little-endian. Otherwise the order
        // giving the numerically smaller value is taken.
		
		if (lIntval < 0) 
			result = ByteOrder.BIG_ENDIAN;
		else if (bIntval < 0)
			result = ByteOrder.LITTLE_ENDIAN;
		else if (lIntval < bIntval)
			result = ByteOrder.LITTLE_ENDIAN;
		else
			result = ByteOrder.BIG_ENDIAN;     // Fall back to big-endian otherwise
		
		return result;
	}
	
	public PkgSwapper(ByteOrder bo) {
		outBO = bo;
		inBO = null;
		defaultFilter = new DefaultFilter(outBO);
		pkgFilter = new PKGFilter(outBO);
		accumulator = null;
	}
	
	private void accumulate(byte[] bytes,
			int off,
			int len) {
		if (null == accumulator) {
			accumulator = ByteBuffer.allocateDirect(len);
			if (null != inBO)
				accumulator.order(inBO);
			accumulator.put(bytes,off,len);
		} else if (accumulator.remaining() < len) {
			// Grows to exactly the pending plus incoming size. For example, 5 pending and 6
			// incoming give a capacity of 11.
			ByteBuffer newData = ByteBuffer.allocateDirect(accumulator.position()+len);
			newData.put((ByteBuffer) accumulator.flip());
			accumulator = newData;
			// A new buffer always starts big-endian, so the detected order is applied again.
			if (null != inBO)
				accumulator.order(inBO);
			accumulator.put(bytes,off,len);
		} else {
			accumulator.put(bytes,off,len);
		}
	}
	
	public void flush(ByteStreamer bs) throws IOException {
		// Sends everything pending without filtering; bytes the streamer leaves unread stay
		// pending after the compact.
		if (null != accumulator) {
			accumulator.flip();
			bs.streamBytes(accumulator);
			accumulator.compact();
		}
		
		if (null != pkgFilter) {
			pkgFilter.getMinimumLength();
			if (pkgFilter.hasComponents())
				System.out.println("Pending filters " + pkgFilter.getTopFilter() + " ...");
		}
	}
	
	public ByteOrder order () {
		return outBO;
	}

	/**
	 * This method must be called repeatedly until no pending data is left
	 * @param bytes the source data
	 * @param off the offset of the data in bytes
	 * @param len the number of bytes to take
	 * @param bs receives the swapped data
	 * @throws IOException if streaming the data fails
	 */
	public void swap(byte[] bytes,
			int off,
			int len,
			ByteStreamer bs) throws IOException {
		// The accumulator stays in write mode between calls, so its position is the count of
		// pending bytes. Each flip must be followed by a compact to restore that state.
		accumulate(bytes,off,len);
		
		if (null == inBO) {
			if (accumulator.position() < 8) // Not enough data yet
				return;
			accumulator.flip();
			accumulator.mark();
			byte[] hdr = new byte[8];
			accumulator.get(hdr);
			// Reset undoes the 8-byte read, so the compact keeps the header pending and it still
			// goes through the filters.
			accumulator.reset();
			accumulator.compact();
			
			inBO = PkgSwapper.detectByteOrder(hdr);
			if (null != inBO) {
				accumulator.order(inBO);
				// When input and output orders match, no swapping is needed and every later byte
				// goes through the identity filter.
				if (outBO.equals(inBO)) {
					pkgFilter = null;
				}
			}
		}
		
		
		
		
		while (accumulator.position() > 0) {
			Filter f;
			int minLen = 0;
			if (null != pkgFilter) {
				f = pkgFilter;
				minLen = pkgFilter.getMinimumLength();
				// Dropping pkgFilter is permanent for this swapper; later calls use only the
				// default filter.
				if (minLen <= 0) {  // This implies PKG-continuation, need to switch over
					pkgFilter = null;
					f = defaultFilter;
					minLen = defaultFilter.getMinimumLength();
				}
			} else {
				f = defaultFilter;
				minLen = defaultFilter.getMinimumLength();
			}
			
			// Bytes short of a full filter unit stay in the accumulator until a later swap or
			// flush.
			if (accumulator.position() < minLen) // Not enough data to run through the filter
				break;

			accumulator.flip();
			int initPosition = accumulator.position();
			ByteBuffer result = f.filter(accumulator);
			System.out.println("Shifted " + (accumulator.position() - initPosition) + " bytes");
			if (null != result) {
				System.out.println("Swapped " + result.remaining() + " bytes");
				
				// The result may share storage with the accumulator, which the compact below
				// overwrites. The streamer must use the bytes before it returns.
				bs.streamBytes(result);
			}

			accumulator.compact();
		}
	}
}
