package com.ibm.voice.server.recognizer.veg;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * <code>PersonalGrammarParser</code> represents resources needed to parse <code>PersonalGrammar</code> data streams.  
 * It holds the DTD for the Personal Grammar's XML format, and loads a Grammar Document into a tree of 
 * <code>Nodes</code>, validating the parsed Personal Grammar.
 * <p>
 * The node map used for building the tree is chosen by the version declared on the &lt;grammar&gt; element.
 * </p>
 * <code>PersonalGrammarParser</code> will throw a <code>PersonalGrammarParserException</code> if the parsed
 * grammar document is not valid (checksum failure).
 */
public class PersonalGrammarParser {
/**
 * DTD constant set to file name grammar.dtd
 */
private final static String DTDNAME_10 = "grammar.dtd";
/**
 * Default vendor value
 */
private final static String VENDOR = "org.apache.xerces.parsers.SAXParser";
/**
 * Static copy of the grammar DTD, loaded from the class path.
 */
private static String dtdString = null;

static {
	/*
	 * Load the DTD from the class path
	 */
	ClassLoader cl = PersonalGrammarParser.class.getClassLoader();
	// The resource path mirrors this package's directory, so grammar.dtd must sit next to this
	// class on the class path.
	String fullName =  "com" + "/" + "ibm" + "/" + "voice" + "/" + "server" + "/" + "recognizer" + "/" + "veg" + "/" +
	DTDNAME_10;
	InputStream dtd = cl.getResourceAsStream(fullName);
	/**
	 * Name for RAS tracing
	 */
	final String MN = "PersonalGrammarParser";
	try {
		// If the resource is missing, dtdString stays null and only an error is logged; the class
		// still loads.
		if (dtd != null) {
			// The DTD is decoded with the platform default charset.
			BufferedReader dtdbr = new BufferedReader(new InputStreamReader(dtd));
			// The initial capacity is 9 * 1024 = 9216 characters; the buffer grows if the DTD is
			// larger.
			StringBuffer sb = new StringBuffer(9*1024);
			String line = null;
			while((line = dtdbr.readLine()) != null) {
				// Every line ends in '\n', whatever terminator the file used.
				sb.append(line).append('\n');
			}
			dtdString = sb.toString();
		} else {
			RAS.error(null, MN, MN, "CWVRB0057E", "Personal Grammar document failed to load DTD: {0}", fullName);
		}
	} catch (IOException ioe) {
			RAS.error(null, MN, MN, "CWVRB0058E", "Personal Grammar document failed to process: {0}", DTDNAME_10+":" + ioe);
	} finally {
		// The stream is closed whether or not reading succeeded, and close failures are ignored.
		if (dtd != null) {
			try {
				dtd.close();
				dtd = null;
			} catch (Exception ioe) {
				// Ignore close failures
			}
		}
		fullName = null;
	}
}

/**
 * Class name for RAS tracing
 */
private final static String CN = "PersonalGrammarParser";
/**
 * Reference to the SAX-compliant parser.
 */
private XMLReader xmlR = null;
/**
 * Reference to a XMLHandler implementor to handle SAX events
 */
private XMLHandlers xmlH = null;
/**
 * Document instance that is a content copy the XML Personal Grammar document.
 */
private GrammarDocument grammarDocument = null;
/**
 * NodeMap instance that maps elements to <code>Nodes</code>
 */
private NodeMap grammarDOMEMap = null;
/**
 * namespace constant set to http://www.w3.org/2001/06/grammar.
 */
private static final String XMLNS = "http://www.w3.org/2001/06/grammar";

// Character data used inside handlers.characters
/**
 * Character constant, String value is SPACE
 */
private static final char[] SPACE={'\u0020'};
/**
 * Character constant, String value is NEWLINE
 */
private static final char[] NEWLINE={'\n'};
/**
 * Character constant, String value is LT
 */
private static final char[] GE_LT={'&', 'l', 't', ';'};
/**
 * Character constant, String value is GT
 */
private static final char[] GE_GT={'&', 'g', 't', ';'};
/**
 * Character constant, String value is AMP
 */
private static final char[] GE_AMP={'&', 'a', 'm', 'p', ';'};

/**
 * Constructor; an instance can be reused for several parses.
 * All <code>PersonalGrammarParser</code>s are instantiated as DTD validating, with schema validation turned off.
 * @throws PersonalGrammarParserException if the XML parser cannot be created
 */
public PersonalGrammarParser()
throws PersonalGrammarParserException {
	/**
	 * Method name for RAS tracing
	 */
	final String MN = "PersonalGrammarParser";
	RAS.enter(null, CN, MN);
	try {
		// The reader is created from the Xerces class name, and a SAXException from it is wrapped
		// below.
		xmlR = XMLReaderFactory.createXMLReader(VENDOR);
		xmlH = new XMLHandlers();
		// One handler object serves as content, error and entity handler. Its resolver serves the
		// DTD from memory.
		xmlR.setContentHandler(xmlH);
		xmlR.setErrorHandler(xmlH);
		xmlR.setEntityResolver(xmlH);
		// With validation on, DTD validity errors reach error(), which throws, so any validity
		// error aborts the parse.
		xmlR.setFeature("http://xml.org/sax/features/validation", true);
		/**
 		* Schema validation is turned off.
 		*/
		xmlR.setFeature("http://apache.org/xml/features/validation/schema",false);
		// This is only the starting map. startElement replaces it whenever a <grammar> element
		// appears.
		grammarDOMEMap = NodeMap.getMap(); 
		grammarDocument = null;
		if (RAS.isL3()) RAS.l3(null, CN, MN, toString());
		RAS.exit(null, CN, MN);
	} catch (SAXException se) {
		throw new PersonalGrammarParserException("failed to create XML parser:", se);
	}
}
/**
 * Human readable <code>String</code> representation of this <code>PersonalGrammarParser</code> instance.
 * <br>This method is usually used for debug and tracing purpose.
 * @return  return the Human readable string of this object.
 */
public String toString() {
	return "[" + 
	CN + " " +
	"(xml parser = " + VENDOR + ")" +
	"(validate = " + true + ")" +
	"]";
}

/**
 * Parses the input stream to produce a GrammarDocument instance and checks that the result is a valid grammar.
 * @param is Valid <code>InputStream</code> providing data for the parsing operation.
 * @return <code>GrammarDocument</code> representing the personal grammar data passed in the InputStream
 * @throws PersonalGrammarParserException  if the checksum is invalid or the parse failed
 */
public final GrammarDocument parse(final InputStream is)
throws PersonalGrammarParserException {
	/**
	 * Method name for RAS tracing
	 */
	final String MN = "parse";
	RAS.enter(null, CN, MN);
	// The parse result is kept in a field that the handlers also write. One parser must not run
	// two parses at once.
	grammarDocument = parse(new InputSource(is));
	// Parsing succeeded only if startDocument ran, so grammarDocument is set here.
	if (!grammarDocument.isValidGrammar()) {
		RAS.error(null, CN, MN, "CWVRB0052E", "Personal Grammar document, {0}: error: {1}", 
		new Object[] { grammarDocument.toString(), "Checksum Failure:  Contents have been improperly modified." });
		grammarDocument = null;
		throw new PersonalGrammarParserException("Load Error:Checksum Failure:" +
			"Contents have been improperly modfied.");
	} else {
		if (RAS.isL3()) RAS.l3(null, CN, MN, grammarDocument.toString());
	}
	RAS.exit(null, CN, MN);
	return grammarDocument;
}

/**
 * Parses the input source to produce a PersonalGrammar GrammarDocument. 
 * IO and SAX errors are wrapped in a <code>PersonalGrammarParserException</code>.
 * @param i Valid <code>InputSource</code> providing data for the parsing.
 * @return <code>GrammarDocument</code> object that represents the contents of the document.
 * @throws PersonalGrammarParserException  if the parse failed
 */
private final GrammarDocument parse(final InputSource i)
throws PersonalGrammarParserException {
	/**
	 * Method name for RAS tracing
	 */
	final String MN = "parse";
	RAS.enter(null, CN, MN);
	try {
		// A SAX failure leaves this method as a PersonalGrammarParserException, never as a
		// SAXException.
		if (RAS.isL3()) RAS.l3(null, CN, MN, "Before Parsing");
		// start parsing here
		xmlR.parse(i);
		if (RAS.isL3()) RAS.l3(null, CN, MN, "After Parsing\n" + grammarDocument.toString());
	} catch (IOException ioe) {
		// IO failures are logged here. Errors from error() and fatalError() were already logged
		// before they threw.
		RAS.error(null, CN, MN, "CWVRB0052E", "Personal Grammar document, {0}: error: {1}", 
			new Object[] { String.valueOf(grammarDocument), ioe.getMessage() });
		throw new PersonalGrammarParserException("Personal Grammar stream error:" + 
			ioe.getMessage(), ioe);
	} catch (SAXException se) {
			throw new PersonalGrammarParserException("Personal Grammar Document error:" + 
				se.getMessage(), se);
	}
	RAS.exit(null, CN, MN);
	return grammarDocument;
}

/**
 * Contains methods that implement EntityResolver, ContentHandler, 
 * and ErrorHandler interfaces as well as XMLHandlers specific methods.
 */
private final class XMLHandlers implements ContentHandler, ErrorHandler, EntityResolver {
	/**
	 * Counter for unique element IDs. Element IDs are ascending and zero based; 
	 * after the document ends, uid + 1 is the element count.
	 */
	private int uid;
	/**
	 * Current element
	 */
	private Node currElm = null;
	/**
	 * Location in the document currently being handled
	 */
	private Locator location;

