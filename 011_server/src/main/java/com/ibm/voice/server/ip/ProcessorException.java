package com.ibm.voice.server.ip;

/**
 * Exception in recognizer
 */
public class ProcessorException
extends RuntimeException {
	/** Generic error */
	public static final int ERR_GENERIC = 0;
	/** Recognizer is in invalid state */
	public static final int ERR_INVALID_STATE = 1;
	/** Internal error */
	public static final int ERR_INTERNAL = 2;
	/** Grammar was invalid */
	public static final int ERR_GRAM_COMP = 3;
	/** Grammar could not be loaded */
	public static final int ERR_GRAM_LOAD = 4;
	/** Unspported language */
	public static final int ERR_LANGUAGE = 5;
	/** URI cannot be accessed */
	public static final int ERR_URI_FAILURE = 6;
	/** Parameter is not supported */
	public static final int ERR_PARM_UNSUPP = 7;
	/** Parameter value is invalid */
	public static final int ERR_PARM_VALUE = 8;
	/** Parameter value is missing */
	public static final int ERR_PARM_MISSING = 9;

	/**
	 * Constructs an empty <code>ProcessorException</code>
	 */
	public ProcessorException() {
		super();
	}

	/**
	 * Constructs a <code>ProcessorException</code> specifying a description of the exception.
	 * @param msg the description of the exception
	 */
	public ProcessorException(String msg) {
		super(msg);
	}

	/**
	 * reason stays ERR_GENERIC for every constructor that does not take one.
	 */
	public ProcessorException(String msg, Throwable cause) {
		super(msg, cause);
	}

	/**
	 * With no message given, Throwable uses cause.toString() as the message when cause is
	 * non-null.
	 */
	public ProcessorException(Throwable cause, int reason) {
		super(cause);
		this.reason = reason;
	}

	public ProcessorException(String msg, Throwable cause, int reason) {
		super(msg, cause);
		this.reason = reason;
	}

	public int getReason() { return reason; }
	/**
	 * The default applies to every constructor that does not set reason.
	 */
	private int reason = ERR_GENERIC;
}
