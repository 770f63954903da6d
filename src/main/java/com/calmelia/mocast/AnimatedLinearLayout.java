/*
 * A horizontal layout that slides up into place and slides back down, using translate animations
 * sized by its current height. show makes it visible and starts the in animation. hide runs only
 * after ShowAnimationListener has set visibilityState to 1; HideAnimationListener then resets that
 * flag and makes the view invisible. Both listeners forward animation start and end events to
 * callback.
 */
package com.calmelia.mocast;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import com.brivono.Logger;

public final class AnimatedLinearLayout extends LinearLayout {
  public AnimationCallback callback;
  private long animationDuration = 100;

  /**
   * This is 0 until a show animation ends with its listener attached, and 1 afterwards. hide does
   * nothing unless it is 1.
   */
  int visibilityState = 0;

  Animation inAnimation;

  Animation outAnimation;

  private int orientation = HORIZONTAL;

  public AnimatedLinearLayout(Context context) {
    super(context);
    setOrientation(HORIZONTAL);
    setBackgroundColor(Color.BLUE);
    setVisibility(View.INVISIBLE);
    // Installing a click listener makes the layout clickable, so touches on it are consumed rather
    // than passed through.
    setOnClickListener(new EmptyClickListener(this));
    visibilityState = 0;
  }

  /**
   * Sets view visible
   */
  public final void show() {
    setVisibility(View.VISIBLE);
    if (inAnimation == null) {
      // The animation is created once and cached, so its offset uses the height at the first show;
      // a later size change keeps the old distance.
      inAnimation = new TranslateAnimation(0.0f, 0.0f, getHeight(), 0);
    }
    if (callback != null) {
      // This listener is the only code here that sets visibilityState to 1. If callback was null
      // on every show, hide stays a no-op.
      inAnimation.setAnimationListener(new ShowAnimationListener(this));
    }
    Logger.logVerbose();
    inAnimation.setDuration(animationDuration);
    startAnimation(inAnimation);
  }

  /**
   * Sets view invisible
   */
  public final void hide() {
    if (this.visibilityState == 1) {
      if (outAnimation == null) {
        outAnimation = new TranslateAnimation(0.0f, 0.0f, 0.0f, getHeight());
      }
      outAnimation.setDuration(animationDuration);
      outAnimation.setAnimationListener(new HideAnimationListener(this));
      startAnimation(outAnimation);
    }
  }

  @Override
  public final int getOrientation() {
    return this.orientation;
  }

  @Override
  public final boolean onTouchEvent(MotionEvent ev) {
    boolean ret = super.onTouchEvent(ev);
    Log.i("Acme Ads", "ontouch:" + ret);
    return ret;
  }
}
