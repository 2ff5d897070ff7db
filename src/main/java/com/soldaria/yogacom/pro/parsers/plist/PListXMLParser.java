/*
 * Builds a new SAX reader for each call to parse and sets the handler as both content and error
 * handler. It turns every checked parsing exception into an unchecked one. setHandler must be
 * called first, since parse uses the field as it is.
 */
package com.soldaria.yogacom.pro.parsers.plist;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

/**
 * Runs a PListXMLHandler over a plist given as text. Every failure comes out unchecked.
 */
public class PListXMLParser {

    private PListXMLHandler handler;

    public void setHandler(PListXMLHandler handler) {
        this.handler = handler;
    }

    /**
     * Parses the whole text; the result is then in the handler's getPlist(). Malformed or empty
     * text throws an IllegalArgumentException.
     */
    public void parse(String xml) {
        try {
            XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
            reader.setContentHandler(handler);
            // DefaultHandler ignores errors and warnings and rethrows fatal errors, so only
            // malformed XML stops the parse.
            reader.setErrorHandler(handler);
            // The plist DOCTYPE names Apple's DTD on the web; it is never fetched.
            reader.setEntityResolver(new EntityResolver() {

                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    // An empty stream stands for the DOCTYPE's external DTD, giving it no
                    // declarations.
                    return new InputSource(new StringReader(""));
                }
            });
            reader.parse(new InputSource(new StringReader(xml)));
        } catch (SAXException e) {
            throw new IllegalArgumentException("Cannot parse plist: " + e.getMessage(), e);
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot read plist: " + e.getMessage(), e);
        } catch (ParserConfigurationException e) {
            // Raised only when the platform cannot build a SAX parser at all, never for bad input.
            throw new IllegalStateException(e);
        }
    }
}
