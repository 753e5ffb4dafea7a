/*
 * Lists the mp3 songs in the songs folder and rescans them when a completion broadcast arrives.
 * onCreate binds an ArrayAdapter to the static songsList and fills it once. It then registers a
 * receiver that clears and refills the list, which onDestroy unregisters. The list and the
 * activity reference are static, so other code can read them without a handle to the screen.
 */
package com.selnenia.ptisongs.activities;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import com.selnenia.ptisongs.globaldata.Constants;
import com.selnenia.ptisongs.models.SongData;

import java.io.File;
import java.util.ArrayList;

public class AudioSongsActivity extends ListActivity {

    public static ArrayList<SongData> songsList = new ArrayList<>();
    public static AudioSongsActivity audioSongsActivity;
    private ArrayAdapter<SongData> adapter;

    /**
     * Clears first because getSongsData only appends; without it each broadcast would list every
     * song again.
     */
    private BroadcastReceiver completeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            songsList.clear();
            getSongsData();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        audioSongsActivity = this;
        // The adapter wraps songsList itself, so list changes show only after
        // notifyDataSetChanged.
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, songsList);
        setListAdapter(adapter);
        songsList.clear();
        getSongsData();
        registerReceiver(completeReceiver, new IntentFilter(Constants.BroadcastActionComplete));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(completeReceiver);
        super.onDestroy();
    }

    /**
     * Add each downloaded song of the songs folder to the list and show it
     */
    public void getSongsData() {
        File[] files = Constants.rootPath.listFiles();
        if (files != null) {
            for (File file : files) {
                String name = file.getName();
                // For example "first.mp3" becomes "first", while "temp_third" and "notes.txt" are
                // left out.
                if (name.endsWith(Constants.extMp3) && !name.startsWith("temp_")) {
                    songsList.add(new SongData(name.substring(0, name.length() - Constants.extMp3.length())));
                }
            }
        }
        adapter.notifyDataSetChanged();
    }
}
