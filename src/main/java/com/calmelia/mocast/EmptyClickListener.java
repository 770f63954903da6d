/*
 * A click listener that does nothing; installing it on AnimatedLinearLayout makes the layout
 * clickable so it takes touches.
 */
package com.calmelia.mocast;

import android.view.View;

final class EmptyClickListener implements View.OnClickListener {
  final AnimatedLinearLayout layout;

  EmptyClickListener(AnimatedLinearLayout animatedLinearLayout) {
    layout = animatedLinearLayout;
  }

  public final void onClick(View view) {
  }
}
