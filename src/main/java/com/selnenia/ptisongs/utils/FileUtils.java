package com.selnenia.ptisongs.utils;

import android.content.Context;

import com.selnenia.ptisongs.globaldata.Constants;

import java.io.File;

public class FileUtils {

    private static final String TEMP_PREFIX = "temp_";

    /**
     * Rename the downloaded temp file to the song's file
     *
     * @param tempName Temp Audio Name
     * @param name     Audio Name with extension e.g. me.mp3
     */
    public static void renameAudioFile(String tempName, String name) {
        File tempFile = new File(Constants.rootPath, tempName);
        if (tempFile.exists()) {
            tempFile.renameTo(new File(Constants.rootPath, name));
        }
    }

    /**
     * Check and delete the temp file of one song if it exists
     */
    public static void checkOneAudioFile(Context context, String tempName, int songNo) {
        File tempFile = new File(Constants.rootPath, tempName);
        if (tempFile.exists()) {
            tempFile.delete();
        }
    }

    /**
     * Delete every temp file left in the songs folder
     */
    public static void deleteTempFiles() {
        File[] files = Constants.rootPath.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.getName().startsWith(TEMP_PREFIX)) {
                file.delete();
            }
        }
    }
}
