/*
 * A meta named creator whose content is a fixed text, printed as the element's name and content
 * attributes.
 */
package com.ibm.voice.server.recognizer.veg;

final class Emeta_Creator extends Emeta {
	
	/*
	 * <meta name="creator" content="<creator value>"/>
	 */

	private static final String CREATOR = "creator";
	private static final String CREATOR_VALUE = "IBM WebSphere Voice Server.  Copyright 2002-2006 IBM Corporation, All Rights Reserved.";

	Emeta_Creator() {
		super();
		this.name = CREATOR;
		this.content = CREATOR_VALUE;
	}
}
