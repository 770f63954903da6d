/*
 * Lets a tap on the logo start the timed logo task immediately, unless the ad view's
 * logoTaskScheduled flag says a run is already scheduled.
 */
package com.calmelia.mocast;

import android.view.View;

final class BannerClickListener implements View.OnClickListener {
  final BannerLoader loader;

  BannerClickListener(BannerLoader bannerLoader) {
    loader = bannerLoader;
  }

  @Override
  public final void onClick(View view) {
    if (!loader.adView.logoTaskScheduled) {
      loader.schedule(loader.adView, loader.thread, 0);
    }
  }
}
