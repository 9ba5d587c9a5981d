package com.pelvaro.xml.RadeProtocol;

import com.pelvaro.xml.rt.XmlMessage;

/**
 * A small RADE message for the tests (written for this project): one attribute and one child
 * element, as a caller of GenericRadeTransaction builds its own messages.
 */
public class RequestProbe extends XmlMessage {
	public String id;
	public String Note;
}
