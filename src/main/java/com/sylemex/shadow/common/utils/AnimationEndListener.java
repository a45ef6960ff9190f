package com.sylemex.shadow.common.utils;

import android.view.animation.Animation;

/**
 * An AnimationListener that ignores start and repeat, leaving only onAnimationEnd to write.
 */
public abstract class AnimationEndListener implements Animation.AnimationListener {
  @Override
  public void onAnimationStart(Animation animation) {
  }

  @Override
  public void onAnimationRepeat(Animation animation) {
  }
}
