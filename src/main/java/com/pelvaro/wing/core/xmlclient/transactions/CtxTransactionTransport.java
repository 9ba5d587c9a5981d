/*
 * Sends one XML request and reads its response over a stream picked from the transport setting:
 * HTTP or HTTPS straight to the server, or a relay named by sslServer and its port.
 * initializeTransport must run first, because it resolves the host name and creates pnStream,
 * which every later method reads. A send marshals the message to UTF-8 bytes, writes HTTP request
 * headers that carry their byte count, then writes the body. A receive reads the response headers,
 * skipping interim continue responses and checking the status, before the XML parser reads the
 * body from the same stream.
 */
package com.pelvaro.wing.core.xmlclient.transactions;

import com.pelvaro.authentication.tokens.AccessToken;
import com.pelvaro.wi.util.Trace;
import com.pelvaro.wing.MessageType;
import com.pelvaro.wing.core.xmlclient.io.CharlotteXmlInputStream;
import com.pelvaro.wing.core.xmlclient.io.CitrixDataStream;
import com.pelvaro.wing.core.xmlclient.io.CitrixHttpStream;
import com.pelvaro.wing.core.xmlclient.io.HttpPacket;
import com.pelvaro.wing.core.xmlclient.io.HttpRequestPacket;
import com.pelvaro.wing.core.xmlclient.io.HttpResponsePacket;
import com.pelvaro.wing.core.xmlclient.types.InternalException;
import com.pelvaro.wing.core.xmlclient.types.WireException;
import com.pelvaro.xml.rt.XmlMarshall;
import com.pelvaro.xml.rt.XmlMessage;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;

//
// CtxTransactionTransport is a specialised form of TransactionTransport
// that talks to the server over an HTTP(S) or SSL relay stream.
//
class CtxTransactionTransport extends TransactionTransport
{
  private static final boolean NETWORK_TRACING_ENABLED = Trace.enabled("Network");

  private final static String MSGKEY_UNEXPECTED_CLOSED_CONNECTION =
                                  "CtxTransactionTransport.UnexpectedClosedConnection";

  // Internal fields
  private CitrixDataStream pnStream     = null;

  void initializeTransport()
                      throws WireException
  {
    // Transport names match ignoring case, so HTTPS selects the secure direct stream; only http,
    // https and ssl create a stream.
    if(transport.equalsIgnoreCase("http") || transport.equalsIgnoreCase("https"))
    {
      try
      {
        // The lookup result is discarded; the call only turns a name that cannot be resolved into
        // a WireException carrying that name, before any stream is built.
        InetAddress.getByName(citrixServer);
      }
      catch(UnknownHostException ex)
      {
        Trace.traceIf(NETWORK_TRACING_ENABLED, this, "initializeTransport: exception=", ex);
        throw new WireException("UnknownHost", citrixServer);
      }

      pnStream = new CitrixHttpStream(ioConfig,
                                      citrixServer,
                                      citrixServerTcpPort,
                                      transport.equalsIgnoreCase("https"));
    }
    else if(transport.equalsIgnoreCase("ssl"))
    {
      // In relay mode the relay host is required and is the one resolved; the target server and
      // port are still passed to the stream along with the relay.
      if(sslServer == null) throw new InternalException("InternalError");

      try
      {
        InetAddress.getByName(sslServer);
      }
      catch(UnknownHostException ex)
      {
        Trace.traceIf(NETWORK_TRACING_ENABLED, this, "initializeTransport: exception=", ex);
        throw new WireException("UnknownRelayServer", sslServer);
      }

      pnStream = new CitrixHttpStream(ioConfig,
                                      citrixServer,
                                      citrixServerTcpPort,
                                      sslServer,
                                      sslServerTcpPort);
    }
  }

  void closeStream(boolean flush)
  {
    if(pnStream != null) pnStream.close(flush);
  }

  void sendRequestPacket(XmlMarshall marshall,
                         XmlMessage  message,
                         AccessToken accessToken)
                   throws WireException
  {
    // Content-Length must count bytes, not characters, so the text is encoded before the header is
    // written: a 10-character body containing one é is 11 bytes in UTF-8.
    String xmlBuffer = marshall.MarshallMessageUTF8(message);

    byte[] outBuffer = null;

    try {
      outBuffer = xmlBuffer.getBytes("UTF8");
    }
    catch(UnsupportedEncodingException ex) {
      // UTF-8 is always supported by the JVM.
      throw new RuntimeException("Unsupported UTF8 encoding");
    }

    // Headers go out first on the same output stream, followed by the body.
    sendTransportHeaders(outBuffer.length);

    pnStream.out.writeArray(outBuffer);
    // Flushing pushes the whole request out before the caller waits for a reply.
    pnStream.out.flush();
  }

  XmlMessage receiveResponsePacketImpl(XmlMarshall marshall)
                        throws WireException
  {
    // The response headers must be consumed first so that the XML parser starts at the body.
    receiveTransportHeaders();

    return marshall.MessageDataReceived(
      new CharlotteXmlInputStream(pnStream.in));
  }

  private void sendTransportHeaders(int     contentLength)
                              throws WireException
  {
    HttpRequestPacket requestPacket = new HttpRequestPacket(pnStream.out);
    requestPacket.setRequestURI(servicePath);
    requestPacket.setContentType(HttpPacket.HTTP_CONTENTTYPE_CHARLOTTE);
    requestPacket.setContentLength(contentLength);
    // Host always names the target server and its port, even when the bytes travel through the
    // relay; for example, server srv on port 8080 gives srv:8080.
    requestPacket.setHost(citrixServer + ":" + Integer.toString(citrixServerTcpPort));
    requestPacket.setKeepAlive(true);
    requestPacket.writeHeaders();
  }

  private void receiveTransportHeaders()
                               throws WireException
  {
    // Header parsing is done only for the HTTP stream type; any other stream type raises an
    // internal error.
    if(pnStream instanceof CitrixHttpStream)
    {
      HttpResponsePacket responsePacket = new HttpResponsePacket(pnStream.in);
      responsePacket.processHeaders();

      // Each interim continue response is followed by another header block, so headers are read
      // again until a final status arrives.
      while(responsePacket.isStatusContinue())
      {
        responsePacket.processHeaders();
      }

      if(responsePacket.getCloseConnection())
      {
        // Logged at information level; processing then goes on to the status check below.
        log(MessageType.INFORMATION,
            MSGKEY_UNEXPECTED_CLOSED_CONNECTION);

        // Stop the Stream from being reused - but not close
        // the stream yet - since there still may be data
        // on the stream to be read.
        ((CitrixHttpStream)pnStream).destroyOnClose();
      }

      // Any final status other than OK is passed, with its reason phrase, to the inherited
      // handler.
      if(!responsePacket.isStatusOK())
      {
        handleHttpErrorPacket(responsePacket.getStatus(), responsePacket.getReasonPhrase());
      }
    }
    else throw new InternalException("InternalError");
  }
}
