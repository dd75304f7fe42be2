/*
 * Reading helpers for an XmlPullParser: element text, and attribute lookup by name ignoring case.
 */
package com.mivorio.dev914781.app1048481;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class XmlHelper {
    /**
     * If the parser is not on an END_TAG after nextText(), nextTag() advances it to the next tag.
     */
    public static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = parser.nextText();
        if (parser.getEventType() != XmlPullParser.END_TAG) {
            parser.nextTag();
        }
        return result;
    }

    /**
     * Returns the first attribute whose name matches ignoring case, or an empty string when the
     * name is empty or not found.
     */
    public static String getAttribute(XmlPullParser parser, String attrName) {
        String retVal = "";

        if ("".equals(attrName)) {
            return retVal;
        }

        int attrCount = parser.getAttributeCount();
        for (int i = 0; i < attrCount; i++) {
            if (attrName.equalsIgnoreCase(parser.getAttributeName(i))) {
                retVal = parser.getAttributeValue(i);
                break;
            }
        }

        return retVal;
    }
}
