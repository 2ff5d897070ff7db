/*
 * Writes the given asanas as a plist XML file whose top element is an array with one dict per
 * asana. Each entry is a key element followed by a string or integer element, and put leaves out
 * null values. Level and position type are not taken from the Asana itself. Instead the database
 * gives the names stored for the asana's id, and those names are turned into identifiers. Errors
 * are only logged.
 */
package com.soldaria.yogacom.pro.util;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import com.soldaria.yogacom.pro.beans.Asana;
import com.soldaria.yogacom.pro.db.DBHelper;

import org.xmlpull.v1.XmlSerializer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Writes asanas to <data>/temp/asanas.vmya as a plist: an array of dicts under the keys that
 * Asana.initWithDict reads. Level and position type go by identifier, read from the database.
 */
public class AsanaSerializer {

    private static final String TAG = AsanaSerializer.class.getSimpleName();

    private Context mContext;
    private List<Asana> mAsanas;

    public AsanaSerializer(Context context, List<Asana> asanas) {
        mContext = context;
        mAsanas = asanas;
    }

    public void serializeAsana() {
        DBHelper dbHelper = DBHelper.getInstance(mContext);
        try {
            // The file is overwritten on each call; getDataPath creates the folder if it is
            // missing.
            FileOutputStream out = new FileOutputStream(Constants.getDataPath(mContext, "/temp/") + "asanas.vmya");
            XmlSerializer xml = Xml.newSerializer();
            xml.setOutput(out, "UTF-8");
            xml.startDocument("UTF-8", null);
            xml.startTag(null, "plist").attribute(null, "version", "1.0").startTag(null, "array");
            for (Asana asana : mAsanas) {
                xml.startTag(null, "dict");
                put(xml, "string", Asana.IDENTIFIER_KEY, asana.getAsanaIdentifier());
                put(xml, "string", Asana.SANSKRIT_NAME_KEY, asana.getAsanaSanskritName());
                put(xml, "string", Asana.NAME_KEY, asana.getAsanaName());
                put(xml, "string", Asana.INFORMATION_KEY, asana.getAsanaInfo());
                // Two lookups: the asana's id gives a level name, and the name gives the
                // identifier that is written as the integer.
                put(xml, "integer", Asana.LEVEL_KEY, String.valueOf(dbHelper.getAsanaLevelIdentifierByName(dbHelper.getAsanaLevel(asana.getAsanaId()))));
                put(xml, "integer", Asana.POSITION_TYPE_KEY, String.valueOf(dbHelper.getAsanaTypeIdentifierByName(dbHelper.getAsanaType(asana.getAsanaId()))));
                // String.valueOf never returns null, so level, position type and duration are
                // always written, unlike the string keys.
                put(xml, "integer", Asana.DURATION_KEY, String.valueOf(asana.getAsanaDuration()));
                put(xml, "string", Asana.THUMB_KEY, asana.getAsanaThumb());
                put(xml, "string", Asana.PHOTO_KEY, asana.getAsanaPhoto());
                put(xml, "string", Asana.FULSSCREEN_PHOTO_KEY, asana.getAsanaFullscreenPhoto());
                put(xml, "string", Asana.VIDEO_KEY, asana.getAsanaVideo());
                put(xml, "string", Asana.VOICE_KEY, asana.getAsanaVoice());
                xml.endTag(null, "dict");
            }
            // Read back with PListXMLParser, this top-level array is found under the key "root" of
            // the root dictionary.
            xml.endTag(null, "array").endTag(null, "plist").endDocument();
            out.close();
        } catch (IOException e) {
            Log.e(TAG, "Cannot write asanas.vmya: " + e.getLocalizedMessage());
        }
    }

    /**
     * A null value writes no entry, so the reader finds the key absent.
     */
    private static void put(XmlSerializer xml, String type, String key, String value) throws IOException {
        if (value != null) {
            xml.startTag(null, "key").text(key).endTag(null, "key");
            xml.startTag(null, type).text(value).endTag(null, type);
        }
    }
}
