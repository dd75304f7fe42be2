package com.mivorio.dev914781.app1048481;

import static org.junit.Assert.assertEquals;

import android.util.Xml;
import java.io.StringReader;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class XmlHelperTest {
    private static XmlPullParser parserAt(String xml, String tag) throws Exception {
        XmlPullParser p = Xml.newPullParser();
        p.setInput(new StringReader(xml));
        while (!(p.getEventType() == XmlPullParser.START_TAG && tag.equals(p.getName()))) p.next();
        return p;
    }

    @Test
    public void readTextReturnsTheTextAndLeavesTheParserOnTheEndTag() throws Exception {
        XmlPullParser p = parserAt("<a><title>Song</title><next/></a>", "title");
        assertEquals("Song", XmlHelper.readText(p));
        assertEquals(XmlPullParser.END_TAG, p.getEventType());
        assertEquals("title", p.getName());
    }

    @Test
    public void getAttributeMatchesIgnoringCaseFirstWinsAndGivesEmptyOtherwise() throws Exception {
        XmlPullParser p = parserAt("<a><item URL=\"one\" url=\"two\"/></a>", "item");
        assertEquals("one", XmlHelper.getAttribute(p, "url"));
        assertEquals("", XmlHelper.getAttribute(p, "type"));
        assertEquals("", XmlHelper.getAttribute(p, ""));
    }
}
