/*
 * Turns SAX events from plist XML into a PList. Start tags of dict and array push a new container,
 * and their end tags pop it and store it in the container below. Key, string and integer collect
 * their text through stringer until their end tag. Two stacks run in step, containers and keys, so
 * each open dict keeps its own last key while inner containers are built. When the outermost
 * container closes it becomes the root dictionary. Call getPlist only after parsing ends;
 * startDocument resets all state, so one handler can parse several documents in turn.
 */
package com.soldaria.yogacom.pro.parsers.plist;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * SAX handler that builds a PList from plist XML: dict, array, key, string, integer, true and
 * false. A dict becomes a PList.Dict, an array a List of its values, an integer an Integer and
 * true/false a Boolean.
 */
public class PListXMLHandler extends DefaultHandler {

    /**
     * The parsed document. Its root dictionary is the top-level dict; a top-level array is given
     * as a dictionary that holds it under the key "root".
     */
    public static class PList {

        /**
         * Key of the wrapped top-level array, which a caller reads back with
         * getConfigurationArray("root").
         */
        private static final String ROOT_KEY = "root";

        /**
         * Stays null until the outermost dict or array closes, so a document with neither gives a
         * PList whose root dictionary is null.
         */
        private Dict rootDictionary;

        public Dict getRootDictionary() {
            return rootDictionary;
        }

        /**
         * Key-value pairs of one plist dict.
         */
        public static class Dict {

            private Map<String, Object> configuration = new HashMap<String, Object>();

            /**
             * The string under key, or null when the key is absent.
             */
            public String getConfiguration(String key) {
                // A value of another type under key, such as an Integer or a List, throws
                // ClassCastException.
                return (String) configuration.get(key);
            }

            /**
             * The integer under key, or null when the key is absent.
             */
            public Integer getConfigurationInteger(String key) {
                // An integer element's value is already an Integer here; a string element holding
                // digits stays a String and throws ClassCastException.
                return (Integer) configuration.get(key);
            }

            /**
             * The array under key: each element is a Dict, a List, a String, an Integer or a
             * Boolean. Null when the key is absent.
             */
            @SuppressWarnings("unchecked")
            public List<Object> getConfigurationArray(String key) {
                return (List<Object>) configuration.get(key);
            }
        }
    }

    private PList plist;
    private Stringer stringer = new Stringer();
    /**
     * Open dicts and arrays, innermost on top, with the last key read in each (null for arrays).
     */
    private Stack<Object> containers;
    private Stack<String> keys;

    public PList getPlist() {
        return plist;
    }

    @Override
    public void startDocument() {
        plist = new PList();
        containers = new Stack<Object>();
        keys = new Stack<String>();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        // The factory is not made namespace aware, so localName may be empty and the qualified
        // name is used instead.
        String name = localName.length() > 0 ? localName : qName;
        if (name.equals("dict")) {
            containers.push(new PList.Dict());
            // Every container gets a key slot, so keys.pop in endElement always removes the slot
            // of the container being closed; an array's slot stays null.
            keys.push(null);
        } else if (name.equals("array")) {
            containers.push(new ArrayList<Object>());
            keys.push(null);
        } else if (name.equals("key") || name.equals("string") || name.equals("integer")) {
            // Starts the text for this element; characters appends to it until endElement reads
            // it.
            stringer.newBuilder();
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        stringer.getBuilder().append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        String name = localName.length() > 0 ? localName : qName;
        if (name.equals("key")) {
            // Replaces the innermost container's key slot, so the next value is stored under this
            // key: in <dict><key>a</key><string>x</string></dict> the slot goes from null to "a"
            // and x is put under "a".
            keys.pop();
            keys.push(stringer.getBuilder().toString());
        } else if (name.equals("string")) {
            addValue(stringer.getBuilder().toString());
        } else if (name.equals("integer")) {
            // Surrounding whitespace is trimmed; non-numeric text throws NumberFormatException,
            // which is itself an IllegalArgumentException.
            addValue(Integer.valueOf(stringer.getBuilder().toString().trim()));
        } else if (name.equals("true")) {
            addValue(Boolean.TRUE);
        } else if (name.equals("false")) {
            addValue(Boolean.FALSE);
        } else if (name.equals("dict") || name.equals("array")) {
            Object container = containers.pop();
            // Dropping the closed container's slot brings back the enclosing dict's key, so
            // <key>a</key><dict>...</dict> stores the inner dict under "a" even though the inner
            // dict had keys of its own.
            keys.pop();
            if (containers.isEmpty()) {
                if (container instanceof PList.Dict) {
                    plist.rootDictionary = (PList.Dict) container;
                } else {
                    // A top-level array is wrapped so that getRootDictionary always returns a
                    // Dict.
                    plist.rootDictionary = new PList.Dict();
                    plist.rootDictionary.configuration.put(PList.ROOT_KEY, container);
                }
            } else {
                addValue(container);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void addValue(Object value) {
        // Values always go to the innermost open container; a dict stores them under its current
        // key, so a second value before another key replaces the first under that key.
        Object container = containers.peek();
        if (container instanceof PList.Dict) {
            ((PList.Dict) container).configuration.put(keys.peek(), value);
        } else {
            ((List<Object>) container).add(value);
        }
    }
}
