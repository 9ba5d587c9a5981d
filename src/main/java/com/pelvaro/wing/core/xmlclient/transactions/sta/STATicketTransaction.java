/*
 * Requests a ticket over the CtxSTA XML protocol and exposes the fields of the reply. Callers set
 * at least one allowed ticket type and one allowed authority ID type, and optionally data, extra
 * data, name/value pairs and a refreshable flag. TransactImpl then builds a RequestTicket from
 * these, sends it through sendAndReceiveXmlMessage, and either copies the ticket and authority
 * fields out for the getters or passes the error id to handleResponseError. The setters must run
 * before TransactImpl, and the getters return null until a successful reply has been stored.
 */
package com.pelvaro.wing.core.xmlclient.transactions.sta;

import com.pelvaro.wing.core.xmlclient.IOConfig;
import com.pelvaro.wing.core.xmlclient.transactions.ParsedTransaction;
import com.pelvaro.wing.core.xmlclient.types.InternalException;
import com.pelvaro.wing.core.xmlclient.types.TransactionStatusException;
import com.pelvaro.wing.core.xmlclient.types.WireException;
import com.pelvaro.xml.CtxSTAProtocol.Control;
import com.pelvaro.xml.CtxSTAProtocol.CtxSTAProtocolMarshaller;
import com.pelvaro.xml.CtxSTAProtocol.RequestTicket;
import com.pelvaro.xml.CtxSTAProtocol.ResponseError;
import com.pelvaro.xml.CtxSTAProtocol.ResponseTicket;
import com.pelvaro.xml.CtxSTAProtocol.TicketData;
import com.pelvaro.xml.CtxSTAProtocol.Value;
import com.pelvaro.xml.rt.XmlMarshall;
import com.pelvaro.xml.rt.XmlMessage;

import java.util.Iterator;
import java.util.Map;

public class STATicketTransaction extends ParsedTransaction
{
    // PUBLIC Interface

    // Input Values
    
    // *must* have *at least* one allowed ticket type
    //   this method is a convenience method
    //   see the other setAllowedTicketTypes
    public void setAllowedTicketType(String ticketType)
    {
        // Replaces any earlier list with a one-element array, so calling it twice keeps only the
        // second type.
        allowedTicketTypes = new String [] {ticketType};
    }
    
    // *must* have *at least* one allowed ticket type
    public void setAllowedTicketTypes(String[] types)
    {
        // The array reference is stored as given, so later changes the caller makes to its
        // elements reach the request. A null or empty array is accepted here but makes
        // TransactImpl throw InternalException.
        allowedTicketTypes = types;
    }

    // ** must have at least one of this authoIDType, see setAllowedTicketType for info

    public void setAllowedAuthorityIDType(String authID) {
                                   // Like setAllowedTicketType, this wraps the single value in a
                                   // one-element array and replaces any previous list.
                                   allowedAuthorityIDTypes = new String[] {authID};
    }

    public void setAllowedAuthorityIDTypes(String[] authID) {
                                   // Stored as given. TransactImpl requires it to be non-null with
                                   // at least one element.
                                   allowedAuthorityIDTypes = authID;
    }
    
    // optional
    public void setData(String data) {
        this.data = data;
    }

    // optional
    public void setXData(String xData) {
        this.xData = xData;
    }

    // optional
    public void setValues(Map values) {
        // Keys and values must all be Strings, with non-blank keys and non-null values. These
        // rules are checked only when TransactImpl builds the request, not here.
        this.values = values;
    }

    // optional
    public void setRefreshable(Boolean refreshable) {
        // Null, the default, leaves the Control element out of the request. TRUE and FALSE both
        // produce one.
        this.refreshable = refreshable;
    }

    // Output Values
    public String getTicket()
    {
        // Null until TransactImpl has handled a successful ResponseTicket. The other getters below
        // follow the same rule.
        return ticket;
    }

    public String getTicketType()
    {
        return ticketType;
    }

    public String getTicketVersion()
    {
        return ticketVersion;
    }

    public String getAuthorityID()
    {
        return authorityID;
    }

    public String getAuthorityType()
    {
        return authorityType;
    }

    /**
     * This is the only constructor, and it uses the base-class constructor without gateway
     * arguments, so all connection details come from these five values.
     */
    public STATicketTransaction
        (
         IOConfig config,
         String   transport,
         String   MPSHost,
         int      MPSPort,
         String   relayPath
         )
        throws WireException
    {
        ///
        //
        // @param
        // config  -  This is the configuration for the Transaction.
        // transport-  protocol to be used
        // MPSHost -  The host running the service
        // MPSPort -  The port the service is listening to
        // relayPath    -  The Path to use in the Relay
        ///
        super(config,
               transport,
               MPSHost,
               MPSPort,
               relayPath);
    }

