/*
 * Shared names for the app's download folder, file extension, broadcast actions and status keys.
 * rootPath points at the same folder under the public Music directory that the download service
 * writes into, so files saved there can be found again through it.
 */
package com.selnenia.ptisongs.globaldata;

import android.os.Environment;

import java.io.File;

public class Constants {

    public static final String folderName = "PPP Songs";
    public static String rootFolderName = folderName + "/";
    public static String extMp3 = ".mp3";
    public static File rootPath = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), rootFolderName);

    /**
     * The service listens on this action for new download requests, and the complete action
     * carries results back.
     */
    public static final String BroadcastActionDownload = "ppp_downloading_broadcast";
    public static final String BroadcastActionComplete = "ppp_complete_broadcast";
    public static final String BroadcastActionPlaySong = "ppp_play_song";

    public static final String CHK_RUNNING = "ppp_chk_running";
    public static final String CHK_PENDING = "ppp_chk_pending";
    public static final String CHK_SUCCESSFUL = "ppp_chk_successful";
    public static final String CHK_FAILED = "ppp_chk_failed";
    public static final String CHK_PAUSED = "ppp_chk_paused";

}
