package com.ibm.voice.server.sesmgr.impl;

import java.net.URI;
import java.util.ArrayList;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Holds every SDP line of a parsed body in arrival order, plus the origin, session connection,
 * ibm-uri, ibm-toolkit values and per-media line groups pulled out during parse.
 */
public final class SessionDescription extends Vector {
    public final static char[] type = { 'v', 'o', 's', 'i', 'u', 'e', 'p', 'c', 'b', 'z', 'k', 'a', 't', 'r', 'm', 'i','c', 'b', 'k', 'a'};

    /*************************************************************************************
    * From RFC 2327 "SDP: Session Description Protocol"

    Session description
         v=  (protocol version)
         o=  (owner/creator and session identifier).
         s=  (session name)
         i=* (session information)
         u=* (URI of description)
         e=* (email address)
         p=* (phone number)
         c=* (connection information -- not required if included in
              all media)
         b=* (bandwidth information)
         z=* (time zone adjustments)
         k=* (encryption key)
         a=* (zero or more session attribute lines)
         Time description
              t=  (time the session is active)
              r=* (zero or more repeat times)
         Media description (zero or more)
              m=  (media name and transport address)
              i=* (media title)
              c=* (connection information -- optional if included at session level)
              b=* (bandwidth information)
              k=* (encryption key)
              a=* (zero or more media attribute lines)

    The "p=", "c=", "b=", "i=", and "k=" lines are optional, but the owner/creator and session
    name lines ("o=" and "s=") are mandatory.Information such as media, ports, protocols and
    formats is specified as having "type=value" format where the contents of the value field
    depends on the type field.

    For values specified using the UTF-8 encoding, the "byte string not containing 0x00 (NUL)
    or 0x0a (LF)" production of the grammar is used.


    An SDP description consists of a session-level description followed by (optionally) one or
    more media-level descriptions. The session description and media description are made
    up of a series of lines of text in the form: "type=value\r\n" where type is a single
    character and value is structured text. The fields MUST appear in the exact order
    specified. Fields that have a "*" after them are optional.

    The full syntax notation (using the ABNF format) for every field follows:

    proto-version =     v=0
    origin-field =      o=<username> <sess-id> <sess-version> <nettype> <addrtype>
                        <unicast-address>
    session-name-field  s=<session name>
    information-field:  i=<session description>
    uri-field:    *     u=<uri>
    email-fields  *     e=<email-address>
    phone-fields  *     p=<phone-number>
    timing-field        t=<start-time> <stop-time>
    repeat-fields *     r=<repeat interval> <active duration> <list of offsets from start-time>

    zone-adjustments    z=<adjustment time> <offset> <adjustment time> <offset>

    key-field           k=<method>[:<encryption key>]
    attribute-fields    a=<attribute>

    connection-field:   c=<network type> <address type> <connection address>
    bandwidth-fields    b=<bwtype>:<bandwidth>

    media-announcement  m=audio <port> RTP/AVP <fmt list>
    information-fields  i=<media information>
    connection-field:   c=<network type> <address type> <connection address>
    bandwidth-fields    b=<bwtype>:<bandwidth>
    key-field           k=<method>[:<encryption key>]
    attribute-fields    a=<attribute>

    Session description:
    v=  (protocol version)
    o=  (owner/creator and session identifier).
    s=  (session name)
    i=* (session information)
    u=* (URI of description)
    e=* (email address)
    p=* (phone number)
    c=* (connection information -- not required if included in all media)
    b=* (bandwidth information)
    z=* (time zone adjustments)
    k=* (encryption key)
    a=* (zero or more session attribute lines)
    Time description
         t=     (time the session is active)
         r=* (zero or more repeat times)
    Media description (zero or more)
         m=     (media name and transport address)
         i=* (media title)
         c=* (connection information -- optional if included at session level)
         b=* (bandwidth information)
         k=* (encryption key)
         a=* (zero or more media attribute lines)


    Connection Data (C=)
    A connection field must be present in every media description or at the session-level.
    The first sub-field is the network type, which is a text string giving the type of network.
    Initially "IN" is defined to have the meaning "Internet".

    The second sub-field is the address type. This allows SDP to be used for sessions that are
    not IP based.

    The third sub-field is the connection address. Optional extra sub-fields may be added after
    the connection address depending on the value of the address type field.
    For address type IP4 and IP6, the connection address is defined as follows:

    <base multicast address>/<ttl>/<number of addresses>

    It is semantically identical to including multiple "c=" lines in a media description to
    specify multiple unicast addresses.

       =====================================================================================

       Example

       v=0
       o=- 0 0 IN IP4 127.0.0.1
       s=-
       c=IN IP4 127.0.0.1
       t=0 0
       m=audio 9876 RTP/AVP 0

    *************************************************************************************/

