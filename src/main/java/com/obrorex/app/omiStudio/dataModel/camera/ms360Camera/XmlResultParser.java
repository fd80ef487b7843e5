/*
 * Parses one XML text with SAX into a list of XmlResult records, one per Cmd element. A fresh
 * handler instance per call holds the state: endElement takes the text gathered by characters and
 * either opens a new record on Cmd or fills Status, Value or String of the open one. The last open
 * record is appended after the parse ends. Setup and parse errors are logged, and the records
 * completed so far are returned.
 */
package com.obrorex.app.omiStudio.dataModel.camera.ms360Camera;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlResultParser extends DefaultHandler {
    static final String TAG = "XmlResultParser";
    List<XmlResult> results;
    XmlResult result = null;
    String currentElementValue;

    /**
     * The handler keeps per-parse fields, so each call builds its own instance.
     */
    public static List<XmlResult> parseXml(String xmlStr) {
        XmlResultParser instance = new XmlResultParser();
        return instance._parseXml(xmlStr);
    }

    List<XmlResult> _parseXml(String xmlStr) {
        results = new ArrayList<>();
        // A null input yields an empty list instead of an error.
        if (xmlStr == null) return results;

        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        // Best effort: not every parser implementation recognizes these features
        try {
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (Exception e) {
        }
        SAXParser saxParser = null;
        try {
            saxParser = factory.newSAXParser();
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            return results;
        }
        try {
            // The text is encoded as UTF-8 and parsed with this object as the content handler.
            saxParser.parse(new ByteArrayInputStream(xmlStr.getBytes("UTF-8")), this);
        } catch (Exception e) {
            Log.e(TAG, e.toString() + ", xml:" + xmlStr);
            // On failure the record still open is not added, so a bad Status in the second record
            // returns only the first record.
            return results;
        }

        // The final Cmd record has no later Cmd to push it into the list, so it is added here.
        if (result != null) results.add(result);

        return results;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // Text that comes before a child element is discarded when the child starts.
        currentElementValue = "";
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        char c;
        for (int i = start; i < start + length; ++i) {
            c = ch[i];
            // Text may arrive over several callbacks, so it is appended; newline characters are
            // skipped, but other whitespace is kept.
            if (c != '\n') currentElementValue += c;
        }

    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // Matching uses localName because the factory is namespace aware.
        if (localName.equals("Cmd")) {
            // Each Cmd closes the previous record and opens the next; Status, Value and String
            // fill the record opened by the latest Cmd, so they must follow it.
            if (result != null) results.add(result);
            result = new XmlResult();
            result.cmdId = Integer.parseInt(currentElementValue);
        } else if (localName.equals("Status")) {
            result.status = Integer.parseInt(currentElementValue);
        } else if (localName.equals("Value")) {
            // A Value outside int range makes parseInt throw before lValue is set, which ends the
            // parse.
            result.value = Integer.parseInt(currentElementValue);
            result.lValue = Long.parseLong(currentElementValue);
        } else if (localName.equals("String")) {
            result.string = currentElementValue;
        }

        currentElementValue = "";
    }

    /**
     * An inner, non-static class, so each record is tied to the parser instance that created it;
     * fields whose elements are absent keep 0 or null.
     */
    public class XmlResult {
        public int cmdId;
        public int status;
        public int value;
        public long lValue;
        public String string;
    }
}
