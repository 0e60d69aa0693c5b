/*
 * Records one grammar after compilation, joining the request-side Grammar with the
 * GrammarDescriptor produced for it, and exposes the result through the ip.Grammar interface. The
 * constructor reads every descriptor value once into fields, so the getters return those snapshots
 * rather than asking the descriptor again. The weight is the only value that a setter can change
 * afterwards.
 */
package com.ibm.voice.server.recognizer;

import com.ibm.voice.server.gm.GrammarDescriptor;

import java.io.Serializable;
import java.net.URI;
import java.util.Locale;
import java.util.Map;

class GrammarCached implements com.ibm.voice.server.ip.Grammar, Serializable
{
	private static final long serialVersionUID = 1L;

	/* fields */
	protected boolean preload;

	protected boolean tranzient;

	protected String contentID;

	protected String contentURI;

	protected Float weight;

	protected URI compiledURI;

	protected long compiledGrammarLen;

	protected GrammarDescriptor gramDescriptor;

	protected Map props;

	protected boolean voiceMode;
	protected boolean dtmfMode;
	protected Locale locale;

	/**
	 * Leaves every field at its default: null references, false flags and a compiled length of
	 * zero.
	 */
	protected GrammarCached(){}

	GrammarCached(Grammar grammar, GrammarDescriptor descriptor)
	{
		this(grammar, descriptor, false);
	}

	/**
	 * contentID is the grammar's content-id string, or its source URI string when there is none.
	 * contentURI is the descriptor's source URI, or contentID when that is null. For example, with
	 * no content-id, a source string "g.grxml" and a descriptor without a source URI, both become
	 * "g.grxml". An inline grammar without a content-id leaves both null.
	 */
	GrammarCached(Grammar grammar, GrammarDescriptor descriptor, boolean preload)
	{
		String cid = grammar.getContentIdStr();
		if (cid == null) {
			cid = grammar.getSourceUriString();
		}

		URI sourceURI = descriptor.getSourceURI();
		String curi = sourceURI != null ? sourceURI.toString() : null;
		if (curi == null) {
			curi = cid;
		}

		this.contentID = cid;
		this.contentURI = curi;
		this.gramDescriptor = descriptor;
		this.preload = preload;
		this.weight = grammar.getWeight();
		this.tranzient = this.gramDescriptor.isTransient();
		this.compiledURI = this.gramDescriptor.getCompiledGrammarRef();
		this.compiledGrammarLen = this.gramDescriptor.getCompiledGrammarLen();
		this.props = this.gramDescriptor.getIBMWVSProps();
		// mode 1 is voice, mode 2 is DTMF
		this.voiceMode = (this.gramDescriptor.getMode() == 1);
		// A mode other than 1 or 2 leaves both flags false.
		this.dtmfMode = (this.gramDescriptor.getMode() == 2);
		this.locale = this.gramDescriptor.getLocale();
	}

	public final String getContentID()
	{
		return this.contentID;
	}

	public final String getContentURI()
	{
		return this.contentURI;
	}

	public final URI getCompiledURI()
	{
		return this.compiledURI;
	}

	public final GrammarDescriptor getGrammarDescriptor()
	{
		return this.gramDescriptor;
	}

	public final boolean isTransient()
	{
		return this.tranzient;
	}

	public final boolean isPreload()
	{
		return this.preload;
	}

	public final Map getIBMWVSProps()
	{
		return this.props;
	}

	public final long getCompiledGrammarLen()
	{
		return this.compiledGrammarLen;
	}

	public final boolean isVoiceMode()
	{
		return this.voiceMode;
	}

	public final boolean isDtmfMode()
	{
		return this.dtmfMode;
	}

	public final Locale getLocale()
	{
		return this.locale;
	}

	public final Float getWeight()
	{
		return this.weight;
	}

	/**
	 * Replaces the weight copied from the Grammar at construction.
	 */
	public void setWeight(Float f)
	{
		this.weight = f;
	}

	/**
	 * The descriptor is appended only when RAS.isL3() is true; 250 is only the initial buffer
	 * capacity.
	 */
	public String toFullString(){
		StringBuffer sb = new StringBuffer(250);
		sb.append("(contentID=").append(this.contentID);
		sb.append(")(contentURI=").append(this.contentURI);
		sb.append(")(compiledURI=").append(this.compiledURI);
		sb.append(")(compiledLen=").append(this.compiledGrammarLen);
		sb.append(")(weight=").append(this.weight);
		sb.append(")(transient=").append(this.tranzient);
		sb.append(")(preload=").append(this.preload);
		sb.append(")(voiceMode=").append(this.voiceMode);
		sb.append(")(dtmfMode=").append(this.dtmfMode);
		sb.append(")(locale=").append(this.locale);
		if (RAS.isL3())
			sb.append(")(descriptor=").append(this.gramDescriptor);
		sb.append(')');

		return sb.toString();
	}


	/**
	 * Shorter form with the identifying URIs and the weight only.
	 */
	public String toString(){
		StringBuffer sb = new StringBuffer(100);
		sb.append("(compiledURI=").append(this.compiledURI);
		sb.append(")(contentID=").append(this.contentID);
		sb.append(")(contentURI=").append(this.contentURI);
		sb.append(")(weight=").append(this.weight);
		sb.append(')');
		return sb.toString();
	}

}
