/*
 * A clickable ImageView, fit-centred, whose picture follows its pressed and enabled state;
 * setImages builds that state-dependent picture from three asset images.
 */
package com.calmelia.mocast;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.widget.ImageView;

import com.brivono.SystemUtil;

/**
 * An image button drawn from asset images instead of resources.
 */
public class ImageButton2 extends ImageView {

	public ImageButton2(Context context) {
		super(context);
		setClickable(true);
		setScaleType(ScaleType.FIT_CENTER);
	}

	/**
	 * images: asset paths of the normal, pressed and disabled pictures.
	 */
	public void setImages(String[] images) {
		Drawable normal = SystemUtil.loadDrawableFromAssets(getContext(), images[0]);
		Drawable pressed = SystemUtil.loadDrawableFromAssets(getContext(), images[1]);
		Drawable disabled = SystemUtil.loadDrawableFromAssets(getContext(), images[2]);
		StateListDrawable states = new StateListDrawable();
		// A state list uses the first entry that matches, so disabled (state_enabled negated)
		// comes first, pressed second, and the empty set last as the catch-all; images must hold
		// at least three paths.
		states.addState(new int[] { -android.R.attr.state_enabled }, disabled);
		states.addState(new int[] { android.R.attr.state_pressed }, pressed);
		states.addState(new int[0], normal);
		setImageDrawable(states);
	}
}
