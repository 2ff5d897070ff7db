/*
 * Static helpers that check, create and delete files and folders under absolute paths built from
 * strings.
 */
package com.soldaria.yogacom.pro.util;

import android.content.Context;

import java.io.File;

/**
 * File checks and folder handling on absolute paths.
 */
public class FileUtils {

    /**
     * False for a null path, as a gallery entry without a file gives.
     */
    public static boolean cheackFileExist(String path) {
        return path != null && new File(path).exists();
    }

    /**
     * True when the profile folder files/users/name exists.
     */
    public static boolean checkUserExist(Context context, String name) {
        // Only existence is tested, so a plain file with that name also counts.
        return new File(context.getFilesDir().getAbsolutePath() + "/users/" + name).exists();
    }

    /**
     * Makes the folder and any missing parents.
     */
    public static void createDirectory(String path) {
        new File(path).mkdirs();
    }

    /**
     * Deletes a file, or a folder with everything in it.
     */
    public static void deletePath(String path) {
        File file = new File(path);
        if (file.isDirectory()) {
            // Children go first because File.delete fails on a folder that is not empty.
            for (File child : file.listFiles()) {
                deletePath(child.getAbsolutePath());
            }
        }
        file.delete();
    }

    /**
     * The part after the last slash: "/a/b/photo.jpg" gives "photo.jpg".
     */
    public static String getFileName(String path) {
        // Without a slash lastIndexOf gives -1, so the whole string is returned; a trailing slash
        // gives an empty name.
        return path.substring(path.lastIndexOf("/") + 1);
    }
}
