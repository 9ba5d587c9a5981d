package com.pelvaro.wing.core.xmlclient.transactions;

import com.pelvaro.authentication.tokens.AccessToken;
import com.pelvaro.wi.util.Trace;
import com.pelvaro.wing.MessageType;
import com.pelvaro.wing.StaticEnvironmentAdaptor;
import com.pelvaro.wing.core.xmlclient.IOConfig;
import com.pelvaro.wing.core.xmlclient.types.InternalException;
import com.pelvaro.wing.core.xmlclient.types.TransactionStatusException;
import com.pelvaro.wing.core.xmlclient.types.WireException;
import com.pelvaro.wing.util.LocalizableString;
import com.pelvaro.xml.rt.XmlMarshall;
import com.pelvaro.xml.rt.XmlMessage;

/**
 * Base for XML transactions. Subclasses supply the marshaller and TransactImpl, and Transact runs
 * TransactImpl, retrying the whole transaction once for certain stream errors.
 */
public abstract class ParsedTransaction {
   private static final boolean NETWORK_TRACING_ENABLED = Trace.enabled("Network");
   
   protected IOConfig    ioConfig        = null;

   // Member variables
   protected XmlMarshall marshaller;
   protected String      requestClass;
   
   private TransactionTransport trTransport = null;

   private int           retryCount      = 0;

   private static final String RESBUNDLE = "xmlclient_strings";
   private static final String MSGKEY_STREAM_IO_ERROR     = "ParsedTransaction.StreamIOError";
   private static final String MSGKEY_PREMATURE_PACKET_END    = "ParsedTransaction.PrematurePacketEnd";
   private static final String MSGKEY_UNREAD_STREAM_DATA    = "ParsedTransaction.UnreadStreamData";
   private static final String MSGKEY_UNSUPPORTED_REQUEST    = "ParsedTransaction.UnsupportedRequest";

   // This protected constructor is meant to be called only
   // by the derived classes.
   protected ParsedTransaction(IOConfig ioConfig, String transport,
                               String citrixServer, int citrixServerTcpPort,
                               String servicePath) throws WireException {
      this(ioConfig, transport, citrixServer, citrixServerTcpPort, servicePath, null, false);
   }

   // This protected constructor is meant to be called only
   // by the derived classes.
   protected ParsedTransaction(IOConfig ioConfig, String transport,
                               String citrixServer, int citrixServerTcpPort,
                               String servicePath, String integratedServicePath, boolean useDotNetTransport) throws WireException {
		this(ioConfig, transport, citrixServer, citrixServerTcpPort, servicePath, integratedServicePath, useDotNetTransport, null, 0);
   }

   // This protected constructor is meant to be called only
   // by the derived classes.
   protected ParsedTransaction(IOConfig ioConfig, String transport,
                               String citrixServer, int citrixServerTcpPort,
                               String servicePath, String sslServer, int sslServerTcpPort) throws WireException {
		this(ioConfig, transport, citrixServer, citrixServerTcpPort, servicePath, null, false, sslServer, sslServerTcpPort);
   }

   // This protected constructor is meant to be called only
   // by the derived classes.
   protected ParsedTransaction(IOConfig ioConfig, String transport,
                               String citrixServer, int citrixServerTcpPort,
                               String servicePath, String integratedServicePath, boolean useDotNetTransport, String sslServer, int sslServerTcpPort) throws WireException {

      this.ioConfig = ioConfig;
      // Number of send attempts made by each sendAndReceiveXmlMessage call. If it is zero or less,
      // nothing is sent and null is returned.
      retryCount = ioConfig.getNetworkRetries();
      trTransport = TransactionTransportSwitch.getTransactionTransport(useDotNetTransport);
      // getProtocolMarshaller runs inside this base constructor, before subclass field
      // initializers, so it must not rely on subclass instance fields.
      initializeMarshaller();
      // The marshaller is fetched before the transport connects, so a null marshaller fails with
      // InternalException before any connection is made.
      trTransport.initialize(ioConfig, transport, citrixServer, citrixServerTcpPort, servicePath, integratedServicePath, sslServer, sslServerTcpPort);
   }

