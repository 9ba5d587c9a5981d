package com.pelvaro.wing.core.xmlclient.transactions.config;

import com.pelvaro.wing.core.xmlclient.IOConfig;
import com.pelvaro.wing.core.xmlclient.transactions.ParsedTransaction;
import com.pelvaro.wing.core.xmlclient.types.WireException;
import com.pelvaro.xml.ConfigProtocol.ConfigProtocolMarshaller;
import com.pelvaro.xml.rt.XmlMarshall;

 /**
  * This is a superclass for all transactions using the
  * ctxconfproxy.dll CGI and the AccessGateway Configuration protocol.
  */
 abstract class ConfigProtocolTransaction
     extends ParsedTransaction
 {
     /** Path to the CGI for the Config Protocol. */
     private static final String CONFIG_PROTOCOL_PATH = "/scripts/ctxconfproxy.dll";

     /** Version of the protocol to use with the server. */
     private static final Integer CURRENT_VERSION_MAJOR = new Integer( 1 );
     /**
      * Both values are handed to every marshaller this class creates, so changing them changes the
      * version used for all Config protocol transactions.
      */
     private static final Integer CURRENT_VERSION_MINOR = new Integer( 0 );



     /**
      * Creates a HTTP connection using properties found in
      * <code>ioConfiguration</code>.  the ctxconfproxy.dll under
      * <code>path</code>.
      *
      * @param	ioConfiguration
      *			Configuration information for operation over various transports.
      * @param	server
      *			Server name or IP address.
      * @param	port
      *			integer specifying the port number
      * @throws	WireException
      *			If there are network problems connecting to the server.
      */
     public ConfigProtocolTransaction(IOConfig ioConfiguration, String transport,
				      String server, int port)
 	throws WireException
     {
         // This variant passes no SSL relay host or port to ParsedTransaction. Use the
         // six-argument constructor when a relay is needed.
         super(ioConfiguration, transport, server, port, CONFIG_PROTOCOL_PATH);
     }
 
     /**
      * Creates a HTTP connection using properties found
      * in <code>ioConfiguration</code>.  the ctxconfproxy.dll under
      * <code>path</code>.
      *
      * @param	ioConfiguration
      *			Configuration information for operation over various transports.
      * @param	server
      *			Server name or IP address.
      * @param	port
      *			integer specifying the port number
      * @param	sslRelayHost
      *			string specifying the relay host to use with SSL transport
      * @param	sslRelayPort
      *			integer specifying the relay port to use with SSL transport
      * @throws	WireException
      *			If there are network problems connecting to the server.
      */
     public ConfigProtocolTransaction(IOConfig ioConfiguration,
 				     String transport,
				     String server,
				     int port,
 				     String sslRelayHost,
 				     int sslRelayPort)
 	throws WireException
     {
         // Every subclass shares CONFIG_PROTOCOL_PATH, so only transport, server, port and relay
         // vary between instances.
         super(ioConfiguration, transport, server, port, CONFIG_PROTOCOL_PATH, sslRelayHost, sslRelayPort);
     }
 
     /**
      * Get an XmlMarshaller for the Configuration protocol.
      *
      * @return	An <code>XmlMarshall</code> to handle both outgoing
      *			and incomming Configuration protocol messages.
      */
     protected XmlMarshall getProtocolMarshaller()
     {
         // A new marshaller is made on each call. The version Integers are shared constants, not
         // per-call values.
         return new ConfigProtocolMarshaller(CURRENT_VERSION_MAJOR, CURRENT_VERSION_MINOR);
     }
 }
