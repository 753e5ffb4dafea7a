/*
 * Wraps a song name; toString returns it as the row text.
 */
package com.selnenia.ptisongs.models;

public class SongData {

    private String name;

    public SongData(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
