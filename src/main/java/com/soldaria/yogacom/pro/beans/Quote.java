/*
 * Holds a quote's text and author, read from a plist dict under "text" and "author"; a null dict
 * yields a Quote whose fields are both null.
 */
package com.soldaria.yogacom.pro.beans;

import com.soldaria.yogacom.pro.parsers.plist.PListXMLHandler;

public class Quote {

    private static final String TEXT_KEY = "text";
    private static final String AUTHOR_KEY = "author";

    private String quote;
    private String author;

    public static Quote initWithDict(PListXMLHandler.PList.Dict configuration) {
        Quote newQuote = new Quote();
        if (configuration != null) {
            newQuote.author = configuration.getConfiguration(AUTHOR_KEY);
            newQuote.quote = configuration.getConfiguration(TEXT_KEY);
        }
        return newQuote;
    }

    public String getQuote() {
        return quote;
    }

    public String getAuthor() {
        return author;
    }
}
