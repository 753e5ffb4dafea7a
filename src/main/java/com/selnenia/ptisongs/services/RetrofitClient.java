/*
 * Builds one Retrofit on the first call and returns that instance afterwards, ignoring any later
 * baseUrl.
 */
package com.selnenia.ptisongs.services;

import retrofit2.Retrofit;

public class RetrofitClient {

    private static Retrofit retrofit = null;

    public static Retrofit getClient(String baseUrl) {
        if (retrofit == null) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .build();
        }
        return retrofit;
    }
}
