/*
 * Handles WebView events for its BannerAdWebView owner. When a page finishes loading, it either
 * reloads the page or reveals the web view, the container and the ad view. A link tap is never
 * loaded by the WebView itself. Instead it goes through BannerAdWebView's click helpers, throttled
 * by the owner's lastUpdateTime.
 */
package com.calmelia.mocast;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brivono.Logger;

final class AdWebViewClient extends WebViewClient {
  final BannerAdWebView owner;

  AdWebViewClient(BannerAdWebView bannerAdWebView) {
    owner = bannerAdWebView;
  }

  /* synthetic */ AdWebViewClient(BannerAdWebView bannerAdWebView, byte unused) {
    this(bannerAdWebView);
  }

  /**
   * 页面加载完成后显示广告视图
   */
  @Override
  public final void onPageFinished(WebView webView, String url) {
    super.onPageFinished(webView, url);
    // A ready owner whose visible flag is false gets reloaded and passed to prepareOwner instead
    // of being shown.
    if (this.owner.ready && !this.owner.visible) {
      this.owner.stopLoading();
      webView.reload();
      BannerAdWebView.prepareOwner(this.owner);
    } else if (this.owner.adViewRef == null) {
      Logger.logErrorMessage("create banner ad fail, weakAdViewWindow is null");
    } else {
      IMochaAdView adView = (IMochaAdView) this.owner.adViewRef.get();
      webView.setVisibility(View.VISIBLE);
      this.owner.container.setVisibility(View.VISIBLE);
      if (adView == null) {
        Logger.logErrorMessage("create banner ad fail, adView is null");
      } else {
        adView.setVisibility(View.VISIBLE);
      }
    }
  }

  @Override
  public final boolean shouldOverrideUrlLoading(WebView view, String url) {
    Logger.logVerbose();
    if (this.owner.adViewRef == null) {
      Logger.logErrorMessage("onpenbrowserActivity fail,weakAdViewWindow is null");
    } else {
      IMochaAdView adView = (IMochaAdView) this.owner.adViewRef.get();
      if (adView == null) {
        Logger.logErrorMessage("onpenbrowserActivity fail,adView is null");
      } else if (adView.configFile == null) {
        Logger.logErrorMessage("bannerAd onTouchEvent fail,configFile is null");
      } else {
        // Taps within 2000 ms of the last accepted tap are ignored. For example, if the last tap
        // was at t=10000, a tap at 11500 is dropped, while a tap at 12001 is handled and becomes
        // the new mark.
        if (System.currentTimeMillis() - this.owner.lastUpdateTime > 2000) {
          this.owner.lastUpdateTime = System.currentTimeMillis();
          // #hdtsysbrw表示使用系统浏览器打开
          if (url.contains("#hdtsysbrw")) {
            // With the marker, clickAdLink is tried first and clickAdLinkWithTarget is the
            // fallback. Without it, the order is reversed.
            if (!BannerAdWebView.clickAdLink(adView, url))
              BannerAdWebView.clickAdLinkWithTarget(adView, url, adView.browserExtra);

          } else {
            if (!BannerAdWebView.clickAdLinkWithTarget(adView, url, adView.browserExtra))
              BannerAdWebView.clickAdLink(adView, url);
          }
        }
      }
    }
    // Returning true on every path stops the WebView from navigating, so throttled or failed taps
    // are consumed too.
    return true;
  }
}
