/*
 * Base for the transports that carry one marshalled XML request and its response between the
 * client and a server. initialize stores the endpoint settings in protected fields, checks the
 * transport scheme and then calls the subclass's initializeTransport, which reads those fields to
 * connect. Subclasses supply connecting, sending, raw receiving and closing. receiveResponsePacket
 * wraps the raw receive and turns a missing response into a WireException whose error id tells
 * why, and handleHttpErrorPacket maps HTTP status codes to error ids; ParsedTransaction picks
 * retry, close or rethrow by these ids.
 */
package com.pelvaro.wing.core.xmlclient.transactions;

import com.pelvaro.authentication.tokens.AccessToken;
import com.pelvaro.wi.util.Trace;
import com.pelvaro.wing.MessageType;
import com.pelvaro.wing.StaticEnvironmentAdaptor;
import com.pelvaro.wing.core.xmlclient.IOConfig;
import com.pelvaro.wing.core.xmlclient.types.InternalException;
import com.pelvaro.wing.core.xmlclient.types.WireException;
import com.pelvaro.wing.util.LocalizableString;
import com.pelvaro.xml.rt.XmlMarshall;
import com.pelvaro.xml.rt.XmlMessage;

abstract class TransactionTransport {
    private static final boolean NETWORK_TRACING_ENABLED = Trace.enabled("Network");
    
    protected IOConfig    ioConfig;

    protected String      transport;        // must be one of http, ssl or https
    protected String      citrixServer;
    protected int         citrixServerTcpPort;
    protected String      servicePath;
    protected String      integratedServicePath;
    protected String      sslServer;
    protected int         sslServerTcpPort;

    protected static final String RESBUNDLE = "xmlclient_strings";

    void initialize(IOConfig ioConfig, 
                                String transport, String citrixServer, int citrixServerTcpPort,
                                String servicePath,
                                String integratedServicePath, String sslServer, int sslServerTcpPort) throws WireException {

      this.ioConfig        = ioConfig;
      this.transport             = transport;
      this.citrixServer          = citrixServer;
      this.citrixServerTcpPort   = citrixServerTcpPort;
      this.servicePath           = servicePath;
      this.integratedServicePath = integratedServicePath;
      this.sslServer			= sslServer;
      this.sslServerTcpPort		= sslServerTcpPort;
      
   
      // The check is case-insensitive, so "HTTPS" passes; null is tested first so equalsIgnoreCase
      // is never called on it. The fields above are already assigned when this throws.
      if (transport == null || (!transport.equalsIgnoreCase("http") && !transport.equalsIgnoreCase("ssl") && !transport.equalsIgnoreCase("https"))) {
         throw new InternalException("InternalError", transport);
      }
      // Runs only after validation, because subclasses connect using the fields stored above.
      initializeTransport();
    }

    /**
     * Initialize the transport by connecting to the servers. This method is also called
     * from the ParsedTransaction if the previous transaction didn't end gracefully.
     */
    abstract void initializeTransport() throws WireException;

    abstract void sendRequestPacket( XmlMarshall marshaller,
                                                     XmlMessage       objReq,
                                                     AccessToken      accessToken) throws WireException;

