/*
 * Empty Retrofit service interface that ApiUtils turns into a proxy.
 */
package com.selnenia.ptisongs.services;

public interface ApiService {
}
