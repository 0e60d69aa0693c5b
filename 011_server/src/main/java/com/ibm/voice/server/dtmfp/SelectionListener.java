/*
 * Callback for each ready key; returning false makes DTMFSelector cancel it.
 */
package com.ibm.voice.server.dtmfp;

import java.nio.channels.SelectionKey;

interface SelectionListener {
	boolean channelSelected(SelectionKey key);
}
