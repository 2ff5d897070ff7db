/*
 * Static helpers used across screens: time and unit formatting, reading helpdesk error XML and the
 * app's XML resources, and working out which relax and music tracks still need downloading. It
 * also holds a single shared Wi-Fi lock. Track and text choices read the "lang" and "premium"
 * preferences on each call, so a changed preference counts from the next call. The lock lives in a
 * static field, so getWifiLock and releaseWifiLock pair up across screens within one process.
 */
package com.soldaria.yogacom.pro.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Patterns;
import android.util.Xml;
import android.view.WindowManager;

import com.soldaria.yogacom.pro.R;
import com.soldaria.yogacom.pro.beans.MusicTrack;
import com.soldaria.yogacom.pro.db.DBHelper;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Helpers shared by the screens: formatting, unit conversion, the XML resources and the Wi-Fi
 * lock held while content downloads.
 */
public class Utils {

    private static final String TAG = Utils.class.getSimpleName();

    /**
     * Pounds in one kilogram; weight is multiplied by it one way and divided by it the other.
     */
    private static final double POUNDS_IN_KG = 2.20462262;
    /**
     * Centimetres in one inch.
     */
    private static final double CM_IN_INCH = 2.54;

    /**
     * Created on first use and kept afterwards, so every later acquire and release act on the same
     * lock.
     */
    private static WifiManager.WifiLock mWifiLock;

    public static boolean isValidEmail(String email) {
        // The whole string must match; a null email throws NullPointerException from matcher.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Minutes and two-digit seconds: 29 gives "0:29", 150 gives "2:30".
     */
    public static String secondsToString(int seconds) {
        // Minutes are not split into hours: 3600 gives "60:00".
        return String.format("%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * As secondsToString, leftover milliseconds dropped: 95,400 gives "1:35".
     */
    public static String millisecondsToString(long milliseconds) {
        // Integer division truncates, so 999 ms gives "0:00".
        return secondsToString((int) (milliseconds / 1000));
    }

    /**
     * Metric weight (kg) and height (cm) to imperial: [pounds, feet'inches], e.g. "70", "180"
     * give "154.32", "5'11". Weight keeps at most two decimals.
     */
    public static List<String> convertToImperial(String weight, String height) {
        List<String> values = new ArrayList<String>();
        DecimalFormat df = new DecimalFormat("#.##");
        // 70 kg gives 70 × 2.20462262 = 154.3235…, formatted as "154.32"; DecimalFormat follows
        // the device locale, which may write a decimal comma, so commas are turned into points.
        values.add(df.format(Double.parseDouble(weight) * POUNDS_IN_KG).replace(",", "."));
        // 180 cm is 70.87 inches, rounded to 71, then split as 71 / 12 = 5 feet and 71 % 12 = 11
        // inches, giving "5'11".
        long inches = Math.round(Double.parseDouble(height) / CM_IN_INCH);
        values.add((inches / 12) + "'" + (inches % 12));
        return values;
    }

    /**
     * Imperial weight (lb) and height (feet, or feet'inches as ImperialHeightFilter accepts) to
     * metric: [kg, cm], e.g. "154.32", "5'11" give "70", "180". Weight keeps at most two decimals,
     * height is whole centimetres.
     */
    public static List<String> convertToMetric(String weight, String height) {
        List<String> values = new ArrayList<String>();
        DecimalFormat df = new DecimalFormat("#.##");
        // Non-numeric weight or height throws NumberFormatException, and nothing here catches it.
        values.add(df.format(Double.parseDouble(weight) / POUNDS_IN_KG).replace(",", "."));
        // "5'" splits to one element, as String.split drops trailing empty strings, and is read as
        // 5 feet.
        String[] feetAndInches = height.split("'");
        int inches = Integer.parseInt(feetAndInches[0]) * 12;
        if (feetAndInches.length > 1) {
            inches += Integer.parseInt(feetAndInches[1]);
        }
        // 71 inches × 2.54 = 180.34, rounded to 180; a bare "6" gives 72 × 2.54 = 182.88, rounded
        // to 183.
        values.add(String.valueOf(Math.round(inches * CM_IN_INCH)));
        return values;
    }

    /**
     * The texts of a helpdesk error body, one a line:
     * {@code <errors><error>Email is invalid</error></errors>}.
     */
    public static String getErrorMessage(InputStream inputStream) throws XmlPullParserException, IOException {
        StringBuilder message = new StringBuilder();
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(inputStream, null);
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            // Every error element counts, wherever it is nested.
            if (eventType == XmlPullParser.START_TAG && parser.getName().equals("error")) {
                if (message.length() > 0) {
                    message.append("\n");
                }
                // nextText leaves the parser on the error's end tag, so the next() below moves
                // past it; two errors A and B give A, a newline and B, with no newline at the end.
                message.append(parser.nextText());
            }
            eventType = parser.next();
        }
        // Empty when the body has no error element.
        return message.toString();
    }

    /**
     * The text to share after a training of the given minutes, in the "lang" preference's
     * language (English for codes other than ru and de). It reads res/xml/social_<lang>.xml,
     * whose one text element is a format string for the minutes:
     *
     * <pre>
     * &lt;social&gt;
     *     &lt;text&gt;I have just done %d minutes of yoga.&lt;/text&gt;
     * &lt;/social&gt;
     * </pre>
     */
    public static String getSocialText(Context context, int minutes) throws XmlPullParserException, IOException {
        String lang = PreferenceManager.getDefaultSharedPreferences(context).getString("lang", "en");
        int xmlId = R.xml.social_en;
        if (lang.equals("ru")) {
            xmlId = R.xml.social_ru;
        } else if (lang.equals("de")) {
            xmlId = R.xml.social_de;
        }
        // Stays empty when the resource has no text element, and formatting an empty string gives
        // an empty result.
        String text = "";
        XmlResourceParser parser = context.getResources().getXml(xmlId);
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG && parser.getName().equals("text")) {
                text = parser.nextText();
                // Only the first text element is used.
                break;
            }
            eventType = parser.next();
        }
        parser.close();
        // Extra arguments to String.format are ignored, so a text with no format specifier comes
        // back unchanged.
        return String.format(text, minutes);
    }