    XmlMessage[] receiveResponsePacket( XmlMarshall marshall ) throws WireException {
      // Slot 1 is always null on this path; only slot 0 carries the parsed message.
      XmlMessage[] objReturn = new XmlMessage[2];
      XmlMessage objMsg     = receiveResponsePacketImpl( marshall );
      Trace.traceIf(NETWORK_TRACING_ENABLED, this, "receiveResponsePacket: messageReceived = " + objMsg);
      // first see if we actually received a valid response
      if (objMsg != null) {
         objReturn[0] = objMsg;
         objReturn[1] = null;
         Trace.traceIf(NETWORK_TRACING_ENABLED, this, "receiveResponsePacket: returnArray=" + objReturn);
         return objReturn;
      }

      // We didnt get a response, so lets see if there was some kind of exception raised
      Exception parserEx = marshall.GetLastParserException();

      Trace.traceIf(NETWORK_TRACING_ENABLED, this, "receiveResponsePacket: LastParserException = " + parserEx);
      
      if ( parserEx == null) {
         throw new WireException("XmlParserErrorGeneric");
      }

      // Matched by exact class name, so subclasses of FileNotFoundException fall through to the
      // later checks.
      if (parserEx.getClass().getName().equals("java.io.FileNotFoundException")) {
         String pathOrUrlWithMissingDtd = parserEx.getMessage();
         if (pathOrUrlWithMissingDtd != null) {
             // Example: for "a.dtd" the offset is 1 and length 5, and 1+4 <= 5, so ".dtd" is
             // compared; for "a.dt" 1+4 > 4, so the substring is skipped and no out-of-range index
             // occurs. Only four characters after the last dot are compared, so "a.dtdx" also
             // counts.
             int     dtdExtnOffset      = pathOrUrlWithMissingDtd.lastIndexOf(".");
             int     pathLength         = pathOrUrlWithMissingDtd.length();
             boolean extensionIsDotDtd  = false;
            if ((dtdExtnOffset != -1) && ((dtdExtnOffset+4) <= pathLength)) {
                 extensionIsDotDtd = pathOrUrlWithMissingDtd.substring(
                        dtdExtnOffset,
                        dtdExtnOffset+4).equalsIgnoreCase(".dtd");
            }
            if (extensionIsDotDtd) {
                      // The missing path or URL travels with the exception for the caller's
                      // message.
                      throw new WireException("XmlParserErrorNoDtd",
                    pathOrUrlWithMissingDtd);
           }
         }
            // A FileNotFoundException with a null message or a non-.dtd name gets the generic id.
            throw new WireException("XmlParserErrorGeneric");
      }

        // Comparing names lets both the Java SAX and the .NET exception be recognised; exact names
        // only, so SAXParseException, a subclass, ends as generic.
        if (parserEx.getClass().getName().equals("org.xml.sax.SAXException") ||
           parserEx.getClass().getName().equals("System.Xml.XmlException")) {

         // sendAndReceiveXmlMessage retries on this id, closing the stream and reconnecting first.
         throw new WireException("XmlParserErrorBadXml");
      }

      throw new WireException("XmlParserErrorGeneric");
    }

    /**
     * Contract: return null on failure and leave the cause in the marshaller's last parser
     * exception.
     */
    abstract XmlMessage receiveResponsePacketImpl( XmlMarshall marshall ) throws WireException ;

    /**
     * false closes without releasing resources; ParsedTransaction passes true to drop the
     * connection.
     */
    void closeStream() {
        closeStream(false);
    }

    abstract void closeStream(boolean releaseResources);

    /**
     * Never returns normally; each path throws.
     */
    void handleHttpErrorPacket(int httpErrorNum, String httpErrorDesc) throws WireException {

      Trace.traceIf(NETWORK_TRACING_ENABLED, this, "httpErrorStatus=" + httpErrorNum);
      // The boxed status is passed as an exception argument.
      Integer httpErrNum = new Integer(httpErrorNum);

      switch (httpErrorNum) {
      case 404 :
         throw new WireException("HttpErrorPacket404", httpErrNum, httpErrorDesc);
      // Transact treats HttpErrorPacket405 as an unsupported request: it logs, closes and rethrows
      // without retry.
      case 405 :
         throw new WireException("HttpErrorPacket405", httpErrNum, httpErrorDesc);
      case 406 :
         throw new WireException("HttpErrorPacket406", httpErrNum, httpErrorDesc);
      case 409 :
         throw new WireException("HttpErrorPacket409", httpErrNum, httpErrorDesc);
      case 411 :
         throw new WireException("HttpErrorPacket411", httpErrNum, httpErrorDesc);
      case 413 :
         throw new WireException("HttpErrorPacket413", httpErrNum, httpErrorDesc);
      case 503 :
         throw new WireException("HttpErrorPacket503", httpErrNum, httpErrorDesc);
      default :
         throw new WireException("HttpErrorPacket", httpErrNum, httpErrorDesc);
      }
   }

    /**
     * Needs ioConfig, so it works only after initialize has run.
     */
    protected void log(MessageType type, String msgKey) {
        StaticEnvironmentAdaptor staticAdaptor = ioConfig.getStaticEnvironmentAdaptor();
        LocalizableString errorString = new LocalizableString(staticAdaptor.getResourceBundleFactory(RESBUNDLE), msgKey);
        staticAdaptor.getDiagnosticLogger().log(type, errorString);
    }
    
}
