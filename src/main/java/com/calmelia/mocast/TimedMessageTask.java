/*
 * Posts two handler messages carrying the logo view, 2500 ms apart, from the BannerLoader's
 * scheduler thread. Message 2 is sent first, the worker thread sleeps, then message 1 is sent. An
 * interrupt cuts the wait short, but message 1 is still sent.
 */
package com.calmelia.mocast;

import android.os.Message;
import android.view.View;

final class TimedMessageTask implements Runnable {
  final BannerLoader loader;

  /**
   * Logo view
   */
  private View targetView = null;

  public TimedMessageTask(BannerLoader bannerLoader, View view) {
    loader = bannerLoader;
    this.targetView = view;
  }

  @Override
  public final void run() {
    Message message = this.loader.adView.handler.obtainMessage(2);
    message.obj = this.targetView;
    this.loader.adView.handler.sendMessage(message);
    try {
      Thread.currentThread();
      Thread.sleep(2500);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
    message = this.loader.adView.handler.obtainMessage(1);
    message.obj = this.targetView;
    this.loader.adView.handler.sendMessage(message);
  }
}
