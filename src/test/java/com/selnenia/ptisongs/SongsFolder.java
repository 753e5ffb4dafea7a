package com.selnenia.ptisongs;

import com.selnenia.ptisongs.globaldata.Constants;

import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;

/**
 * Points each test's external storage at the songs folder that Constants keeps for the whole
 * process, as on a device, and empties that folder.
 */
public class SongsFolder {

    public static void reset() {
        ShadowEnvironment.setExternalStoragePublicDirectory(Constants.rootPath.getParentFile().getParentFile().toPath());
        File[] files = Constants.rootPath.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        Constants.rootPath.delete();
    }

    public static File add(String name) throws IOException {
        Constants.rootPath.mkdirs();
        File file = new File(Constants.rootPath, name);
        file.createNewFile();
        return file;
    }
}
