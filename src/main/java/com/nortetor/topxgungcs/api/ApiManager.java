/*
 * Builds the Retrofit API object for the server and caches it in static fields. Each call reads
 * the base URL from TXGCache and reuses the cached object while that URL is unchanged. The object
 * is rebuilt when the URL changes, still on the shared ClientFactory HTTP client. The method is
 * synchronized, so concurrent callers never build two objects or see the API and URL fields out of
 * step.
 */
package com.nortetor.topxgungcs.api;

import com.nortetor.topxgungcs.config.TXGCache;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the server API on the base URL of the settings, again when that setting changes.
 */
public class ApiManager {

    private static NorteTorApi norteTorApi;
    private static String baseUrl;

    public static synchronized NorteTorApi getNorteTorApi() {
        String url = TXGCache.getApiBaseUrl();
        // Example: after setApiBaseUrl moves to another host, the next call sees url differ from
        // baseUrl and builds a new instance.
        if (norteTorApi == null || !url.equals(baseUrl)) {
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(url)
                    .client(ClientFactory.INSTANCE.getHttpClient())
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                    .build();
            norteTorApi = retrofit.create(NorteTorApi.class);
            // The URL is recorded only after create succeeds, so a failed build is retried on the
            // next call.
            baseUrl = url;
        }
        return norteTorApi;
    }
}