    public static final String VERSION           = "0";
    public static final String VERSION_FIELD      = "v=";
    public static final String ORIGIN_FIELD       = "o=";
    public static final String SESSION_NAME_FIELD = "s=";
    public static final String INFORMATION_FIELD  = "i=";
    public static final String URI_FIELD          = "u=";
    public static final String EMAIL_FIELD        = "e=";
    public static final String PHONE_FIELD        = "p=";
    public static final String CONNECTION_DATA_FIELD = "c=";
    public static final String BANDWIDTH_FIELD    = "b=";
    public static final String TIME_FIELD         = "t=";
    public static final String REPEAT_FIELD       = "r=";
    public static final String TIME_ZONES         = "z=";
    public static final String KEY_FIELD          = "k=";
    public static final String ATTRIBUTE_FIELD    = "a=";
    public static final String MEDIA_FIELD        = "m=";

    public static final int MEDIA_SUBFIELD = 0;
    public static final int PORT_SUBFIELD = 1;
    public static final int TRANSPORT_SUBFIELD = 2;
    public static final int FMT_LIST_SUBFIELD = 3;

    public static final int NETWORK_TYPE_SUBFIELD = 0;
    public static final int ADDRESS_TYPE_SUBFIELD = 1;
    public static final int CONNECTION_ADDRESS = 2;

    public static final String[] HEADERS = { VERSION_FIELD, ORIGIN_FIELD, SESSION_NAME_FIELD, INFORMATION_FIELD, URI_FIELD, EMAIL_FIELD,
        PHONE_FIELD, CONNECTION_DATA_FIELD, BANDWIDTH_FIELD, TIME_FIELD, REPEAT_FIELD, TIME_ZONES, KEY_FIELD, ATTRIBUTE_FIELD, MEDIA_FIELD};

    public static final String MIME_TYPE = "application/sdp";

    /**
     * parse looks for these names inside "i=" lines and keeps the text that follows them after one
     * separator character.
     */
    public static final String IBM_URI = "ibm-uri";
    public static final String IBM_TOOLKIT = "ibm-toolkit";

    final static String CRLF = "\r\n";
    final static Random random = new Random();

    ArrayList mediaDescriptions = new ArrayList();
    String session_connection_data = null;
    String origin = null;
    String ibm_uri = null;
    String ibm_toolkit = null;

    public static SessionDescription create(byte[] body) {
        SessionDescription sdp = new SessionDescription();
        sdp.parse(body);
        return sdp;
    }

    public static SessionDescription create(String rtpURI) {
        URI uri = URI.create(rtpURI);
        return create(uri.getHost(), uri.getPort(), uri.getQuery());
    }

    public static SessionDescription create(String host, int port, String query) {
        SessionDescription sdp = new SessionDescription();
        String codecPayload = null;
        String cnPayload = null;
        String dtmfPayload = null;
        // Keys other than codec, cn and dtmf are ignored, and a repeated key keeps its last value.
        StringTokenizer st = new StringTokenizer(query, "&");
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            if (token.startsWith("codec=")) {
                codecPayload = token.substring(6);
            }
            else if (token.startsWith("cn=")) {
                cnPayload = token.substring(3);
            }
            else if (token.startsWith("dtmf=")) {
                dtmfPayload = token.substring(5);
            }
        }

        StringBuffer sb = new StringBuffer();
        sb.append(VERSION_FIELD).append(VERSION).append(CRLF);
        // The mask keeps bits 1 to 15, so the number is even and between 0 and 65534. The same
        // value serves as session id and version.
        long num = random.nextLong() & 0xfffeL;
        sb.append(ORIGIN_FIELD).append('-').append(' ').append(num).append(' ').append(num).append(" IN IP4 ".intern()).append(' ').append(host).append(CRLF);
        sb.append(SESSION_NAME_FIELD).append('-').append(CRLF);
        sb.append(CONNECTION_DATA_FIELD).append("IN IP4 ".intern()).append(host).append(CRLF);
        sb.append(TIME_FIELD).append("0 0".intern()).append(CRLF);

        // The codec payload comes first in the format list, so getDefaultMediaFormat returns it
        // when this description is read back.
        sb.append(MEDIA_FIELD).append("audio ".intern()).append(port).append(" RTP/AVP ".intern()).append(codecPayload);
        if (cnPayload != null) sb.append(' ').append(cnPayload);
        if (dtmfPayload != null) sb.append(' ').append(dtmfPayload);
        sb.append(CRLF);

