/*
 * Dependency graph for the app. It builds providers for Context, PreferenceStore, OkHttpClient,
 * Gson and ShadowApi, then wires them into member injectors that fill fields of activities, the
 * application, interceptors, Glide, the account authenticator and letter tiles. Callers obtain it
 * through Builder, which needs an AppModule and defaults the other modules. Providers are lazy, so
 * nothing is created until an inject call asks for it. Building the OkHttpClient constructs
 * interceptors that inject themselves through BaseApplication's component, so that component must
 * be reachable before a client is first requested.
 */
package com.sylemex.shadow.common.component;

import android.content.Context;

import okhttp3.OkHttpClient;

import com.sylemex.shadow.BaseApplication;
import com.sylemex.shadow.BaseApplicationMembersInjector;
import com.sylemex.shadow.common.BaseActivity;
import com.sylemex.shadow.common.BaseActivity_MembersInjector;
import com.sylemex.shadow.common.BaseService;
import com.sylemex.shadow.common.BaseService_MembersInjector;
import com.sylemex.shadow.common.BaseThread;
import com.sylemex.shadow.common.BaseThread_MembersInjector;
import com.sylemex.shadow.common.ShadowApi;
import com.sylemex.shadow.common.module.AppModule;
import com.sylemex.shadow.common.module.AppModule_ProvideContextFactory;
import com.sylemex.shadow.common.module.GapUrlInterceptor_MembersInjector;
import com.sylemex.shadow.common.module.GsonModule_ProvideGsonFactory;
import com.sylemex.shadow.common.module.HeaderInterceptor_MembersInjector;
import com.sylemex.shadow.common.module.HttpClientModule_ProvideOkHttpClientFactory;
import com.sylemex.shadow.common.module.OkHttpModule;
import com.sylemex.shadow.common.module.PreferencesModule;
import com.sylemex.shadow.common.module.PreferencesModule_ProvidePreferencesFactory;
import com.sylemex.shadow.common.module.RetrofitModule;
import com.sylemex.shadow.common.module.RetrofitModule_ProvideShadowApiFactory;
import com.sylemex.shadow.common.lettertile.LetterTileDrawable;
import com.sylemex.shadow.common.injection.LetterTileDrawable_MembersInjector;
import com.sylemex.shadow.common.utils.PreferenceStore;
import com.sylemex.shadow.common.utils.glide.GlideModule;
import com.sylemex.shadow.common.utils.glide.GlideModule_MembersInjector;
import com.sylemex.shadow.register.services.AccountAuthenticatorMembersInjector;
import com.sylemex.shadow.register.services.AuthenticatorService;
import com.google.gson.Gson;