    /**
     * The relax tracks of res/xml/relax_tracks.xml, one track element each:
     *
     * <pre>
     * &lt;tracks&gt;
     *     &lt;track identifier="001" title="Ocean" paid="false" /&gt;
     * &lt;/tracks&gt;
     * </pre>
     *
     * The track's file is /relax/relax_&lt;identifier&gt;.mp3. A paid track is marked paid only
     * without the "premium" preference. MusicTrack.showTo frees identifiers 001 to 003 only, so
     * those are the ones to mark paid="false".
     */
    public static List<MusicTrack> getRelaxTracks(Context context) throws IOException, XmlPullParserException {
        List<MusicTrack> tracks = new ArrayList<MusicTrack>();
        // Read on each call, so setting the premium preference shows every track unpaid from the
        // next call on.
        boolean isPremium = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("premium", false);
        XmlResourceParser parser = context.getResources().getXml(R.xml.relax_tracks);
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG && parser.getName().equals("track")) {
                MusicTrack track = new MusicTrack();
                track.setIdentifier(parser.getAttributeValue(null, "identifier"));
                track.setTitle(parser.getAttributeValue(null, "title"));
                // A missing paid attribute parses as false, so such a track is free.
                track.setPaid(!isPremium && Boolean.parseBoolean(parser.getAttributeValue(null, "paid")));
                tracks.add(track);
            }
            eventType = parser.next();
        }
        parser.close();
        return tracks;
    }

    /**
     * The relax tracks that are not paid and whose file is not in /relax/ yet. If relax_tracks
     * cannot be read, the error is logged and the list is empty.
     */
    public static List<MusicTrack> getRelaxTracksToDownload(Context context) {
        List<MusicTrack> tracks = new ArrayList<MusicTrack>();
        try {
            for (MusicTrack track : getRelaxTracks(context)) {
                // getDataPath runs for every track and also creates /relax/ if it is missing, so
                // the folder exists before any download.
                if (!track.isPaid() && !FileUtils.cheackFileExist(Constants.getDataPath(context, "/relax/")
                        + "relax_" + track.getIdentifier() + ".mp3")) {
                    tracks.add(track);
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "Cannot read relax tracks: " + e.getLocalizedMessage());
        } catch (XmlPullParserException e) {
            Log.e(TAG, "Cannot read relax tracks: " + e.getLocalizedMessage());
        }
        return tracks;
    }

    /**
     * The internal playlist tracks that are not paid and whose file is not in /music/ yet, under
     * the name the downloads give it: "Morning Flow" is music/morning_flow.mp3.
     */
    public static List<MusicTrack> getMusicTracksToDownload(Context context) {
        List<MusicTrack> tracks = new ArrayList<MusicTrack>();
        for (MusicTrack track : DBHelper.getInstance(context).getMusicTracks()) {
            // Tracks that are not internal are never downloaded here, whatever their paid flag.
            if (track.isInternal() && !track.isPaid() && !FileUtils.cheackFileExist(Constants.getDataPath(context, "/music/")
                    + track.getTitle().toLowerCase(Locale.ENGLISH).replace(" ", "_") + ".mp3")) {
                tracks.add(track);
            }
        }
        return tracks;
    }

    /**
     * Keeps Wi-Fi on while content downloads, until releaseWifiLock. Taking it again while held
     * changes nothing.
     */
    public static void getWifiLock(Context context) {
        if (mWifiLock == null) {
            // The application context's service is used, so the lock is not tied to the calling
            // screen.
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // WIFI_MODE_FULL keeps the Wi-Fi radio active for the downloads.
            mWifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, TAG);
            // Not reference-counted, so a single release undoes any number of acquire calls.
            mWifiLock.setReferenceCounted(false);
        }
        mWifiLock.acquire();
    }

    /**
     * Does nothing when the lock is not held.
     */
    public static void releaseWifiLock() {
        if (mWifiLock != null && mWifiLock.isHeld()) {
            // mWifiLock is kept, so the next getWifiLock acquires the same lock again.
            mWifiLock.release();
        }
    }

    /**
     * Shows the soft keyboard whenever the activity's window has focus.
     */
    public static void showVirtualKeyboard(Activity activity) {
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }
}
