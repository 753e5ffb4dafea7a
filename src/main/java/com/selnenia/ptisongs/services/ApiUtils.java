/*
 * Builds the API client and the base address that song file names are appended to for downloads.
 */
package com.selnenia.ptisongs.services;

public class ApiUtils {

    private static final String BASE_URL = "http://media-host.example/ppppsongs/";
    private static final String API_URL = BASE_URL + "api/";
    public static final String SONG_URL = BASE_URL + "assets/uploads/";

    public static ApiService getApiService() {
        return RetrofitClient.getClient(API_URL).create(ApiService.class);
    }
}
