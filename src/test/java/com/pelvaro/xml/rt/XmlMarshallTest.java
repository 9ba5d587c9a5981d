/*
 * Checks the NFuse marshaller in both directions. A request built from message objects must
 * serialise to one exact string and parse back to the same values. A reply with extra whitespace,
 * a DOCTYPE, an unknown element and typed fields must fill the message classes. Malformed or
 * misplaced input must return null and leave a plain SAXException as the marshaller's last parser
 * error.
 */
package com.pelvaro.xml.rt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.pelvaro.xml.NFuseProtocol.AppData;
import com.pelvaro.xml.NFuseProtocol.ClientAddress;
import com.pelvaro.xml.NFuseProtocol.Credentials;
import com.pelvaro.xml.NFuseProtocol.DesiredIconData;
import com.pelvaro.xml.NFuseProtocol.Domain;
import com.pelvaro.xml.NFuseProtocol.NFuseProtocolMarshaller;
import com.pelvaro.xml.NFuseProtocol.Password;
import com.pelvaro.xml.NFuseProtocol.RequestAppData;
import com.pelvaro.xml.NFuseProtocol.ResponseAppData;
import com.pelvaro.xml.NFuseProtocol.Scope;
import com.pelvaro.xml.NFuseProtocol.Settings;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.xml.sax.SAXException;

public class XmlMarshallTest {

    /**
     * JUnit makes a new test instance for each test method, so each test starts with its own
     * marshaller and its own last parser error. The arguments 5 and 0 appear as version 5.0 on the
     * root element.
     */
    private final XmlMarshall marshall = new NFuseProtocolMarshaller(5, 0);

