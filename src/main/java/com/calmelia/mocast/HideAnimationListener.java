/*
 * Finishes AnimatedLinearLayout's hide animation. On start it resets visibilityState to 0, so
 * another hide call won't restart it, and reports state 1 with the duration. On end it makes the
 * layout invisible and reports state 1 again. Reports are skipped when callback is null.
 */
package com.calmelia.mocast;

import android.view.View;
import android.view.animation.Animation;

final class HideAnimationListener implements Animation.AnimationListener {
  final AnimatedLinearLayout owner;

  HideAnimationListener(AnimatedLinearLayout animatedLinearLayout) {
    owner = animatedLinearLayout;
  }

  public final void onAnimationEnd(Animation animation) {
    owner.setVisibility(View.INVISIBLE);
    if (owner.callback != null) {
      animation.getDuration();
      owner.callback.notifyState(1);
    }
  }

  public final void onAnimationRepeat(Animation animation) {
  }

  public final void onAnimationStart(Animation animation) {
    owner.visibilityState = 0;
    if (owner.callback != null)
      owner.callback.notifyStateWithDuration(1, animation.getDuration());
  }
}
