/*
 * Retrofit declarations for the HTTP endpoints. Firmware is fetched by type, or for the fixed T1
 * type, as an Observable of a map keyed by string. The latest software is fetched as a raw
 * ResponseBody Call with a custom cache header.
 */
package com.nortetor.topxgungcs.api;

import com.nortetor.topxgungcs.api.model.Firmware;

import java.util.LinkedHashMap;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;

public interface NorteTorApi {

    @GET("/api/firmware/{type}")
    Observable<LinkedHashMap<String, Firmware>> getFirmware(
            @Path("type") String type);

    @GET("/api/firmware/T1")
    Observable<LinkedHashMap<String, Firmware>> getFirmware();

    /**
     * The query parameters are platform, a numeric type and name; the body stays raw, so the
     * caller parses it.
     */
    @Headers("cache:2")
    @GET("/nortetor/api/v1.1/software/last")
    Call<ResponseBody> getlatest(@Query("platform") String platform, @Query("type") int type,@Query("name")String name);

}
