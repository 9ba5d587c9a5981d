package com.pelvaro.xml.rt;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Writes a message as an XML document and reads one back, for one protocol. The document is
 * &lt;Root version="major.minor"&gt; holding one element named after the message class.
 * <p>
 * One rule maps every message and element class, both ways: a public field named like its own
 * class holds the element's text; a field whose name starts in lower case is an attribute; any
 * other field is a child element of that name, repeated for an array. Values are String, int,
 * boolean and Boolean ("true"/"false"); null fields are left out. Fields are written in
 * declaration order. On reading, the message class is the class of the element's name in the
 * marshaller's own package; unknown elements and attributes are skipped.
 */
public abstract class XmlMarshall {

    private static final DocumentBuilderFactory FACTORY = newFactory();

    private final String rootName;
    private final String version;
    private Exception lastParserException;

    protected XmlMarshall(String rootName, Integer major, Integer minor) {
        this.rootName = rootName;
        this.version = major + "." + minor;
    }

    /**
     * Returns the whole document for the message, starting with the XML declaration.
     */
    public String MarshallMessageUTF8(XmlMessage message) {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        sb.append('<').append(rootName).append(" version=\"").append(version).append("\">");
        try {
            writeElement(sb, message.getClass().getSimpleName(), message);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e.toString());
        }
        sb.append("</").append(rootName).append('>');
        return sb.toString();
    }

    /**
     * Reads one document to the end of the stream and returns its message, or null when it cannot
     * be read; the cause is then kept for GetLastParserException. A malformed or unexpected
     * document gives an org.xml.sax.SAXException, a failed read the IOException itself.
     */
    public XmlMessage MessageDataReceived(InputStream in) {
        lastParserException = null;
        try {
            DocumentBuilder builder;
            synchronized (FACTORY) {
                builder = FACTORY.newDocumentBuilder();
            }
            builder.setEntityResolver(new EntityResolver() {
                public InputSource resolveEntity(String publicId, String systemId) {
                    // No DTD is shipped: every external entity reads as empty.
                    return new InputSource(new StringReader(""));
                }
            });
            builder.setErrorHandler(new ErrorHandler() {
                public void warning(SAXParseException e) {
                }
                public void error(SAXParseException e) {
                }
                public void fatalError(SAXParseException e) throws SAXException {
                    throw e;
                }
            });
            Document doc = builder.parse(in);
            Element root = doc.getDocumentElement();
            if (!rootName.equals(root.getTagName())) {
                throw new SAXException("Root element " + root.getTagName() + " is not " + rootName);
            }
            Element msgElement = firstChildElement(root);
            if (msgElement == null) {
                throw new SAXException("No message in " + rootName);
            }
            Class<?> msgClass;
            try {
                msgClass = Class.forName(getClass().getPackage().getName() + "." + msgElement.getTagName());
            } catch (ClassNotFoundException e) {
                throw new SAXException("Unknown message " + msgElement.getTagName());
            }
            if (!XmlMessage.class.isAssignableFrom(msgClass)) {
                throw new SAXException("Not a message: " + msgElement.getTagName());
            }
            return (XmlMessage) readElement(msgElement, msgClass);
        } catch (IOException e) {
            lastParserException = e;
        } catch (SAXException e) {
            // Only the exact class name counts for the caller, so parse errors are rewrapped.
            lastParserException = e.getClass() == SAXException.class ? e : new SAXException(e.getMessage(), e);
        } catch (Exception e) {
            lastParserException = new SAXException(e.toString(), e);
        } finally {
            drain(in);
        }
        return null;
    }

    /**
     * What made the last MessageDataReceived fail, or null.
     */
    public Exception GetLastParserException() {
        return lastParserException;
    }

    // ---- writing

    private static void writeElement(StringBuilder sb, String name, Object value) throws IllegalAccessException {
        sb.append('<').append(name);
        if (isSimple(value.getClass())) {
            String text = toText(value);
            if (text.length() == 0) {
                sb.append("/>");
            } else {
                sb.append('>');
                escape(sb, text, false);
                sb.append("</").append(name).append('>');
            }
            return;
        }
        Field[] fields = fields(value.getClass());
        String textName = value.getClass().getSimpleName();
        for (int i = 0; i < fields.length; i++) {
            Object v = fields[i].get(value);
            if (v != null && Character.isLowerCase(fields[i].getName().charAt(0))) {
                sb.append(' ').append(fields[i].getName()).append("=\"");
                escape(sb, toText(v), true);
                sb.append('"');
            }
        }
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < fields.length; i++) {
            String fname = fields[i].getName();
            Object v = fields[i].get(value);
            if (v == null || Character.isLowerCase(fname.charAt(0))) {
                continue;
            }
            if (fname.equals(textName)) {
                escape(body, toText(v), false);
            } else if (v.getClass().isArray()) {
                for (int j = 0, n = Array.getLength(v); j < n; j++) {
                    Object item = Array.get(v, j);
                    if (item != null) {
                        writeElement(body, fname, item);
                    }
                }
            } else {
                writeElement(body, fname, v);
            }
        }
        if (body.length() == 0) {
            sb.append("/>");
        } else {
            sb.append('>').append(body).append("</").append(name).append('>');
        }
    }

    private static String toText(Object v) {
        return v.toString();
    }

    private static void escape(StringBuilder sb, String s, boolean attribute) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '\r': sb.append("&#13;"); break;
            case '"': sb.append(attribute ? "&quot;" : "\""); break;
            case '\n': sb.append(attribute ? "&#10;" : "\n"); break;
            case '\t': sb.append(attribute ? "&#9;" : "\t"); break;
            default: sb.append(c);
            }
        }
    }

    // ---- reading

    private static Object readElement(Element e, Class<?> type) throws Exception {
        if (isSimple(type)) {
            return fromText(text(e), type);
        }
        Object obj = type.getDeclaredConstructor().newInstance();
        Field[] fields = fields(type);
        for (int i = 0; i < fields.length; i++) {
            Field f = fields[i];
            String fname = f.getName();
            Class<?> ftype = f.getType();
            if (Character.isLowerCase(fname.charAt(0))) {
                if (e.hasAttribute(fname)) {
                    f.set(obj, fromText(e.getAttribute(fname), ftype));
                }
            } else if (fname.equals(type.getSimpleName())) {
                f.set(obj, fromText(text(e), ftype));
            } else {
                List<Element> children = childElements(e, fname);
                if (children.isEmpty()) {
                    continue;
                }
                if (ftype.isArray()) {
                    Object arr = Array.newInstance(ftype.getComponentType(), children.size());
                    for (int j = 0; j < children.size(); j++) {
                        Array.set(arr, j, readElement(children.get(j), ftype.getComponentType()));
                    }
                    f.set(obj, arr);
                } else {
                    f.set(obj, readElement(children.get(0), ftype));
                }
            }
        }
        return obj;
    }

    private static Object fromText(String s, Class<?> type) throws SAXException {
        if (type == String.class) {
            return s;
        }
        String t = s.trim();
        if (type == int.class || type == Integer.class) {
            if (t.length() == 0) {
                return type == int.class ? Integer.valueOf(0) : null;
            }
            try {
                return Integer.valueOf(t);
            } catch (NumberFormatException ex) {
                throw new SAXException("Not a number: " + s);
            }
        }
        if (t.equalsIgnoreCase("true")) {
            return Boolean.TRUE;
        }
        if (t.equalsIgnoreCase("false") || (t.length() == 0 && type == boolean.class)) {
            return Boolean.FALSE;
        }
        if (t.length() == 0) {
            return null;
        }
        throw new SAXException("Not a boolean: " + s);
    }

    private static String text(Element e) {
        StringBuilder sb = new StringBuilder();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Text) {
                sb.append(((Text) n).getData());
            }
        }
        return sb.toString();
    }

    private static Element firstChildElement(Element e) {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        return null;
    }

    private static List<Element> childElements(Element e, String name) {
        List<Element> list = new ArrayList<Element>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(((Element) n).getTagName())) {
                list.add((Element) n);
            }
        }
        return list;
    }

    /**
     * Reads what the parser left of the document, so a kept-alive connection starts the next
     * reply at its start.
     */
    private static void drain(InputStream in) {
        try {
            byte[] buf = new byte[512];
            while (in.read(buf, 0, buf.length) != -1) {
                // skip
            }
        } catch (Exception e) {
            // nothing more to read
        }
    }

    // ---- shared

    private static boolean isSimple(Class<?> type) {
        return type == String.class || type == int.class || type == Integer.class
            || type == boolean.class || type == Boolean.class;
    }

    /**
     * The public instance fields of a class and its superclasses, superclass fields first, each
     * class's in declaration order.
     */
    private static Field[] fields(Class<?> type) {
        List<Field> list = new ArrayList<Field>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            Field[] declared = c.getDeclaredFields();
            List<Field> own = new ArrayList<Field>();
            for (int i = 0; i < declared.length; i++) {
                int mod = declared[i].getModifiers();
                if (Modifier.isPublic(mod) && !Modifier.isStatic(mod) && !Modifier.isFinal(mod)) {
                    own.add(declared[i]);
                }
            }
            list.addAll(0, own);
        }
        return list.toArray(new Field[list.size()]);
    }

    private static DocumentBuilderFactory newFactory() {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(false);
        f.setValidating(false);
        try {
            f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (Exception e) {
            // a parser without this feature still gets the empty entity resolver
        }
        return f;
    }
}