        // getMediaURI(String[]) recovers the dtmf and cn payloads from these rtpmap lines by
        // matching "telephone-event" and "CN". The query therefore survives a round trip.
        if (dtmfPayload != null) {
            sb.append(ATTRIBUTE_FIELD).append("rtpmap:").append(dtmfPayload).append(" telephone-event/8000".intern()).append(CRLF);
            sb.append(ATTRIBUTE_FIELD).append("fmtp:").append(dtmfPayload).append(" 0-11,16".intern()).append(CRLF);
        }

        if (cnPayload != null) {
            sb.append(ATTRIBUTE_FIELD).append("rtpmap:").append(cnPayload).append(" CN/8000").append(CRLF);
        }

        // The text is parsed rather than stored directly, so the origin, connection and media
        // groups are filled the same way as for a received body.
        sdp.parse(sb.toString().getBytes());
        return sdp;
    }

    static String getMediaURI(final String address, final String port, final String codec, final String cn, final String dtmf) {
        StringBuffer sb = new StringBuffer("rtp://").append(address).append(':').append(port).append("?codec=").append(codec);
        if (cn != null) sb.append("&cn=").append(cn);
        if (dtmf != null) sb.append("&dtmf=").append(dtmf);
        return sb.toString();
    }

    void parse(byte[] buf) {
        // The delimiter string is a set of characters, so CR, LF or CRLF endings all split lines,
        // and empty lines never become tokens.
        StringTokenizer st = new StringTokenizer(new String(buf), CRLF);
        // An empty body leaves the object empty and every extracted field null.
        if (st.countTokens() <= 0) return;

        ArrayList mediaDescription = new ArrayList();
        boolean connectionDataLocated = false;

        while (st.hasMoreTokens()) {
            String field = st.nextToken();
            // Every line is kept for toString, including ones not otherwise recorded.
            add(field);
            int pos = -1;
            if (field.startsWith(ORIGIN_FIELD)) {
                this.origin = field;
            }
            else if (field.startsWith(CONNECTION_DATA_FIELD)) {
                // A "c=" line before any "m=" line is the session connection; one inside a group
                // belongs to that group alone.
                if (mediaDescription.size() == 0) {
                    this.session_connection_data = field;
                }
                else {
                    mediaDescription.add(field);
                    connectionDataLocated = true;
                }
            }
            else if (field.startsWith(MEDIA_FIELD)) {
                // A new "m=" line closes the previous group. A group without its own "c=" line
                // gets the session connection appended, which is null if none was seen.
                if (mediaDescription.size() > 0) {
                    if (!connectionDataLocated) {
                        mediaDescription.add(session_connection_data);
                    }
                    else {
                        connectionDataLocated = false;
                    }
                    // Each group is stored as a String[] whose first element is its "m=" line.
                    mediaDescriptions.add(mediaDescription.toArray(new String[mediaDescription.size()]));
                    mediaDescription.clear();
                }
                mediaDescription.add(field);
            }
            else if (field.startsWith(INFORMATION_FIELD)) {
                // The value starts one character after the name. For example, "i=ibm-uri:x" finds
                // the name at 2, so the substring starts at 3 + 7 = 10 and yields "x".
                if ((pos = field.indexOf(IBM_URI)) != -1) {
                    this.ibm_uri = field.substring(++pos + IBM_URI.length());
                }
                else if ((pos = field.indexOf(IBM_TOOLKIT)) != -1) {
                    this.ibm_toolkit = field.substring(++pos + IBM_TOOLKIT.length());
                }
                else {
                    // Plain "i=" lines before the first "m=" stay only in the line list.
                    if (mediaDescription.size() > 0) {
                        mediaDescription.add(field);
                    }
                }
            }
            else if (field.startsWith(BANDWIDTH_FIELD) || field.startsWith(KEY_FIELD) || field.startsWith(ATTRIBUTE_FIELD)) {
                // Session-level "b=", "k=" and "a=" lines are likewise kept only in the line list.
                if (mediaDescription.size() > 0) {
                    mediaDescription.add(field);
                }
            }
        }

        //Add the last media description
        if (mediaDescription.size() > 0) {
            // The last group is closed by the same rule as at each new "m=" line.
            if (!connectionDataLocated) mediaDescription.add(session_connection_data);
            mediaDescriptions.add(mediaDescription.toArray(new String[mediaDescription.size()]));
        }
    }

    public String getConnection() {
        return session_connection_data;
    }

    public String getOrigin() {
        return origin;
    }

    public String getIBM_URI() {
        return ibm_uri;
    }

    public String getIBM_TOOLKIT() {
        return ibm_toolkit;
    }

    /**
     * Returns the live list, so changes by the caller alter this object.
     */
    public ArrayList getMediaDescriptions() {
        return mediaDescriptions;
    }

    /**
     * Returns the URI of the first media group whose URI contains destination as a substring, or
     * null if none does.
     */
    public String getMediaURI(final String destination) {
        String uri = null;
        for (int i = 0; i < mediaDescriptions.size(); i++) {
            uri = this.getMediaURI((String[]) mediaDescriptions.get(i));
            int pos = uri.indexOf(destination);
            if (pos != -1) {
                break;
            }
            else {
                uri = null;
            }
        }
        return uri;
    }

    public String getMediaURI(String[] mediaDescription) {
        String media_description = null;
        String connection_data = null;
        String cn = null;
        String dtmf = null;

        String field;
        int ct = 0;
        for (ct = 0; ct < mediaDescription.length; ct++) {
            field = mediaDescription[ct];
            if (field.startsWith(CONNECTION_DATA_FIELD)) {
                connection_data = field;
            }
            else if (field.startsWith(MEDIA_FIELD)) {
                media_description = field;
            }
            else if (field.startsWith(ATTRIBUTE_FIELD)) {
                // The payload runs from just after "rtpmap:" to the next space, so "a=rtpmap:13
                // CN/8000" gives "13". "CN" is checked before "telephone-event", and any "a=" line
                // containing "CN" matches.
                int pos = field.indexOf("rtpmap:") + 7;
                if (field.indexOf("CN") != -1) {
                    cn = field.substring(pos, field.indexOf(' ', pos));
                }
                else if (field.indexOf("telephone-event") != -1){
                    dtmf = field.substring(pos, field.indexOf(' ', pos));
                }
            }
        }
        // The address is the third token of the "c=" line, and the port is the second token of the
        // "m=" line.
        String address = getConnectionDataValue(connection_data, CONNECTION_ADDRESS);
        String port = getMediaDescriptionValue(media_description, PORT_SUBFIELD);
        String fmt_list = getMediaDescriptionValue(media_description, FMT_LIST_SUBFIELD);
        // The first listed payload format is taken as the codec.
        String codec = getDefaultMediaFormat(fmt_list);
        return getMediaURI(address, port, codec, cn, dtmf);
    }

    /**
     * Needs at least three whitespace-separated tokens, else nextToken throws
     * NoSuchElementException. For example, "m=audio 9876 RTP/AVP 0 13" gives media "m=audio" with
     * its prefix, port "9876" and format list " 0 13" with a leading space. An unknown subfield
     * gives null.
     */
    public String getMediaDescriptionValue(String mediaDescription, int subfield) {
        String value = null;
        StringTokenizer st = new StringTokenizer(mediaDescription);
        String media = st.nextToken();
        String port = st.nextToken();
        String transport = st.nextToken();
        switch (subfield) {
            case MEDIA_SUBFIELD:
                value = media;
                break;
            case PORT_SUBFIELD:
                value = port;
                break;
            case TRANSPORT_SUBFIELD:
                value = transport;
                break;
            case FMT_LIST_SUBFIELD:
                value = mediaDescription.substring(mediaDescription.indexOf(transport) + transport.length());
                break;
        }
        return value;
    }

    /**
     * Needs at least three tokens. For example, "c=IN IP4 h" gives network type "c=IN" with its
     * prefix and connection address "h". An unknown subfield gives null.
     */
    public String getConnectionDataValue(String connectionData, int subfield) {
        String value = null;
        StringTokenizer st = new StringTokenizer(connectionData);
        String network_type = st.nextToken();
        String address_type = st.nextToken();
        String connection_address = st.nextToken();
        switch (subfield) {
            case NETWORK_TYPE_SUBFIELD:
                value = network_type;
                break;
            case ADDRESS_TYPE_SUBFIELD:
                value = address_type;
                break;
            case CONNECTION_ADDRESS:
                value = connection_address;
                break;
        }
        return value;
    }

    /**
     * Returns the first whitespace-separated token. A blank list has no tokens and is returned
     * unchanged.
     */
    public String getDefaultMediaFormat(String formatList) {
        String value = null;
        StringTokenizer st = new StringTokenizer(formatList);
        if (st.countTokens() > 0) {
            value = st.nextToken();
        }
        else {
            value = formatList;
        }
        return value;
    }

    /**
     * Every stored line, the last included, is followed by CRLF.
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        Object[] entries = toArray();
        for (int i = 0; i < entries.length; i++) {
            buffer.append(entries[i]);
            buffer.append(CRLF);
        }
        return buffer.toString();
    }
}
