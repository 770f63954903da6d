/*
 * Slides the browser activity's left and right panels sideways by their own widths, and hides the
 * control panel on request. State 0 means hide and 1 means show; other values do nothing.
 */
package com.calmelia.mocast;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

final class BrowserPanelListener implements AnimationCallback {

	final IMochaBrowserActivity activity;

	BrowserPanelListener(IMochaBrowserActivity browserActivity) {
		activity = browserActivity;
	}

	@Override
	public final void notifyState(int state) {
		if (state == 0) {
			activity.controlPanel.setVisibility(View.GONE);
		}
	}

	@Override
	public final void notifyStateWithDuration(int state, long duration) {
		// The right panel slides off to the right and the left panel off to the left; the control
		// panel itself is not hidden here.
		if (state == 0) {
			Animation rightOut = new TranslateAnimation(0.0F,
					activity.rightPanel.getWidth(), 0.0F, 0.0F);
			rightOut.setDuration(duration);
			activity.rightPanel.startAnimation(rightOut);
			Animation leftOut = new TranslateAnimation(0.0F,
					-activity.leftPanel.getWidth(), 0.0F, 0.0F);
			leftOut.setDuration(duration);
			activity.leftPanel.startAnimation(leftOut);
		} else if (state == 1) {
			// The control panel is made visible before both panels slide back from off screen to
			// their laid-out positions.
			activity.controlPanel.setVisibility(View.VISIBLE);
			Animation rightIn = new TranslateAnimation(
					activity.rightPanel.getWidth(), 0.0F, 0.0F, 0.0F);
			rightIn.setDuration(duration);
			activity.rightPanel.startAnimation(rightIn);
			Animation leftIn = new TranslateAnimation(
					-activity.leftPanel.getWidth(), 0.0F, 0.0F, 0.0F);
			leftIn.setDuration(duration);
			activity.leftPanel.startAnimation(leftIn);
		}
	}
}
