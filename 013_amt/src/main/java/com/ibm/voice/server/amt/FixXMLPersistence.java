/*
 * Reads and writes a fix's metadata as XML, taking every element name and the date format from
 * AMTProperties, so a file round-trips only under the same property values. load parses the file
 * into a DOM, reads each field from the root's direct children, and passes them to the Fix
 * constructor, which validates them. save builds a DOM of the same shape and writes it indented,
 * replacing the file's content. Both go through one lazily created shared instance.
 */
package com.ibm.voice.server.amt;

import java.io.File;
import java.io.FileWriter;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * This class class saves/loades fix meta-data to/from XML file.
 */
public class FixXMLPersistence{
	private static FixXMLPersistence instance=null;
	
	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static FixXMLPersistence getInstance(){
		if(null==instance){
			instance=new FixXMLPersistence();
		}
		return instance;
	}
	
	private FixXMLPersistence(){
		// Singleton to avoid creating multiple instances of this DAO
	}
	
	/** This method loads a specific fix from a given XML file.
	 */
	public Fix load(String filename) throws Exception{
		
		String fix_tag = AMTProperties.get(AMTProperties.XML_ID_TAG);
		String date_tag = AMTProperties.get(AMTProperties.XML_BUILD_DATE_TAG);
		String date_format = AMTProperties.get(AMTProperties.XML_DATE_FORMAT);
		String requires_tag = AMTProperties.get(AMTProperties.XML_REQUIRED_FIXES_TAG);
		String source_versions_tag = AMTProperties.get(AMTProperties.XML_SOURCE_VERSIONS_TAG);
		String version_tag = AMTProperties.get(AMTProperties.XML_VERSION_TAG);
		String files_tag = AMTProperties.get(AMTProperties.XML_FILES_TAG);
		String file_tag = AMTProperties.get(AMTProperties.XML_FILE_TAG);
		String install_date_tag = AMTProperties.get(AMTProperties.XML_INSTALL_DATE_TAG);


		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setIgnoringComments(true);
		// This only drops whitespace between elements when a DTD declares element content; without
		// one, the name checks in children skip those text nodes anyway.
		factory.setIgnoringElementContentWhitespace(true);
		// Do not resolve external entities or DTDs
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// setFeature throws ParserConfigurationException when the parser does not support a
		// feature, and load passes that exception to its caller.
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		factory.setExpandEntityReferences(false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document doc = builder.parse(new InputSource(filename));
		Element root = doc.getDocumentElement();

		String f_id = getText(child(root, fix_tag));
		Date f_build = Util.dateFromString(getText(child(root, date_tag)),date_format);
		// Prerequisites are stored as ID elements nested in the required-fixes element. Because
		// child matches only direct children of the root, these do not clash with the fix's own
		// top-level ID.
		Set<String> f_fixes = getTextSet(child(root,requires_tag), fix_tag);
		Set<String> f_versions = getTextSet(child(root,source_versions_tag), version_tag);
		Set<String> f_files = getTextSet(child(root,files_tag), file_tag);
		// If the install-date element is absent, child returns null and getText then yields null,
		// and that null is what gets passed on.
		Date f_install = Util.dateFromString(getText(child(root, install_date_tag)),date_format);
		Fix fix=null;
		try{
			fix=new Fix(f_id, f_build, f_fixes, f_versions, f_files,f_install);
		}catch(Exception e){
			// Validation failures from the Fix constructor, such as a missing ID or an empty file
			// set, are rethrown as ParseException with offset 0 and the file name added.
			throw new ParseException("Can't load fix from file \"" + filename +"\" : " +e.getMessage(),0);
		}
		return fix;
	}

	/**
	 * Returns the first direct child with the given tag, or null when children finds none.
	 */
	private Element child(Element e, String tag) {
		try {
			return children(e, tag).get(0);
		} catch (IndexOutOfBoundsException ex) {
			return null;
		}
	}

	/**
	 * Scans direct children only, not deeper descendants. Text nodes are named "#text", so they
	 * never match an element tag.
	 */
	private List<Element> children(Element e, String tag) {
		NodeList nodes = e.getChildNodes();
		List<Element> list = new ArrayList<Element>();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node n = nodes.item(i);
			String name = n.getNodeName();
			if (name != null && name.equals(tag)) {
				list.add((Element) n);
			}
		}
		return list;
	}

	/**
	 * A missing container yields an empty set, as does one with no matching children. Duplicate
	 * texts collapse into one entry, and a child with no text adds null.
	 */
	private Set<String> getTextSet(Element e, String tag) {
		if (null == e) {
			return new HashSet<String>();
		}
		List<Element> elements = children(e, tag);
		Set<String> tSet = new HashSet<String>();
		for (Element el : elements) {
			tSet.add(getText(el));
		}
		return tSet;
	}
	
