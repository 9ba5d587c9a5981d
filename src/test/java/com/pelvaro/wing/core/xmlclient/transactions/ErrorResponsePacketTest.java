/*
 * Tests how ErrorResponsePacket.handleError turns XML-service error ids into exceptions and how
 * logException reports them. handle() calls handleError with a fixed request class and returns the
 * exception it throws; mpsError() builds the error-detail argument. The first test checks, for
 * each id, the mapped id, the exception type, the request class and the carried arguments. The
 * second captures SEVERE records on the com.pelvaro.wing logger to check which exceptions log and
 * with what text.
 */
package com.pelvaro.wing.core.xmlclient.transactions;

import static org.junit.Assert.*;

import com.pelvaro.wing.StaticEnvironmentAdaptor;
import com.pelvaro.wing.core.xmlclient.types.TransactionStatusException;
import com.pelvaro.wing.core.xmlclient.types.WireException;
import com.pelvaro.wing.core.xmlclient.types.XmlClientException;
import com.pelvaro.wing.util.LocalizableString;
import com.pelvaro.xml.NFuseProtocol.MPSError;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.junit.Test;

public class ErrorResponsePacketTest {

    /**
     * Passed as the request class on every call; each exception is expected to return it from
     * getRequestClass.
     */
    private static final String REQ = "com.pelvaro.xml.NFuseProtocol.RequestAddress";

    private static XmlClientException handle(String id, Object arg) {
        try {
            ErrorResponsePacket.handleError(id, arg, REQ);
        } catch (XmlClientException e) {
            return e;
        }
        // Reached only if handleError returns normally, which none of the ids used here should do.
        throw new AssertionError("handleError returned for " + id);
    }

    private static MPSError mpsError(String value, String type) {
        MPSError e = new MPSError();
        e.MPSError = value;
        e.type = type;
        return e;
    }

    @Test
    public void errorIdsBecomeTheirExceptions() {
        // No-Server maps to a WireException with CharlotteErrorNoServerAvailable as its id.
        XmlClientException e = handle("No-Server", mpsError("1", "IMA"));
        assertTrue(e instanceof WireException);
        assertEquals("CharlotteErrorNoServerAvailable", e.getErrorId());
        assertEquals(REQ, e.getRequestClass());

        // failed-credentials keeps the MPS error value and type on a TransactionStatusException.
        TransactionStatusException t = (TransactionStatusException) handle("failed-credentials", mpsError("0x80000003", "IMA"));
        assertEquals("CharlotteErrorBadCredentials", t.getErrorId());
        assertEquals("0x80000003", t.getMPSError());
        assertEquals("IMA", t.getMPSErrorType());
        assertEquals(REQ, t.getRequestClass());

        e = handle("disallowed", null);
        assertTrue(e instanceof TransactionStatusException);
        assertEquals("Disallowed", e.getErrorId());
        assertEquals(REQ, e.getRequestClass());

        // An Object[] argument becomes the exception's error arguments, which later fill its
        // logged message.
        t = (TransactionStatusException) handle("no-available-workstation", new Object[] {"alice", "Desk"});
        assertEquals("NoAvailableWorkstation", t.getErrorId());
        assertArrayEquals(new Object[] {"alice", "Desk"}, t.getErrorArguments());

        // A raw Map as the argument has its entries exposed through getProperty, and the
        // upper-case id still maps to RetryRequired.
        java.util.Map props = new java.util.HashMap();
        props.put(TransactionStatusException.RETRY_DELAY_HINT, "30");
        props.put(TransactionStatusException.RETRY_KEY, "k1");
        t = (TransactionStatusException) handle("RETRY-REQUIRED", props);
        assertEquals("RetryRequired", t.getErrorId());
        assertEquals("30", t.getProperty(TransactionStatusException.RETRY_DELAY_HINT));
        assertEquals("k1", t.getProperty(TransactionStatusException.RETRY_KEY));

        // An unknown id falls back to CharlotteErrorOther, with the raw id as its single argument.
        e = handle("no-such-error", null);
        assertTrue(e instanceof WireException);
        assertEquals("CharlotteErrorOther", e.getErrorId());
        assertArrayEquals(new Object[] {"no-such-error"}, e.getErrorArguments());

        // An empty MPS error value, or a null type on account-disabled, both give
        // BadCharlotteSyntax.
        e = handle("unspecified", mpsError("", "IMA"));
        assertTrue(e instanceof WireException);
        assertEquals("BadCharlotteSyntax", e.getErrorId());
        assertEquals("BadCharlotteSyntax", handle("account-disabled", mpsError("5", null)).getErrorId());
    }

    @Test
    public void logExceptionWritesTheResolvedMessage() {
        // Synchronized because publish may be called from whichever thread logs.
        final List<String> logged = Collections.synchronizedList(new ArrayList<String>());
        Handler h = new Handler() {
            public void publish(LogRecord r) {
                // Only SEVERE messages are kept, so the counts below show which exceptions log at
                // that level.
                if (r.getLevel() == Level.SEVERE) logged.add(r.getMessage());
            }
            public void flush() {
            }
            public void close() {
            }
        };
        // Attached at the com.pelvaro.wing logger, so records logged under child logger names
        // reach it through parent handlers.
        Logger logger = Logger.getLogger("com.pelvaro.wing");
        logger.addHandler(h);
        try {
            StaticEnvironmentAdaptor env = new StaticEnvironmentAdaptor();
            LocalizableString doing = new LocalizableString("Getting an address.");
            // The expected line joins the source, the request class in brackets, the doing text,
            // and the MPS error value and type.
            handle("unspecified", mpsError("0x8000000A", "IMA")).logException("Client", doing, env);
            handle("no-such-error", null).logException("Client", doing, env);
            // The form with a null doing and no source gives a line starting with a colon and two
            // spaces, then the text filled from the arguments.
            handle("no-available-workstation", new Object[] {"alice", "Desk"}).logException(null, env);
            assertEquals(3, logged.size());
            assertEquals("Client [" + REQ + "]: Getting an address."
                    + " The XML service reported error 0x8000000A of type IMA.", logged.get(0));
            assertEquals("Client [" + REQ + "]: Getting an address."
                    + " The XML service reported an unknown error: no-such-error", logged.get(1));
            assertEquals(":  No workstation is available for user alice to run Desk.", logged.get(2));

            logged.clear();
            // Bad credentials, retry-required and an invalid old password are each expected to log
            // nothing at SEVERE.
            handle("failed-credentials", mpsError("0x80000003", "IMA")).logException("Client", doing, env);
            handle("retry-required", null).logException("Client", doing, env);
            new TransactionStatusException("ChangePasswordOldInvalid").logException("Client", doing, env);
            assertEquals(0, logged.size());
        } finally {
            // Removed in finally so the handler does not stay on the shared logger for later
            // tests.
            logger.removeHandler(h);
        }
    }
}