   public void Transact() throws TransactionStatusException, WireException {
      Transact(true);
   }

   /**
    * Recursion goes at most two levels deep: the retry passes false, so a second failure is
    * rethrown.
    */
   private void Transact(boolean bRetry) throws TransactionStatusException, WireException {
    	Trace.traceIf(NETWORK_TRACING_ENABLED, this, "Transact: called with bRetry=" + bRetry);
    	
      try {
         TransactImpl();
         // At this point, we have processed the message successfully.
         // Now, close off the socket. Note that we are not releasing
         // the connection, because this may be a persistent connection.
         trTransport.closeStream();
      } catch (WireException wte) {
         if (Trace.enabled("Network")) {
            Trace.trace(this, "Transact: exception=", wte);
         }
      	
         // These ids get one retry of the whole transaction. On the second failure they are
         // logged, the stream is closed with resources released, and the exception is rethrown.
         if (wte.getErrorId().equalsIgnoreCase("ServerReadError") ||
             wte.getErrorId().equalsIgnoreCase("ServerReadErrorSsl") ||
             wte.getErrorId().equalsIgnoreCase("PrematurePacketEnd") ||
             wte.getErrorId().equalsIgnoreCase("BadHTTPSyntax")) {

            // we shouldn't have seen an error at this stage, since before
            // this we should have been able to parse the response.
            // This means that either the data is GARBAGE, or it has changed
            // from the original content that we parsed.
            // So, let the caller decide how to handle this problem.

            if (!bRetry) {
               log(MessageType.ERROR, MSGKEY_STREAM_IO_ERROR, wte.getErrorId());

               // Close the socket and release used resources.
               trTransport.closeStream(true);
               throw wte;
            }

            // Only these two ids reconnect before the retry. ServerReadError and
            // ServerReadErrorSsl are retried on the current transport.
            if ((wte.getErrorId().equalsIgnoreCase("PrematurePacketEnd")) || (wte.getErrorId().equalsIgnoreCase("BadHTTPSyntax"))) {

               // since the server prematurely ended the stream, we may want
               // to immediately retry without having to wait for the
               // network timeout.

               // Log a trace message
               log(MessageType.ERROR, MSGKEY_PREMATURE_PACKET_END, wte.getErrorId());

               // Close the socket and drop it from the pool, so the retry gets a new connection.
               trTransport.closeStream(true);

               // Try to Connect to the server again.
               trTransport.initializeTransport();
            }


            // The marshaller is fetched again so the retry does not start from the failed
            // attempt's parser state.
            initializeMarshaller();

            //
            // Try the whole transaction once more, this time
            // without a further retry.
            //

            Transact(false);
         } else if (wte.getErrorId().equalsIgnoreCase("CharlotteErrorVersionMismatch") ||
                    wte.getErrorId().equalsIgnoreCase("CharlotteErrorParserError") ||
                    wte.getErrorId().equalsIgnoreCase("HttpErrorPacket405")){
            // Request not supported by the server
            log(MessageType.ERROR, MSGKEY_UNSUPPORTED_REQUEST, wte.getErrorId());

            // Close the socket, but don't release used resources.
            trTransport.closeStream();
            // Not retried, because the server rejected the request itself. Resources are kept.
            throw wte;
         } else if (wte.getErrorId().equalsIgnoreCase("ServerWriteError") ||
                    wte.getErrorId().equalsIgnoreCase("XmlParserErrorBadXml") ||
                    wte.getErrorId().equalsIgnoreCase("XmlParserErrorGeneric")) {

            // These ids were already retried inside sendAndReceiveXmlMessage, so here they are
            // logged and the resources are released.
            log(MessageType.ERROR, MSGKEY_UNREAD_STREAM_DATA, wte.getErrorId());
            trTransport.closeStream(true);
            throw wte;
         } else {
            // Any other id, such as an HTTP error or XmlParserErrorNoDtd, closes the stream
            // without releasing resources.
            trTransport.closeStream();
            throw wte;
         }
      }
   }

