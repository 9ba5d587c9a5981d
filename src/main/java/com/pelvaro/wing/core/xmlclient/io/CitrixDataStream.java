/*
 * Base type that pairs an HTTP input stream and output stream with an abstract close.
 */
package com.pelvaro.wing.core.xmlclient.io;

public abstract class CitrixDataStream
{
	public CitrixDataStream()
	{
	}
	
	public abstract void close(boolean evictFromPool);
	public HttpDataInputStream in;
	public HttpDataOutputStream out;
}