    /*****************************************************************************
    **
    ** TransactImpl
    **
    ** Method  : TransactImpl
    ** @param : none
    ** @return: none
    ** Purpose : Requests a ticket and stores the returned ticket and authority data
    **
    ******************************************************************************/
    public void TransactImpl() throws
        TransactionStatusException,
        WireException
    {
        RequestTicket request           = new RequestTicket();
        ResponseTicket response;
        XmlMessage     messages []      = null;

        // check to see that we have the correct values
        if ( !((allowedTicketTypes != null)
               && (allowedTicketTypes.length >= 1))
             ||
             !((allowedAuthorityIDTypes != null)
               && (allowedAuthorityIDTypes.length >= 1)) )
        {
            // Both allowed lists must be non-null and non-empty. Otherwise nothing is sent and
            // InternalException is thrown before the request is filled in.
            throw new InternalException("InternalError");
        }

        // Create the request
        request.AllowedTicketType = allowedTicketTypes;
        request.AllowedAuthorityIDType = allowedAuthorityIDTypes;
        
        // Optional strings are copied only when set, so unset ones keep whatever default
        // RequestTicket gives them.
        if ( data != null ) {
            request.Data = data;
        }

        if ( xData != null ) {
            request.XData = xData;
        }

        if ( values != null ) {
            // The array is sized from the map before iterating, and each key takes the slot that
            // matches its position in keySet iteration order. For example, a two-entry map fills
            // Value[0] and then Value[1].
            int length = values.size();
            request.TicketData = new TicketData();
            request.TicketData.Value = new Value[length];

            Iterator names = values.keySet().iterator();

            for ( int index = 0 ; index < length ; ++index ) {
                String name = (String) names.next();
                // A key that is null or only whitespace aborts the transaction with
                // IllegalArgumentException before anything is sent. For example, a key of "  "
                // trims to length 0 and is rejected.
                if ( name == null || name.trim().length() < 1 ) {
                    throw new IllegalArgumentException("names not allowed to be null");
                }
                // The cast throws ClassCastException if the map holds a value that is not a
                // String.
                String valueData = (String) values.get(name);
                if ( valueData == null ) {
                    throw new IllegalArgumentException("values not allowed to be null");
                }

                Value valueElement = new Value();
                valueElement.name = name;
                valueElement.Value = valueData;

                request.TicketData.Value[index] = valueElement;
            }
        }

        if ( refreshable != null ) {
            request.Control = new Control();
            request.Control.Refreshable = refreshable;
        }

        // Only the first returned message is examined below.
        messages = sendAndReceiveXmlMessage(request);

        // A ResponseTicket without an ErrorId counts as success. A ResponseTicket with an ErrorId
        // and a standalone ResponseError both go to handleResponseError. Anything else, including
        // a null first message, raises WireException.
        if( (messages[0] instanceof ResponseTicket) &&
            ((ResponseTicket) messages[0]).ErrorId == null)
        {
            // Success
            response = (ResponseTicket) messages[0];

            // Fields are copied one by one from the nested Ticket and AuthorityID elements of the
            // reply.
            ticket = response.Ticket.Ticket;
            ticketType = response.Ticket.ticketType;
            ticketVersion = response.TicketVersion;
            authorityID = response.AuthorityID.AuthorityID;
            authorityType = response.AuthorityID.authorityType;
        }
        else if( (messages[0] instanceof ResponseTicket) &&
                 ((ResponseTicket) messages[0]).ErrorId != null)
        {
            response = (ResponseTicket) messages[0];
            // Both error branches pass null as the second argument.
            handleResponseError(response.ErrorId, null);
        }
        else if( (messages[0] instanceof ResponseError) )
        {
            handleResponseError(((ResponseError) messages[0]).ErrorId, null);
        }
        else
        {
            throw new WireException("BadCharlotteSyntax");
        }

    }

    protected XmlMarshall getProtocolMarshaller() {
        // Protocol version 1.0 is fixed here rather than read from a shared constant.
        return new CtxSTAProtocolMarshaller(new Integer(1),
                                            new Integer(0));
    }

    // attributes
    private String[] allowedTicketTypes;
    /**
     * Input fields are set by the setters above and read only in TransactImpl. Whether each one is
     * null decides whether its element appears in the request.
     */
    private String[] allowedAuthorityIDTypes;
    private String data;
    private String xData;
    private Map values;
    private Boolean refreshable;

    /**
     * Output fields are written only by the success branch of TransactImpl. An error reply leaves
     * the values from any earlier successful run unchanged.
     */
    private String ticket;
    private String ticketType;
    private String ticketVersion;
    private String authorityID;
    private String authorityType;
}
