/*
 * Holds process-wide static state that several screens read and write: the two selected-asana
 * lists, which must stay in step by index. It also has helpers that build data folder paths and
 * pick the voice folder and a language message from the "lang" preference.
 */
package com.soldaria.yogacom.pro.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.facebook.android.Facebook;
import com.soldaria.yogacom.pro.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * App-wide settings: data folders, the Facebook session and the poses picked while a program is
 * being made or edited.
 */
public class Constants {

    public static final Facebook FACEBOOK_APP = new Facebook("YOUR_FACEBOOK_APP_ID");
    public static final String[] FB_PERMISSIONS = { "publish_stream" };

    /**
     * Identifiers of the asanas picked for the program being made or edited, in program order.
     */
    public static List<String> mSelectedAsanas = new ArrayList<String>();

    /**
     * Durations of those asanas in seconds, by the same index.
     */
    public static List<Integer> mSelectedAsanasDurations = new ArrayList<Integer>();

    /**
     * The app's data folder plus folder, created if missing. folder is given with a slash at
     * both ends ("/image/"), so a file name can be appended to the result.
     */
    public static String getDataPath(Context context, String folder) {
        String path = context.getFilesDir().getAbsolutePath() + folder;
        // mkdirs also creates missing parents and leaves an existing folder untouched, so this can
        // be called before every file access.
        new File(path).mkdirs();
        return path;
    }

    /**
     * The voice folder of the "lang" preference: "/voice_en/", "/voice_ru/" or "/voice_de/"
     * (English for any other code). It is also the folder's path on the media servers.
     */
    public static String getlocalizedVoiceFolder(Context context) {
        String lang = PreferenceManager.getDefaultSharedPreferences(context).getString("lang", "en");
        // Only ru and de have their own folders; "fr" or any other value falls back to
        // "/voice_en/".
        if (lang.equals("ru") || lang.equals("de")) {
            return "/voice_" + lang + "/";
        }
        return "/voice_en/";
    }

    /**
     * The "quit the app for the language to change" message in the language just stored in the
     * "lang" preference, which the running app does not show yet.
     */
    public static String getlocalizedLanguageMessage(Context context) {
        String lang = PreferenceManager.getDefaultSharedPreferences(context).getString("lang", "en");
        Resources resources = context.getResources();
        // A copy, so setting its locale leaves the app's own Configuration object unchanged.
        Configuration config = new Configuration(resources.getConfiguration());
        config.locale = new Locale(lang);
        Resources localized = new Resources(resources.getAssets(), resources.getDisplayMetrics(), config);
        // Read before the restore below, while the shared assets still carry the new locale.
        String message = localized.getString(R.string.ForTheLanguageToChange_QuitTheAppAndKillItFromTheDevicesMemory);
        // Both share one AssetManager, which now has the new locale: give it the app's back.
        resources.updateConfiguration(resources.getConfiguration(), resources.getDisplayMetrics());
        return message;
    }
}