    private XmlMessage parse(String xml) {
        // The text goes in as UTF-8 bytes, the encoding its XML declaration names.
        return marshall.MessageDataReceived(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void requestHasTheExactWireForm() {
        RequestAppData r = new RequestAppData();
        r.Scope = new Scope();
        r.Scope.traverse = "subtree";
        r.ClientName = "host1";
        r.ClientAddress = new ClientAddress();
        r.ClientAddress.addresstype = "dot";
        r.ClientAddress.ClientAddress = "10.0.0.1";
        r.AppName = new String[] { "Sales & <Co>" };
        r.DesiredDetails = new String[] { "defaults", "icon" };
        DesiredIconData icon = new DesiredIconData();
        icon.size = "32";
        icon.bpp = "4";
        r.DesiredIconData = new DesiredIconData[] { icon };
        r.ServerType = new String[] { "all" };
        r.ClientType = new String[] { "ica30" };
        r.Credentials = new Credentials();
        r.Credentials.UserName = "alice";
        r.Credentials.Domain = new Domain();
        r.Credentials.Domain.type = "NT";
        r.Credentials.Domain.Domain = "CORP";
        r.Credentials.Password = new Password();
        r.Credentials.Password.encoding = "ctx1";
        r.Credentials.Password.Password = "ABCD";
        r.Credentials.AnonymousUser = "";

        // Expected form: attributes and children in a fixed order, arrays as repeated elements, an
        // attribute-only element self-closed, an empty string as an empty element, and &, < and >
        // escaped in text.
        String xml = marshall.MarshallMessageUTF8(r);
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><NFuseProtocol version=\"5.0\"><RequestAppData>"
            + "<Scope traverse=\"subtree\"/><ClientName>host1</ClientName>"
            + "<ClientAddress addresstype=\"dot\">10.0.0.1</ClientAddress><AppName>Sales &amp; &lt;Co&gt;</AppName>"
            + "<DesiredDetails>defaults</DesiredDetails><DesiredDetails>icon</DesiredDetails>"
            + "<DesiredIconData size=\"32\" bpp=\"4\"/><ServerType>all</ServerType><ClientType>ica30</ClientType>"
            + "<Credentials><UserName>alice</UserName><Domain type=\"NT\">CORP</Domain>"
            + "<Password encoding=\"ctx1\">ABCD</Password><AnonymousUser/></Credentials>"
            + "</RequestAppData></NFuseProtocol>", xml);

        // The stand-in servers read requests back with the same marshaller.
        RequestAppData back = (RequestAppData) parse(xml);
        // Escapes are undone on the way back, repeated elements rebuild the array, and the empty
        // element reads back as an empty string rather than null.
        assertEquals("Sales & <Co>", back.AppName[0]);
        assertEquals(2, back.DesiredDetails.length);
        assertEquals("", back.Credentials.AnonymousUser);
        assertEquals("ctx1", back.Credentials.Password.encoding);
    }

    @Test
    public void replyIsReadIntoTheMessageClasses() {
        XmlMessage msg = parse("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<!DOCTYPE NFuseProtocol SYSTEM \"NFuse.dtd\">\n"
            + "<NFuseProtocol version=\"5.0\">\n<ResponseAppData>\n<AppDataSet>\n"
            + "<AppData><InName>Notepad</InName><FName>R&amp;D Caf\u00e9</FName><SeqNo>7</SeqNo><Extra/>"
            + "<Details><Settings appisdisabled=\"true\"><WinScale> 75 </WinScale>"
            + "<Encryption minimum=\"true\">basic</Encryption></Settings></Details>"
            + "<IconData size=\"32\" bpp=\"4\">ABCD</IconData></AppData>\n"
            + "<AppData><InName>Calc</InName><FName>Calc</FName><SeqNo>8</SeqNo>"
            + "<Details><Settings appisdisabled=\"false\"><WinScale>100</WinScale>"
            + "<Encryption>rc5</Encryption></Settings></Details>"
            + "<IconData size=\"16\" bpp=\"32\">EFGH</IconData></AppData>\n"
            + "</AppDataSet>\n</ResponseAppData>\n</NFuseProtocol>\n");

        // A null last exception shows that the DOCTYPE and the unknown Extra element were
        // accepted.
        assertNull(marshall.GetLastParserException());
        AppData[] apps = ((ResponseAppData) msg).AppDataSet[0].AppData;
        assertEquals(2, apps.length);
        assertEquals("Notepad", apps[0].InName);
        assertEquals("R&D Caf\u00e9", apps[0].FName);
        // Numeric fields are converted from text; the spaces around WinScale's value are trimmed,
        // so 75 is read.
        assertEquals(7, apps[0].SeqNo);
        Settings s = apps[0].Details[0].Settings[0];
        assertTrue(s.appisdisabled);
        assertEquals(75, s.WinScale);
        // Attribute and text land in one object: minimum comes from the attribute, and the text
        // goes to the field named after the element.
        assertTrue(s.Encryption.minimum);
        assertEquals("basic", s.Encryption.Encryption);
        assertEquals(32, apps[0].IconData[0].size);
        assertEquals(4, apps[0].IconData[0].bpp);
        assertEquals("ABCD", apps[0].IconData[0].IconData);

        assertEquals("Calc", apps[1].InName);
        assertEquals(8, apps[1].SeqNo);
        s = apps[1].Details[0].Settings[0];
        assertFalse(s.appisdisabled);
        assertEquals(100, s.WinScale);
        // An absent attribute leaves the boolean false.
        assertFalse(s.Encryption.minimum);
        assertEquals("rc5", s.Encryption.Encryption);
        assertEquals(16, apps[1].IconData[0].size);
        assertEquals(32, apps[1].IconData[0].bpp);
        assertEquals("EFGH", apps[1].IconData[0].IconData);
    }

    @Test
    public void badOrUnknownReplyGivesNullAndAPlainSaxException() {
        String head = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><NFuseProtocol version=\"5.0\">";
        // In order: no input, an unclosed element, a non-numeric number, an unknown response, a
        // known element in the wrong place, and the wrong root element.
        String[] replies = {
            "",
            head + "<ResponseAppData></NFuseProtocol>",
            head + "<ResponseAppData><AppDataSet><AppData><SeqNo>x</SeqNo></AppData></AppDataSet>"
                + "</ResponseAppData></NFuseProtocol>",
            head + "<ResponseNoSuchThing/></NFuseProtocol>",
            head + "<AppData/></NFuseProtocol>",
            "<CtxSTAProtocol version=\"5.0\"><ResponseAppData/></CtxSTAProtocol>",
        };
        for (int i = 0; i < replies.length; i++) {
            // A failure returns null rather than throwing, and the class is compared exactly, so a
            // subclass such as SAXParseException would not pass.
            assertNull(replies[i], parse(replies[i]));
            // TransactionTransport maps only this exact class to XmlParserErrorBadXml.
            assertSame(replies[i], SAXException.class, marshall.GetLastParserException().getClass());
        }
    }
}
