package com.sylemex.shadow.common.injection;

import com.sylemex.shadow.common.ShadowApi;
import com.sylemex.shadow.common.lettertile.LetterTileDrawable;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * LetterTileDrawable has no injected fields, so injectMembers sets nothing; create takes the
 * ShadowApi provider only because the component wires it that way.
 */
public final class LetterTileDrawable_MembersInjector implements MembersInjector<LetterTileDrawable> {

  public static MembersInjector<LetterTileDrawable> create(Provider<ShadowApi> shadowApiProvider) {
    return new LetterTileDrawable_MembersInjector();
  }

  @Override
  public void injectMembers(LetterTileDrawable instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
  }
}
