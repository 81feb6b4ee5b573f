/*
 * Builds one Retrofit client for the cloud host when the class loads and parses JSON replies with
 * Gson. It shares the client through a static getter for two GET calls: one returns a
 * FackIdResult, and one sends an id query parameter and returns a ValidateReuslt.
 */
package com.nortetor.gcssdk.cloud;

import com.nortetor.gcssdk.cloud.bean.FackIdResult;
import com.nortetor.gcssdk.cloud.bean.ValidateReuslt;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Query;

public class CloudApiClient {
    public static final String API_URL = "https://cloud.gcs-vendor.example";
    private static CloudApi cloudApi;

    static {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(API_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        cloudApi = retrofit.create(CloudApi.class);
    }

    public static CloudApi getCloudApi() {
        return cloudApi;
    }

    /**
     * Each method returns an unexecuted Call, and nothing is sent until the caller executes or
     * enqueues it.
     */
    public interface CloudApi {
        @GET("/fcc/api/v1/flight/validate")
        Call<ValidateReuslt> authFcc(@Query("id") String fakeId);

        @GET("/fcc/api/v1/flight/fake")
        Call<FackIdResult> fakeId();
    }
}
