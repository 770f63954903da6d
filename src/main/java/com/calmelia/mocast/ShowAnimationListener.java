/*
 * Handles the show animation for AnimatedLinearLayout. On start it reports state 0 with the
 * duration. On end it sets visibilityState to 1, which enables hide, and reports state 0. show
 * attaches it only when callback is non-null.
 */
package com.calmelia.mocast;

import android.view.animation.Animation;

final class ShowAnimationListener implements Animation.AnimationListener {
  final AnimatedLinearLayout owner;

  ShowAnimationListener(AnimatedLinearLayout animatedLinearLayout) {
    owner = animatedLinearLayout;
  }

  public final void onAnimationEnd(Animation animation) {
    owner.visibilityState = 1;
    animation.getDuration();
    owner.callback.notifyState(0);
  }

  public final void onAnimationRepeat(Animation animation) {
  }

  public final void onAnimationStart(Animation animation) {
    owner.callback.notifyStateWithDuration(0, animation.getDuration());
  }
}
