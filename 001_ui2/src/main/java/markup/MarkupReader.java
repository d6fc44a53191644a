package markup;

import java.io.IOException;
import java.io.InputStream;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Pull reader over kXML2 for the layout and level files. Event codes are XmlPull's: 2 start tag,
 * 3 end tag, 4 text, 1 end of document. next() passes over whitespace-only text, so the files may
 * be indented.
 */
public class MarkupReader {

    private KXmlParser parser = new KXmlParser();

    public void setInput(InputStream is, String encoding) throws ParseException {
        try {
            parser.setInput(is, encoding);
        } catch (XmlPullParserException e) {
            throw new ParseException(e.getMessage());
        }
    }

    public int next() throws ParseException, IOException {
        try {
            int event = parser.next();
            while (event == 4 && parser.isWhitespace()) {
                event = parser.next();
            }
            return event;
        } catch (XmlPullParserException e) {
            throw new ParseException(e.getMessage());
        }
    }

    public String getName() {
        return parser.getName();
    }

    public void require(int type, String namespace, String name) throws ParseException, IOException {
        try {
            parser.require(type, namespace, name);
        } catch (XmlPullParserException e) {
            throw new ParseException(e.getMessage());
        }
    }

    public int getAttributeCount() {
        return parser.getAttributeCount();
    }

    public String getAttributeName(int index) {
        return parser.getAttributeName(index);
    }

    public String getAttributeValue(int index) {
        return parser.getAttributeValue(index);
    }

    public String nextText() throws ParseException, IOException {
        try {
            return parser.nextText();
        } catch (XmlPullParserException e) {
            throw new ParseException(e.getMessage());
        }
    }

    /**
     * From a start tag, moves to its matching end tag.
     */
    public void skipElement() throws ParseException, IOException {
        try {
            parser.skipSubTree();
        } catch (XmlPullParserException e) {
            throw new ParseException(e.getMessage());
        }
    }
}