	/**
	 * Takes the first text node under the element and trims it; for example, an ID element holding
	 * "\n  IF001\n" yields "IF001". With no text node the result is null, and a null node causes a
	 * NullPointerException that is caught, so it also yields null.
	 */
	private static String getText(Node node) {
		Node child;
		String value = null;
		try {
			NodeList nodes = node.getChildNodes();
			for (int i = 0; i < nodes.getLength(); i++) {
				child = nodes.item(i);
				if (child.getNodeType() == Node.TEXT_NODE) {
					value = child.getNodeValue();
					break;
				}
			}
			if (value != null && value.length() > 0) {
				return value.trim();
			} else {
				return value;
			}
		} catch (Exception e) {
			return null;
		}
	}
	
	/** This method is used to save a given fix to an XML file, replacing its content.*/
	public void save(Fix fix, String filename) throws Exception{
		String root_tag = AMTProperties.get(AMTProperties.XML_FIX_TAG);
		String fix_tag = AMTProperties.get(AMTProperties.XML_ID_TAG);
		String build_date_tag = AMTProperties.get(AMTProperties.XML_BUILD_DATE_TAG);
		String date_format = AMTProperties.get(AMTProperties.XML_DATE_FORMAT);
		String fixes_tag = AMTProperties.get(AMTProperties.XML_REQUIRED_FIXES_TAG);
		String source_versions_tag = AMTProperties.get(AMTProperties.XML_SOURCE_VERSIONS_TAG);
		String version_tag = AMTProperties.get(AMTProperties.XML_VERSION_TAG);
		String files_tag = AMTProperties.get(AMTProperties.XML_FILES_TAG);
		String file_tag = AMTProperties.get(AMTProperties.XML_FILE_TAG);
		String install_date_tag = AMTProperties.get(AMTProperties.XML_INSTALL_DATE_TAG);

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document doc = builder.newDocument();
		// The fix element becomes the document root, and load reads every field back as its direct
		// child.
		Element fixElement = doc.createElement(root_tag);
		doc.appendChild(fixElement);
		
		Element e1 = doc.createElement(fix_tag);
		e1.appendChild(doc.createTextNode(fix.getId()));
		fixElement.appendChild(e1);

		e1 = doc.createElement(build_date_tag);
		e1.appendChild(doc.createTextNode(Util.stringFromDate(fix.getBuildDate(),date_format)));
		fixElement.appendChild(e1);
		
		// The required-fixes element is written even when the set is empty. load reads an empty
		// element the same as a missing one: both give an empty set.
		Element e2 = doc.createElement(fixes_tag);
		Set<String> dummySet = fix.getRequiredFixes();
		for(String s:dummySet){
			e1 = doc.createElement(fix_tag);
			e1.appendChild(doc.createTextNode(s));
			e2.appendChild(e1);
		}
		fixElement.appendChild(e2);

		e2 = doc.createElement(source_versions_tag);
		dummySet = fix.getSourceVersions();
		for(String s:dummySet){
			e1 = doc.createElement(version_tag);
			e1.appendChild(doc.createTextNode(s));
			e2.appendChild(e1);
		}
		fixElement.appendChild(e2);

		e2 = doc.createElement(files_tag);
		dummySet = fix.getFiles();
		for(String s:dummySet){
			e1 = doc.createElement(file_tag);
			e1.appendChild(doc.createTextNode(s));
			e2.appendChild(e1);
		}
		fixElement.appendChild(e2);

		// The install date is written only when it is set. A file saved without it is read back
		// with a null install date.
		if(null!=fix.getInstallDate()){
			e1 = doc.createElement(install_date_tag);
			e1.appendChild(doc.createTextNode(Util.stringFromDate(fix.getInstallDate(),date_format)));
			fixElement.appendChild(e1);
		}

		// Use of Transformer to save dom tree
		// 1 - Create a transformer
		Transformer transformer = null;
		TransformerFactory tf = TransformerFactory.newInstance();
		transformer = tf.newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		// This indent width is a property of the Apache/Xalan serializer; other transformers may
		// ignore it.
		transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
		// 2 - Create a DOMSource feeding it the DOM document
		DOMSource source = new DOMSource(doc);
		// 3 - Create a result with a file
		File f=new File(filename);
		// Creates the fix's directory tree when it is absent, so the file can be written before
		// anything else exists there.
		f.getParentFile().mkdirs();
		FileWriter writer = new FileWriter(f);
		StreamResult result = new StreamResult(writer);

		// Write to file
		transformer.transform(source,result);
		// The writer is closed only after transform returns normally.
		writer.close();
	}//end save()
}
