/*
 * Injection contract implemented by AppComponent: each of the seven overloads fills the injectable
 * fields of one target type. Overloads bind by the argument's static type, so passing a subclass
 * injects only the fields declared on the listed type.
 */
package com.sylemex.shadow.common.component;

import com.sylemex.shadow.BaseApplication;
import com.sylemex.shadow.common.BaseActivity;
import com.sylemex.shadow.common.module.OkHttpModule;
import com.sylemex.shadow.common.lettertile.LetterTileDrawable;
import com.sylemex.shadow.common.utils.glide.GlideModule;
import com.sylemex.shadow.register.services.AuthenticatorService;

public interface ShadowComponent {
    void inject(BaseActivity baseActivity);

    void inject(OkHttpModule.GapUrlInterceptor gapUrlInterceptor);

    void inject(OkHttpModule.HeaderInterceptor headerInterceptor);

    void inject(LetterTileDrawable letterTileDrawable);

    void inject(GlideModule glideModule);

    void inject(BaseApplication baseApplication);

    void inject(AuthenticatorService.AccountAuthenticator accountAuthenticator);
}
