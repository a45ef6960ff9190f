package com.sylemex.shadow.common;

import b.a.i_2;

import com.sylemex.shadow.api.Endpoint;
import com.sylemex.shadow.api.User;
import com.sylemex.shadow.api.VmConfig;
import com.sylemex.shadow.api.model.AuthUuid;

import e.b_2;
import e.c.f;
import e.c.o;
import e.c.t;

public interface ShadowApi {
    @f(a = "https://discovery.vendor.example:2442/gap?fmt=json")
    i_2<Endpoint> getGapInfo(@t(a = "email") String email);

    @f(a = "shadow/auth_login")
    i_2<User> login(@t(a = "email") String email, @t(a = "pwd") String pwd);

    @f(a = "shadow/vm/ip")
    i_2<VmConfig> getVmIp();

    @f(a = "shadow/client/approval")
    i_2<AuthUuid> approveClient(@t(a = "code") String code);

    @o(a = "shadow/vm/start")
    i_2<AuthUuid> startVm();

    @f(a = "shadow/vm/stop")
    i_2<AuthUuid> stopVm();

    @f(a = "shadow/auth_uuid")
    i_2<AuthUuid> getAuthUuid();

    @f(a = "shadow/auth_login")
    b_2<User> loginCall(@t(a = "email") String email, @t(a = "pwd") String pwd);
}
