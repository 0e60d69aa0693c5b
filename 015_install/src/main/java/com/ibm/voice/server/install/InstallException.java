/*
 * Checked exception that carries a title and a label for display as well as its message. Wrapping
 * only a cause gives a fixed generic title and label, and the message then comes from the cause.
 */
package com.ibm.voice.server.install;

public class InstallException extends Exception {
	private static final long serialVersionUID = 1L;
	private String title;
	private String label;

	public InstallException(String title, String label, String message) {
		super(message);
		this.title = title;
		this.label = label;
	}

	public InstallException(String title, String label, String message, Throwable cause) {
		super(message, cause);
		this.title = title;
		this.label = label;
	}

	public InstallException(Throwable cause) {
		super(cause);
		this.title = "Internal Error";
		this.label = "An internal error occurred.";
	}
	
	public final String getTitle() {
		return title;
	}
	
	public final String getLabel() {
		return label;
	}
}
