/*
 * Help topic built from one plist dictionary by initWithDict, which copies two strings into the
 * object. There are only getters, so the values are fixed once the item is built.
 */
package com.soldaria.yogacom.pro.beans;

import com.soldaria.yogacom.pro.parsers.plist.PListXMLHandler;

/**
 * Help topic read from a plist dict: its title under "title" and its HTML fragment under "text".
 */
public class HelpItem {

    private static final String TITLE_KEY = "title";
    private static final String TEXT_KEY = "text";

    private String title;
    private String text;

    /**
     * The only way shown to give a HelpItem its values; the default constructor leaves both fields
     * null.
     */
    public static HelpItem initWithDict(PListXMLHandler.PList.Dict configuration) {
        HelpItem item = new HelpItem();
        item.title = configuration.getConfiguration(TITLE_KEY);
        item.text = configuration.getConfiguration(TEXT_KEY);
        return item;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }
}