	XMLHandlers() {
		super();
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#setDocumentLocator(org.xml.sax.Locator)
	 */
	public void setDocumentLocator(Locator locator) {
		this.location = locator;
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#startDocument()
	 */
	@Override
	public void startDocument() throws SAXException {
		/**
		 * Method name for RAS tracing
		 */
		final String MN = "startDocument";
		RAS.enter(null, CN, MN);
		// uid starts at -1 so the first element gets 0. The document's own uid is its hashCode,
		// not a counter value, so the counter numbers elements only.
		try {
			// Initialize unique id to -1, it is incremented before each use
			uid = (-1);
			// Clear the previous grammar document if it exists
			grammarDocument = null;
			// Create a new empty grammar document
			grammarDocument = new GrammarDocument();
			// Initialize grammar document Unique ID
			grammarDocument.uid = grammarDocument.hashCode();
			// Set current element
			currElm = grammarDocument;
		} catch (Exception e) {
			// A SAXException can only wrap an Exception, so other Throwables are first wrapped in
			// one.
			RAS.l3(null, CN, MN, e.toString());
			throw new SAXException(e);
		} catch (Throwable t) {
			RAS.l3(null, CN, MN, t.toString());
			throw new SAXException(new Exception(t));
		}
		RAS.exit(null, CN, MN);
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#endDocument()
	 */
	public void endDocument() throws SAXException {
		/**
		 * Method name for RAS tracing
		 */
		final String MN = "endDocument";
		RAS.enter(null, CN, MN);
		// The element count is one more than the last id. For example, ids 0 to 4 give ec = 5, and
		// no elements give ec = 0.
		currElm = null;
		// Set the element count
		grammarDocument.ec=(uid+1);
		RAS.exit(null, CN, MN);
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#processingInstruction(java.lang.String, java.lang.String)
	 */
	@Override
	public void processingInstruction(String target, String data) throws SAXException {
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#startPrefixMapping(java.lang.String, java.lang.String)
	 */
	@Override
	public void startPrefixMapping(String prefix, String uri) throws SAXException {
		// Only the default (empty) prefix is checked
		if (prefix == null || prefix.length() == (0)) {
			// Only the default namespace is checked; prefixed namespaces are accepted with any
			// URI.
			if (!uri.equals(XMLNS))
				throw new SAXParseException("xmlns must designate '" + XMLNS + "'", location);
		}
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#endPrefixMapping(java.lang.String)
	 */
	public void endPrefixMapping(String prefix) throws SAXException {
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
	@Override
	public void startElement(String namespaceURI, 
		String localName, 
		String qName, 
		Attributes atts) throws SAXException {
		/**
		 * Method name for RAS tracing
		 */
		final String MN = "startElement";
		try {
			// This relies on localName, which SAX2 readers fill because the namespaces feature is
			// on by default.
			if (localName.equals("grammar")) {
				// Pick the node map for the version declared on the grammar element
				grammarDOMEMap = NodeMap.getMap(atts.getValue("version"));
			}

			// An unknown element name raises IllegalArgumentException, which becomes a fatal error
			// naming the element.
			Node ve = grammarDOMEMap.makeNode(localName);
			// Assign the next unique id to the new node
			ve.uid = ++uid;
			// The node gets its id and is attached before its attributes are checked. A bad
			// attribute aborts the whole parse, so the partly built tree is dropped.
			currElm.addChild(ve);
			ve.setAttributes(atts);
			currElm = ve;
		} catch (IllegalArgumentException iae) {
			// fatalError always throws, so processing of this element ends here.
			fatalError(new SAXParseException("attribute error in <" + localName + ">:" + iae.getMessage(),
				location, iae));
		} catch (Exception e) {
			RAS.l3(null, CN, MN, e.toString());
			throw new SAXException(e);
		} catch (Throwable t) {
			RAS.l3(null, CN, MN, t.toString());
			throw new SAXException(new Exception(t));
		}

	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void endElement(String namespaceURI, 
		String localName, 
		String qName) throws SAXException {
		/**
		* Method name for RAS tracing
		*/
		final String MN = "endElement"; 
		// An element is validated at its end tag, when all its children are known, and only then
		// does the handler step up to the parent.
		try {
			// validate the element we just read before popping out
			currElm.validate();
			// pop back to parent
			currElm = currElm.p;
		} catch (IllegalStateException ise) {
			fatalError(new SAXParseException(ise.getMessage(), location, ise));
		} catch (Exception e) {
			RAS.l3(null, CN, MN, e.toString());
			throw new SAXException(e);
		} catch (Throwable t) {
			RAS.l3(null, CN, MN, t.toString());
			throw new SAXException(new Exception(t));
		}		
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#characters(char[], int, int)
	 * Leading and trailing whitespace is collapsed: a leading or trailing run containing a
	 * newline adds a single newline, a whitespace-only chunk adds a single space, and
	 * one whitespace character is kept on each side of the remaining text.
	 */
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// For example, "\n  Email  \n" gives st = 3 and len = 8 with one newline on each side. "
		// Email " (start + 2, length 7) is then passed on, wrapped in the newline handling.
		int len = length;
		int st = 0;
		int leadingNL = 0;
		int trailingNL = 0;
		// skip the leading and trailing whitespace, counting newlines
		while(st < len && ch[start+st] <= ' ') {
			if (ch[start+st] == '\n') {
				leadingNL++;
			}
			st++;
		}
		// The st < len test stops the two scans from overlapping on whitespace-only text.
		while (st < len && ch[start+len-1] <= ' ') {
			if (ch[start+len-1] == '\n') {
				trailingNL++;
			}
			len--;
		}
		if (leadingNL > 0) {
			// A lone newline or space is only kept when it can be appended to an existing
			// TcharData; as a new node it would be dropped as blank.
			createTcharData(PersonalGrammarParser.NEWLINE, 0, 1);
		}
		if (st >= len) {
			// Nothing resides between the leading and trailing whitespace
			createTcharData(PersonalGrammarParser.SPACE, 0, 1);
		} else {
			// keep one whitespace character on each side of the text
			st = (st > 0) ? st-1 : st;
			// One trailing whitespace character is kept only when some were trimmed.
			len = (len < length) ? len+1 : len;
			start += st;
			length = (len - st);
			processGeneralEntities(ch, start, length);
			if (trailingNL > 0) {
				createTcharData(PersonalGrammarParser.NEWLINE, 0, 1);
			}
		}
	}

    /**
     * Appends to the last child if it is TcharData (type 99), otherwise creates a new
     * TcharData child when the characters are not all whitespace.
	 */
	private final void createTcharData(char[] ch, int st, int len){
		// Type 99 marks TcharData. Text that SAX splits across several characters() calls is
		// rejoined onto the last TcharData child.
		if ( 	((currElm.c == null) || (((Node) currElm.c[(currElm.c).length-1]).type != 99))) {
			// do not add a completely blank TcharData
			boolean hasCharacters = false;
			// The blank check applies only to new nodes. Whitespace is still appended to an
			// existing TcharData.
			for (int i = st; i < st+len; i++)
				if (ch[i] > ' ') {
					hasCharacters = true;
					break;
				}
			if (hasCharacters) {
				Node n = new TcharData(new String(ch, st, len));
				// Text nodes take their hashCode as uid, so they are not counted in the element
				// count.
				n.uid = n.hashCode();
				currElm.addChild(n);
			}
		} else {
			TcharData n = (TcharData)currElm.c[(currElm.c).length-1];
			n.append(ch, st, len);
			n.removeExtraChars();
		}
	}

	/*
     * Adds the characters as TcharData. Unless the current element is of type 4 or 1,
     * the characters '&', '<' and '>' are replaced by their XML entities.
     */
	private final void processGeneralEntities(char[] ch, int st, int len) {
		// Text under elements of type 4 or 1 is kept without escaping.
		if ((((Node) currElm).type == 4) || (((Node) currElm).type == 1) ) {
			createTcharData(ch, st, len);
		} else {
			int newstart = st;
			int end = st + len;
			while (st < end) {
				char[] escapeChars;

				// For example, "a<b" adds "a", "&lt;" and "b", and the last two are appended to
				// the first, giving "a&lt;b".
				switch (ch[st]) {
					case '&':
						escapeChars = GE_AMP;
						break;
					case '<':
						escapeChars = GE_LT;
						break;
					case '>':
						escapeChars = GE_GT;
						break;
					default:
						escapeChars = null;
				}
				if (escapeChars != null) {
					// add the text up to the escaped char
					if (newstart < st) {
						createTcharData(ch, newstart, st - newstart);
					}
					// add the entity for the escaped char
					createTcharData(escapeChars, 0, escapeChars.length);
					// continue after the escaped char
					newstart = st + 1;
				}
				st++;
			}
			// add the remaining text
			if (newstart < st) {
				createTcharData(ch, newstart, st - newstart);
			}
		}
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#ignorableWhitespace(char[], int, int)
	 */
	@Override
	public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#skippedEntity(java.lang.String)
	 */
	public void skippedEntity(String name) throws SAXException {
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ErrorHandler#error(org.xml.sax.SAXParseException)
	 */
	@Override
	public void error(SAXParseException se) throws SAXException {
		// Recoverable errors, including DTD validity errors, are made fatal by throwing.
		String msg = getDetailMsg(se);
		/**
		 * Method name for RAS tracing
		 */
		final String MN = "error";
		// Log
		RAS.error(null, CN, MN, "CWVRB0052E", "Personal Grammar document, {0}: error: {1}", 
			new Object[] { "parsing phase", msg });
		throw new SAXException(msg);
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ErrorHandler#fatalError(org.xml.sax.SAXParseException)
	 */
	public void fatalError(SAXParseException se) throws SAXException {
		String msg = getDetailMsg(se);
		/**
		 * Method name for RAS tracing
		 */
		final String MN = "fatalError";
		// Log
		RAS.error(null, CN, MN, "CWVRB0053E", "Personal Grammar document, document fatal error: {0}", 
			msg);
		// Throwing stops the parse; the message carries the line, column and URI.
		throw new SAXException(msg);
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ErrorHandler#warning(org.xml.sax.SAXParseException)
	 */
	public void warning(SAXParseException se) throws SAXException {
		/**
		 * Method name for RAS tracing
		 */
		final String MN = "warning";
		// Log
		RAS.warn(null, CN, MN, "CWVRB0054W", "Personal Grammar document, document warning: {0}", 
			getDetailMsg(se));
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.EntityResolver#resolveEntity(java.lang.String, java.lang.String)
	 */
	public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
		/**
		 * Method name for RAS tracing
		 */
		final String MN = "resolveEntity";
		RAS.enter(null, CN, MN);
		InputSource is = null;
		if (RAS.isL3()) RAS.l3(null, CN, MN, "(public=" + publicId + ") (systemId=" + systemId + ")"); 
		// Only the name after the last '/' is compared. For example, "file:/x/grammar.dtd" gives
		// "grammar.dtd", and a system id with no '/' is used whole.
		String dtdName = systemId.substring(systemId.lastIndexOf('/') + 1);
		// Any system id ending in grammar.dtd is served the bundled copy, whatever its path.
		if (dtdName.equals(DTDNAME_10)) {
			// serve the built-in DTD
			is = new InputSource(new StringReader(PersonalGrammarParser.dtdString));
			is.setPublicId(publicId);
			is.setSystemId(dtdName);
			RAS.l1(null, CN, MN, systemId);
		} else {
			// Log
			RAS.error(null, CN, MN, "CWVRB0056E", "Personal Grammar document, {0}: unresolved DTD: {1}", 
				new Object[] { PersonalGrammarParser.this.grammarDocument.toString(), publicId });
			// never fetch other external entities
			is = new InputSource(new StringReader(""));
		}
		// Any other external entity resolves to empty content, so nothing is fetched.
		RAS.exit(null, CN, MN);
		return is;
	}

	/**
	 * Builds a message with the line, column, URI and message of the given exception.
	 * @param se the parse exception
	 * @return the detail message
	 */
	private String getDetailMsg(SAXParseException se) {
		// 32 is only the starting capacity; the buffer grows as needed.
		StringBuffer sb = new StringBuffer(32);
		sb.append("\nLine  : ").append(se.getLineNumber());
		sb.append("\nColumn: ").append(se.getColumnNumber());
		sb.append("\nURI   : ").append(se.getSystemId());
		sb.append("\nMsg   : ").append(se.getMessage());
		return sb.toString();
	}
}

/*
 * Releases the handlers and the parser
 */
@Override
protected void finalize() throws Throwable {
	try {
		// The handlers are detached so the reader no longer refers to the inner handler.
		xmlR.setErrorHandler(null);
		xmlR.setContentHandler(null);
		xmlR.setEntityResolver(null);
		xmlH = null;
		xmlR = null;
		grammarDocument = null;
	} finally {
		super.finalize();
	}
}
}
