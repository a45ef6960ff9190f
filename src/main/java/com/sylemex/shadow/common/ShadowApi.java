/*
 * Retrofit interface for the service: relative paths resolve against the base URL set in
 * RetrofitModule, and query parameters are appended to the URL. Most calls return RxJava2
 * Observables, while loginCall returns a plain Call for direct execute or enqueue.
 */
package com.sylemex.shadow.common;

import io.reactivex.Observable;

import com.sylemex.shadow.api.Endpoint;
import com.sylemex.shadow.api.User;
import com.sylemex.shadow.api.VmConfig;
import com.sylemex.shadow.api.model.AuthUuid;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface ShadowApi {
    /**
     * Retrofit uses an absolute URL here as-is, bypassing the configured base URL.
     */
    @GET("https://discovery.vendor.example:2442/gap?fmt=json")
    Observable<Endpoint> getGapInfo(@Query("email") String email);

    @GET("shadow/auth_login")
    Observable<User> login(@Query("email") String email, @Query("pwd") String pwd);

    @GET("shadow/vm/ip")
    Observable<VmConfig> getVmIp();

    @GET("shadow/client/approval")
    Observable<AuthUuid> approveClient(@Query("code") String code);

    @POST("shadow/vm/start")
    Observable<AuthUuid> startVm();

    @GET("shadow/vm/stop")
    Observable<AuthUuid> stopVm();

    @GET("shadow/auth_uuid")
    Observable<AuthUuid> getAuthUuid();

    @GET("shadow/auth_login")
    Call<User> loginCall(@Query("email") String email, @Query("pwd") String pwd);
}
