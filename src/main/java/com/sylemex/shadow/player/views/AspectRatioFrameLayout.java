package com.sylemex.shadow.player.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Frame layout that adjusts its measured size to match a specified aspect ratio when the measured
 * dimensions of the layout don't match this aspect ratio.
 */
public final class AspectRatioFrameLayout extends FrameLayout {

  private float videoAspectRatio;

  public AspectRatioFrameLayout(Context context) {
    super(context);
  }

  public AspectRatioFrameLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    // A ratio of 0 means it was never set, and the measured size from the parent is kept.
    if (videoAspectRatio == 0) {
      // Aspect ratio not set.
      return;
    }

    int width = getMeasuredWidth();
    int height = getMeasuredHeight();
    float viewAspectRatio = (float) width / height;
    // Positive means the video is wider than the view, e.g. 16/9 in a 4:3 view gives about 0.33.
    float aspectDeformation = videoAspectRatio / viewAspectRatio - 1;
    if (Math.abs(aspectDeformation) <= 0.01f) {
      // We're within the allowed tolerance.
      return;
    }

    if (aspectDeformation > 0) {
      // A wider video keeps the width and shrinks the height; a taller one keeps the height and
      // shrinks the width.
      height = (int)(width / videoAspectRatio);
    } else {
      width = (int)(height * videoAspectRatio);
    }
    super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
  }

  public void setAspectRatio(float widthHeightRatio) {
    // Re-layout happens only on a real change, so repeated format callbacks do not trigger layout
    // passes.
    if (this.videoAspectRatio != widthHeightRatio) {
      this.videoAspectRatio = widthHeightRatio;
      requestLayout();
    }
  }
}