import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AppComponent implements ShadowComponent {
    private Provider<Context> contextProvider;
    /**
     * Unscoped: each get() makes a new PreferenceStore, so every injected object holds its own
     * store.
     */
    private Provider<PreferenceStore> preferencesProvider;
    /**
     * Wrapped in DoubleCheck in initialize, so one OkHttpClient is built on first use and is then
     * reused by Glide and by every ShadowApi.
     */
    private Provider<OkHttpClient> okHttpClientProvider;
    private Provider<Gson> gsonProvider;
    /**
     * Unscoped: each get() builds a new Retrofit and ShadowApi proxy, although they all share the
     * single client and Gson.
     */
    private Provider<ShadowApi> shadowApiProvider;
    private MembersInjector<BaseActivity> baseActivityMembersInjector;
    private MembersInjector<BaseService> baseServiceMembersInjector;
    private MembersInjector<LetterTileDrawable> letterTileDrawableMembersInjector;
    private MembersInjector<BaseThread> baseThreadMembersInjector;
    private MembersInjector<GlideModule> glideModuleMembersInjector;
    private MembersInjector<AuthenticatorService.AccountAuthenticator> accountAuthenticatorMembersInjector;
    private MembersInjector<BaseApplication> baseApplicationMembersInjector;
    private MembersInjector<OkHttpModule.GapUrlInterceptor> gapUrlInterceptorMembersInjector;
    private MembersInjector<OkHttpModule.HeaderInterceptor> headerInterceptorMembersInjector;

    /**
     * Private, so instances come only from Builder.build, which has already checked and defaulted
     * the modules.
     */
    private AppComponent(Builder builder) {
        assert builder != null;
        initialize(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Each provider must be assigned before the providers and injectors that take it as an
     * argument, because create captures the field's current value; a later assignment would leave
     * them holding null.
     */
    private void initialize(Builder builder) {
        contextProvider = AppModule_ProvideContextFactory.create(builder.appModule);
        preferencesProvider = PreferencesModule_ProvidePreferencesFactory.create(builder.preferencesModule, contextProvider);
        // DoubleCheck memoizes the first result under a lock, so concurrent first calls still
        // yield one client. Creation is deferred until get(), which is why the interceptor
        // injectors assigned further down already exist when the client's interceptors inject
        // themselves.
        okHttpClientProvider = DoubleCheck.provider(HttpClientModule_ProvideOkHttpClientFactory.create(contextProvider));
        gsonProvider = DoubleCheck.provider(GsonModule_ProvideGsonFactory.create());
        // createShadowApi reads the client and Gson providers on each get(), so a Retrofit
        // instance is rebuilt per injection.
        shadowApiProvider = RetrofitModule_ProvideShadowApiFactory.create(
                builder.retrofitModule, contextProvider, okHttpClientProvider, gsonProvider);
        baseActivityMembersInjector = BaseActivity_MembersInjector.create(preferencesProvider, shadowApiProvider, gsonProvider);
        baseServiceMembersInjector = BaseService_MembersInjector.create(gsonProvider);
        letterTileDrawableMembersInjector = LetterTileDrawable_MembersInjector.create(shadowApiProvider);
        baseThreadMembersInjector = BaseThread_MembersInjector.create(gsonProvider);
        glideModuleMembersInjector = GlideModule_MembersInjector.create(okHttpClientProvider);
        accountAuthenticatorMembersInjector = AccountAuthenticatorMembersInjector.create(shadowApiProvider);
        baseApplicationMembersInjector = BaseApplicationMembersInjector.create(preferencesProvider);
        gapUrlInterceptorMembersInjector = GapUrlInterceptor_MembersInjector.create(preferencesProvider);
        headerInterceptorMembersInjector = HeaderInterceptor_MembersInjector.create(contextProvider);
    }

    /**
     * Each inject method hands the target to its matching injector, and those injectors throw
     * NullPointerException for a null target.
     */
    @Override
    public void inject(BaseApplication baseApplication) {
        baseApplicationMembersInjector.injectMembers(baseApplication);
    }

    @Override
    public void inject(BaseActivity activity) {
        baseActivityMembersInjector.injectMembers(activity);
    }

    @Override
    public void inject(AuthenticatorService.AccountAuthenticator accountAuthenticator) {
        accountAuthenticatorMembersInjector.injectMembers(accountAuthenticator);
    }

    @Override
    public void inject(LetterTileDrawable letterTileDrawable) {
        letterTileDrawableMembersInjector.injectMembers(letterTileDrawable);
    }

    // Glide endpoint
    @Override
    public void inject(GlideModule glideModule) {
        glideModuleMembersInjector.injectMembers(glideModule);
    }

    // Interceptors
    @Override
    public void inject(OkHttpModule.HeaderInterceptor headerInterceptor) {
        headerInterceptorMembersInjector.injectMembers(headerInterceptor);
    }

    @Override
    public void inject(OkHttpModule.GapUrlInterceptor gapUrlInterceptor) {
        gapUrlInterceptorMembersInjector.injectMembers(gapUrlInterceptor);
    }

    public static final class Builder {
        private AppModule appModule;
        private PreferencesModule preferencesModule;
        private RetrofitModule retrofitModule;

        private Builder() {
        }

        public Builder appModule(AppModule appModule) {
            // checkNotNull rejects null immediately, so a null module fails here rather than in
            // build.
            this.appModule = Preconditions.checkNotNull(appModule);
            return this;
        }

        /**
         * appModule is required because it is the only source of Context. PreferencesModule and
         * RetrofitModule hold no state and are created here when unset; the builder offers no
         * setters for them.
         */
        public ShadowComponent build() {
            if (appModule == null) {
                throw new IllegalStateException(AppModule.class.getCanonicalName() + " must be set");
            }
            if (preferencesModule == null) {
                this.preferencesModule = new PreferencesModule();
            }
            if (retrofitModule == null) {
                this.retrofitModule = new RetrofitModule();
            }
            return new AppComponent(this);
        }
    }

}
