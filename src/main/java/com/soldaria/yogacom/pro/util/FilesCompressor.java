/*
 * Copies each listed file into a new zip at mZipPath, 1 KB at a time, in the order given. Any I/O
 * error is logged and ends the run, leaving the archive incomplete.
 */
package com.soldaria.yogacom.pro.util;

import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zips the given files into one archive, each entry named by its file name alone.
 */
public class FilesCompressor {

    private static final String TAG = FilesCompressor.class.getSimpleName();

    private String[] mFiles;
    private String mZipPath;

    public FilesCompressor(String[] files, String zipPath) {
        mFiles = files;
        mZipPath = zipPath;
    }

    public void zip() {
        byte[] buffer = new byte[1024];
        try {
            ZipOutputStream out = new ZipOutputStream(new FileOutputStream(mZipPath));
            for (String file : mFiles) {
                FileInputStream in = new FileInputStream(file);
                // Two files with the same name in different folders give the same entry name,
                // which ZipOutputStream rejects with a ZipException, an IOException caught below.
                out.putNextEntry(new ZipEntry(FileUtils.getFileName(file)));
                int len;
                while ((len = in.read(buffer)) > 0) {
                    out.write(buffer, 0, len);
                }
                out.closeEntry();
                in.close();
            }
            out.close();
        } catch (IOException e) {
            Log.e(TAG, "Cannot write " + mZipPath + ": " + e.getLocalizedMessage());
        }
    }
}