   /**
    * May run twice per Transact call, so it must be able to repeat from scratch.
    */
   protected abstract void TransactImpl() throws TransactionStatusException, WireException;

   protected XmlMessage[] sendAndReceiveXmlMessage(XmlMessage objReq,
                                                   AccessToken accessToken) throws WireException{

     XmlMessage[] objReturn = null;
     // Saved for handleResponseError. It stays null until the first send.
     requestClass = objReq.getClass().getName();
     
     Trace.traceIf(NETWORK_TRACING_ENABLED, this, "sendAndReceiveXmlMessage: request=" + objReq + ", accessToken=" + accessToken);

     // With retryCount 3, attempts run at i = 0, 1 and 2, and the third failure is thrown. A
     // persistent ServerReadError can then repeat all of this once more through Transact's retry.
     for(int i = 0 ; i < retryCount ; i++) {
        try {
           trTransport.sendRequestPacket(marshaller, objReq, accessToken);
           objReturn = trTransport.receiveResponsePacket(marshaller);
           break;
        }
        catch(WireException wte) {
        	// Tags the exception with the request type so the caller can tell which request
        	// failed.
        	wte.setRequestClass(objReq.getClass().getName());
        	Trace.traceIf(NETWORK_TRACING_ENABLED, this, "sendAndReceive: exception=", wte);
         if(wte.getErrorId().equalsIgnoreCase("ServerWriteError") ||
                    wte.getErrorId().equalsIgnoreCase("ServerReadError") ||
                    wte.getErrorId().equalsIgnoreCase("ServerReadErrorSsl") ||
                    wte.getErrorId().equalsIgnoreCase("XmlParserErrorGeneric") ||
                    wte.getErrorId().equalsIgnoreCase("XmlParserErrorBadXml")) {
              // if the retry count has been reached, then rethrow the exception back to the caller
              if( (i + 1) >= retryCount) {
                  throw wte;
              }
              // Either we couldnt write to server properly, or we couldnt
              // read a response from the server,
              // OR we got a bad XML packet from the server.

              // hence, close the stream
              trTransport.closeStream();
              // so that we can do a fresh request
              initializeMarshaller();
              // Reconnects so the next attempt starts from a fresh connection.
              trTransport.initializeTransport();
            } else {
               // Other ids are not retried here. The stream is left open for Transact to close.
               throw wte;
            }
        }
     }
     // A two-element array whose second slot is null, or null if no attempt was made.
     return(objReturn);
   }

  protected XmlMessage[] sendAndReceiveXmlMessage( XmlMessage objReq ) throws WireException {
      return(sendAndReceiveXmlMessage(objReq, null));
  }

  protected void log(MessageType type, String msgKey) {
      StaticEnvironmentAdaptor staticAdaptor = ioConfig.getStaticEnvironmentAdaptor();
      LocalizableString errorString = new LocalizableString(staticAdaptor.getResourceBundleFactory(RESBUNDLE), msgKey);
      staticAdaptor.getDiagnosticLogger().log(type, errorString);
  }

  protected void log(MessageType type, String msgKey, String arg0) {
      StaticEnvironmentAdaptor staticAdaptor = ioConfig.getStaticEnvironmentAdaptor();
      LocalizableString errorString = new LocalizableString(staticAdaptor.getResourceBundleFactory(RESBUNDLE), msgKey, arg0);
      staticAdaptor.getDiagnosticLogger().log(type, errorString);
  }
  
  
  // This function returns the protocol marshaller.
  // The transaction classes need to over-ride this function.
  protected abstract XmlMarshall getProtocolMarshaller();
  
  /**
   * A null marshaller is treated as an internal error.
   */
  private void initializeMarshaller() {    
     marshaller = getProtocolMarshaller();
     if (marshaller == null)
        throw new InternalException("InternalError");
  }

  /**
   * Reports the request type recorded by the latest send.
   */
  protected void handleResponseError(String status, Object objErrorPkt) throws TransactionStatusException, WireException {
     ErrorResponsePacket.handleError(status, objErrorPkt, requestClass);
  }
}
