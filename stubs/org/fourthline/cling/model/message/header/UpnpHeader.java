// Stand-in for Cling's UPnP message header: the value a search puts in its ST line.
package org.fourthline.cling.model.message.header;

/**
 * Cling's UpnpHeader is generic over its value and also parses with setString; this stub only
 * renders a string.
 */
public abstract class UpnpHeader {
    public abstract String getString();
}
