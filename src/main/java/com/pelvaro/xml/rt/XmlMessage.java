package com.pelvaro.xml.rt;

/**
 * Base class of every request and response message of the XML protocols. A message is a plain
 * class with public fields; XmlMarshall maps it to and from its element.
 */
public abstract class XmlMessage {
}
