/*
 * Checks that ApiUtils builds the service as a Retrofit proxy and that the shared Retrofit client
 * kept the song API base URL.
 */
package com.selnenia.ptisongs.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;

import org.junit.Test;

public class ApiUtilsTest {

    @Test
    public void apiServiceIsMadeByRetrofitOnTheApiUrl() {
        ApiService service = ApiUtils.getApiService();
        // Retrofit services are dynamic proxies of their interface.
        assertTrue(Proxy.isProxyClass(service.getClass()));
        // RetrofitClient keeps the client that getApiService built
        assertEquals("http://media-host.example/ppppsongs/api/",
                RetrofitClient.getClient(ApiUtils.SONG_URL).baseUrl().toString());
    }
}
